/**
 * Singly linked entry pairing a fixed hash with a changeable value.
 */
final class Node {

  final int hash;
  Node next;
  Object value;
  Node(int hash, Object value) {
    this.hash = hash;
    this.value = value;
  }
}
