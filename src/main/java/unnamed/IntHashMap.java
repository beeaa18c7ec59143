/*
 * Chained hash table from int keys to non-null objects, where the bucket is the key masked by a
 * power-of-two table size, so negative keys work too. New nodes go at the head of their chain.
 * Inserting a new key while size exceeds 85% of the bucket count doubles the table first, but
 * replacing an existing key never resizes. A null from get or remove means the key is absent,
 * since null values are rejected.
 */
package unnamed;

public final class IntHashMap {
	private HashNode[] buckets;
	private int mask;
	private short threshold;
	private short size;

	public IntHashMap() {
		this(16);
	}

	public IntHashMap(int capacity) {
		// Picks the smallest power of two at or above capacity, but at least 2: 16 gives 16
		// buckets, mask 15 and threshold 13, while 1 gives 2.
		int bitNumber = 1;
		do {
			bitNumber <<= 1;
		} while (capacity > bitNumber);
		mask = bitNumber - 1;
		buckets = new HashNode[bitNumber];
		threshold = (short) (bitNumber * 85 / 100);
	}

	public final int[] keys() {
		int[] ret = new int[size];
		int r = 0;
		for (int i = mask; i >= 0; i--) {
			HashNode currentNode = buckets[i];
			while (currentNode != null) {
				ret[r++] = currentNode.hashKey;
				currentNode = currentNode.next;
			}
		}
		return ret;
	}

	public final Object get(int hashKey) {
		HashNode currentNode = buckets[hashKey & mask];
		while (currentNode != null) {
			if (hashKey == currentNode.hashKey) {
				return currentNode.value;
			}
			currentNode = currentNode.next;
		}
		return null;
	}

	public final Object put(int hashKey, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("Illegal null value for key " + hashKey);
		}
		int index = hashKey & mask;
		HashNode currentNode = buckets[index];
		while (currentNode != null) {
			if (hashKey == currentNode.hashKey) {
				Object currentValue = currentNode.value;
				currentNode.value = value;
				return currentValue;
			}
			currentNode = currentNode.next;
		}
		// With 16 buckets the 15th distinct key triggers this (size 14 > 13); the index is
		// recomputed because mask has changed.
		if (size > threshold) {
			resize();
			index = hashKey & mask;
		}
		currentNode = new HashNode(hashKey, value);
		currentNode.next = buckets[index];
		buckets[index] = currentNode;
		size++;

		return null;
	}

	public final Object remove(int hashKey) {
		int index = hashKey & mask;
		HashNode previousNode = null;
		HashNode currentNode = buckets[index];
		while (currentNode != null) {
			if (currentNode.hashKey == hashKey) {
				if (previousNode != null) {
					previousNode.next = currentNode.next;
				} else {
					buckets[index] = currentNode.next;
				}
				size--;
				return currentNode.value;
			}
			previousNode = currentNode;
			currentNode = currentNode.next;
		}
		return null;
	}

	private void resize() {
		HashNode[] oldTable = buckets;
		int newCapacity = (mask + 1) << 1;
		// Holds the old mask, the highest old bucket index, so the loop covers every old bucket;
		// re-linking at the head reverses each chain.
		int oldCapacity = mask;
		buckets = new HashNode[newCapacity];
		threshold = (short) (newCapacity * 85 / 100);
		mask = newCapacity - 1;
		for (int i = oldCapacity; i >= 0; i--) {
			HashNode oldNode = oldTable[i];
			while (oldNode != null) {
				HashNode next = oldNode.next;
				int index = oldNode.hashKey & mask;
				oldNode.next = buckets[index];
				buckets[index] = oldNode;
				oldNode = next;
			}
		}
	}
}
