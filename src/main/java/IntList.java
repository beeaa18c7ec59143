/**
 * A growable list of ints with a count separate from its backing array, whose length is at least
 * 1. When full, add grows the array by exactly one slot and copies every value, so each add past
 * capacity copies all earlier values. contains scans from the start. removeFirst drops the leading
 * values, shifting the rest down, or empties the list when count reaches size, and clear only
 * resets the count. get and toArray read the backing array directly, and toArray returns that
 * array itself, which can be longer than size. toString lists the first size values, for example
 * "[1, 2]", or "[]" when empty.
 */
public final class IntList {

    private int[] items;
    private int size;

    public IntList(int initialCapacity) {
        this.items = new int[initialCapacity > 0 ? initialCapacity : 1];
    }

    public IntList() {
        this(10);
    }

    public final int size() {
        return size;
    }

    public final boolean contains(int target) {
        int idx = 0;
        int t = target;
        IntList lb = this;
        int i = 0;
        while (true) {

            if (i >= lb.size) {
                idx = -1;
                break;
            }
            if (lb.items[i] == t) {
                idx = i;
                break;
            }
            i++;
        }
        if (idx >= 0) {
            return true;
        }
        return false;
    }

    public final int get(int index) {
        return items[index];
    }

    public final void add(int value) {
        int newSize;
        // grows the backing array by one slot when full
        if (size == items.length && (newSize = size + 1) > items.length) {
            int[] oldItems = items;
            items = new int[newSize];
            System.arraycopy(oldItems, 0, items, 0, size);
        }
        items[size++] = value;
    }

    public final void removeFirst(int count) {
        if (count >= size) {
            size = 0;
        } else {
            size -= count;
            System.arraycopy(items, count, items, 0, size);
        }
    }

    public final void clear() {
        size = 0;
    }

    public final int[] toArray() {
        return items;
    }

    public final String toString() {
        IntList lb = this;

        int last = lb.size - 1;
        StringBuffer buf = new StringBuffer();
        buf.append("[");

        for (int i = 0; i <= last; i++) {
            buf.append(lb.items[i]);
            if (i < last) {
                buf.append(", ");
            }
        }

        buf.append("]");

        return buf.toString();
    }
}
