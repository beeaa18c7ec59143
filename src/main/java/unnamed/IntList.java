/*
 * Growable list of ints over a backing array with a separate size; only the first count() slots
 * hold values.
 */
package unnamed;

public final class IntList {

	private int[] items;
	private int size;

	public IntList(int capacity) {
		// A capacity of 0 or less becomes 1, so add always has a slot to start from.
		this.items = new int[capacity > 0 ? capacity : 1];
	}

	public IntList() {
		this(10);
	}

	public final int count() {
		return this.size;
	}

	public final boolean contains(int value) {
		int index = -1;
		int idx = 0;

		while (true) {
			if (idx >= this.size) {
				break;
			}

			if (this.items[idx] == value) {
				index = idx;
				break;
			}

			++idx;
		}

		return index >= 0;
	}

	public final int get(int index) {
		return this.items[index];
	}

	public final void add(int value) {
		// Once full, the array grows by exactly one slot per add, copying the first size values.
		if (this.size == this.items.length) {
			int requiredCapacity = this.size + 1;
			if (requiredCapacity > this.items.length) {
				int[] arr = this.items;
				this.items = new int[requiredCapacity];
				System.arraycopy(arr, 0, this.items, 0, this.size);
			}
		}

		this.items[this.size++] = value;
	}

	/**
	 * Drops the first count values by shifting the rest to the front; a count at or above size
	 * just empties the list.
	 */
	public final void removeFirst(int count) {
		if (count >= this.size) {
			this.size = 0;
		} else {
			this.size -= count;
			System.arraycopy(this.items, count, this.items, 0, this.size);
		}
	}

	public final void clear() {
		this.size = 0;
	}

	public final int[] toArray() {
		// Returns the backing array itself; its length can exceed count(), and slots past it hold
		// stale values.
		return this.items;
	}

	public final String toString() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("[");

		for(int i = 0; i < this.size; i++) {
			buffer.append(this.items[i]);
			if (i < this.size - 1) {
				buffer.append(", ");
			}
		}

		buffer.append("]");
		return buffer.toString();
	}
}
