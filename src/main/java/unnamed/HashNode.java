/*
 * Stores an int key, a changeable value and a link to the next node.
 */
package unnamed;

public final class HashNode {
    final int hashKey;
    Object value;
    HashNode next;

    HashNode(final int hashKey, final Object value) {
        this.hashKey = hashKey;
        this.value = value;
    }
}
