/**
 * A hashtable with int keys. Its interface is similar to the Hashtable
 * class, but only int keys are used for lookups.
 */
final public class IntHashMap {
    private Node[] buckets;
    private short size;
    private short threshold;
    private int mask;

    public IntHashMap() {
        this(16);
    }

    /**
     * Constructor. Creates a new, empty hashtable. Note that the hashtable's
     * capacity and threshold are increased when the threshold is reached.
     * @param capacity
     */
    public IntHashMap(int capacity) {
        // c becomes the smallest power of two at or above capacity, and at least 2. 16 stays 16
        // and 17 becomes 32.
        int c = 1;

        do {
            c <<= 1;
        } while (capacity > c);

        this.mask = c - 1;

        buckets = new Node[c];
        
        // Resize threshold at 85%: 16 buckets give 13.
        threshold = (short) (c * 85 / 100);
    }

    /** Get an array of all keys. */
    public final int[] keys() {
        final int[] retval = new int[size];
        Node node;
        int i = 0;
        
        // Keys come out in bucket order, not insertion order.
        for (int j = mask; j >= 0; ) {
            node = buckets[j--];
            
            while (node != null) {
                retval[i++] = node.hash;
                node = node.next;
            }
        }
        
        return retval;
    }

    public final Object get(final int key) {
        // The bucket is the low bits of the key. The mask is non-negative, so negative keys also
        // land in range.
        int index = mask & key;

        Node node = buckets[index];

        while (node != null) {
            if (key == node.hash) {
                return node.value;
            }
            node = node.next;
        }

        return null;
    }

    /**
     * Put hash value to this hashtable. In case the key already exists in this
     * hashtable, the old value is replaced, and returned from this method.
     *
     * @param key
     * @param value
     * @return the old value in case the key already exists, null otherwise
     */
    public final Object put(final int key, final Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Illegal null value for key " + key);
        }

        int index = mask & key;

        // look if the key is already in the hashtable, overwrite the value
        Node node = buckets[index];

        while (node != null) {
            if (key == node.hash) {
                Object old = node.value;
                node.value = value;

                return old;
            }
            node = node.next;
        }

        // otherwise create a new Node
        if (this.size > this.threshold) {
            // rehash to a bigger capacity
            this.resize();
            // The mask changed, so the slot must be recomputed.
            index = mask & key;
        }

        node = new Node(key, value);
        // New nodes go to the head of the chain.
        node.next = buckets[index];
        buckets[index] = node;

        this.size++;

        return null;
    }

    public final Object remove(final int key) {
        final int index = mask & key;

        Node last = null;
        Node node = buckets[index];

        while (node != null) {
            if (node.hash == key) {
                if (last != null) {
                    last.next = node.next;
                } else {
                    // this is the first element
                    buckets[index] = node.next;
                }

                this.size--;

                return node.value;
            }
            last = node;
            node = node.next;
        }

        return null;
    }

    /** Rehash this hashtable to a bigger capacity. */
    private void resize() {
        final Node[] oldList = buckets;
        // Doubles the table: 16 -> 32 buckets, threshold 27, mask 31.
        final int newCapacity = (this.mask + 1) << 1;
        // This is the last old index, so the loop below includes it.
        final int oldCapacity = this.mask;

        this.buckets = new Node[newCapacity];

        // Reassign fields for next put
        this.threshold = (short) (newCapacity * 85 / 100);
        this.mask = newCapacity - 1;

        // scan all old lists
        for (int i = oldCapacity; i >= 0; --i) {
            Node node = oldList[i];

            while (node != null) {
                // Detach node
                Node target = node;
                node = node.next;

                // calculate new slot
                int index = mask & target.hash;

                target.next = buckets[index];
                buckets[index] = target;
            }
        }
    }
}
