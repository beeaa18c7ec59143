/*
 * Collects objects into a batch with a running weight. flushIfFull appends the batch to a list and
 * returns a new empty batch when adding n would push the weight past the limit n2; otherwise the
 * same batch keeps filling.
 */
package unnamed;

public final class ItemBatch {
    short weight;
    byte level = (byte)com.zalvano.core.MenuItem.ids.next();
    ObjectList items = new ObjectList();

    public final ItemBatch flushIfFull(final int n, final int n2, final ObjectList list) {
        if (this.weight + n > n2) {
            list.add(this);
            return new ItemBatch();
        }
        return this;
    }

    public final ItemBatch add(final Object o, final int n) {
        this.items.add(o);
        if (o instanceof EmoticonTrieNode) {
            this.level = (byte)Math.max(com.zalvano.core.MenuItem.ids.next(), ChatTextFormatter.lineHeight);
        }
        this.weight += n;
        return this;
    }
}
