/*
 * Combines a static sequence matcher with an instance cipher. The matcher sorts Piece values and
 * returns them when they fit a shape, either any shape under a cap or the first comma-separated
 * SERVICE:min:max rule whose range and shape fit; every shape test compares tens digits (value /
 * 10). The cipher is TEA-style: encrypt packs a length word plus the bytes into big-endian ints
 * and runs 32 rounds on each pair after that word, and decrypt reverses it. Both need the key from
 * the byte constructor.
 */
package unnamed;

public class SequenceCodec {

	static int[] chooseSequence(String playerCards, String keywords, ObjectList items) {
		int maxValue = 0xFFFFFF;
		Piece p = Piece.shared;
		if (keywords != null) {
			// include:X:Y requires a Piece with lo and hi both X in items (as ObjectList.contains
			// judges it), then falls through to all mode with Y as an exclusive cap on the largest
			// value.
			if (keywords.startsWith("include")) {
				int s = keywords.indexOf(':') + 1;
				int e = keywords.indexOf(':', s);
				p.lo = p.hi = Integer.parseInt(keywords.substring(s, e));
				if (!items.contains(p))
					return null;
				maxValue = Integer.parseInt(keywords.substring(e + 1));
				keywords = null;
			} else if (keywords.startsWith("exactly")) {
				if (items.size() == 1) {
					maxValue = Integer.parseInt(keywords.substring(keywords.indexOf(':') + 1));
					p.hi = p.lo = maxValue;
					if (items.contains(p))
						return new int[] { maxValue };
				}
				return null;
			}
		}
		// Tries the lo values first, then the hi values; items must be non-empty because the last
		// sorted element is read.
		if (keywords == null) {// all mode
			int[] ascSeq = collectSortedValues(true, items);
			if (ascSeq[ascSeq.length - 1] < maxValue) {
				if ((allSameTens(ascSeq, 0, ascSeq.length) || isConsecutiveTens(ascSeq)
						|| isFourTensGroup(ascSeq) || isEightPattern(ascSeq) || isSixPattern(ascSeq)))
					return ascSeq;
			}
			int[] descSeq = collectSortedValues(false, items);
			if (descSeq[descSeq.length - 1] < maxValue) {
				if (allSameTens(descSeq, 0, descSeq.length) || isConsecutiveTens(descSeq)
						|| isFourTensGroup(descSeq) || isEightPattern(descSeq) || isSixPattern(descSeq))
					return descSeq;
			}
			return null;
		}
		// When playerCards is given, its piece count fixes the required length for BO, SANH, SANH2
		// and BO2; zero lifts that check, though SANH and SANH2 then need more than two values.
		int numCards = 0;
		StringUtil su = new StringUtil(keywords, ',');
		if (playerCards != null) {
			Piece p2 = Piece.parse(playerCards.trim());
			numCards = p2.count();
		}
		int[] ascSeq = null, descSeq = null;
		// Rules are tried in order and the first match wins, e.g. "BO:10:50,SANH:0:99" checks BO
		// first; each sorted array is built once on first use.
		while (su.hasMoreTokens()) {
			String keyword = su.nextToken();
			int s = keyword.indexOf(':');
			String service = keyword.substring(0, s);
			s++;
			int e = keyword.indexOf(':', s);
			int minValue = Integer.parseInt(keyword.substring(s, e));
			maxValue = Integer.parseInt(keyword.substring(e + 1));
			if ("BO".equals(service)) {
				if (ascSeq == null)
					ascSeq = collectSortedValues(true, items);
				int v = ascSeq[ascSeq.length - 1];
				if ((numCards == 0 || ascSeq.length == numCards) && v >= minValue && v <= maxValue
						&& allSameTens(ascSeq, 0, ascSeq.length))
					return ascSeq;
			} else if ("SANH".equals(service)) {
				if (ascSeq == null)
					ascSeq = collectSortedValues(true, items);
				int v = ascSeq[ascSeq.length - 1];
				if ((numCards == 0 ? ascSeq.length > 2 : ascSeq.length == numCards) && v >= minValue
						&& v <= maxValue && isConsecutiveTens(ascSeq))
					return ascSeq;
			} else if ("TU".equals(service)) {
				if (ascSeq == null)
					ascSeq = collectSortedValues(true, items);
				int v;
				if ((v = ascSeq[ascSeq.length - 1]) >= minValue && v <= maxValue && isFourTensGroup(ascSeq))
					return ascSeq;
			} else if ("SANH2".equals(service)) {
				if (descSeq == null)
					descSeq = collectSortedValues(false, items);
				int v = descSeq[descSeq.length - 1];
				if ((numCards == 0 ? descSeq.length > 2 : descSeq.length == numCards) && v >= minValue
						&& v <= maxValue && isConsecutiveTens(descSeq))
					return descSeq;
			} else if ("3DT".equals(service)) {
				if (ascSeq == null)
					ascSeq = collectSortedValues(true, items);
				int v;
				if ((v = ascSeq[ascSeq.length - 1]) >= minValue && v <= maxValue && isSixPattern(ascSeq))
					return ascSeq;
			} else if ("4DT".equals(service)) {
				if (ascSeq == null)
					ascSeq = collectSortedValues(true, items);
				int v;
				if ((v = ascSeq[ascSeq.length - 1]) >= minValue && v <= maxValue && isEightPattern(ascSeq))
					return ascSeq;
			} else if ("BO2".equals(service)) {
				if (descSeq == null)
					descSeq = collectSortedValues(false, items);
				int v = descSeq[descSeq.length - 1];
				if ((numCards == 0 || descSeq.length == numCards) && v >= minValue && v <= maxValue
						&& allSameTens(descSeq, 0, descSeq.length)) {
					return descSeq;
				}
			}
		}
		return null;
	}

	/**
	 * The flag only selects the lo (true) or hi (false) field; both results are sorted ascending
	 * by the insertion sort below.
	 */
	private static int[] collectSortedValues(boolean ascending, ObjectList items) {
		int size = items.size();
		int threshold = 0;
		ObjectList series = items;

		boolean ascendingOrder = ascending;
		int index;
		
		int i;
		int j;
		int tmp;

		int[] buffer = new int[size];
		if (ascendingOrder) {
			for (index = size; --index >= 0;)
				buffer[index] = ((Piece) series.get(index)).lo;
		} else {
			for (index = size; --index >= 0;)
				buffer[index] = ((Piece) series.get(index)).hi;
		}
		int start = 0;
		int[] data = buffer;
		int end = size;
		for (i = start + 1; i < end; ++i) {
			for (j = i; j > start && data[j - 1] > data[j]; --j) {
				tmp = data[j];
				data[j] = data[j - 1];
				data[j - 1] = tmp;
			}
		}
		return buffer;
	}

	private static boolean allSameTens(int[] values, int from, int to) {
		// Compares each element's tens digit with the first one's: {31, 35, 38} gives 3 for all
		// and passes.
		int tens = values[0] / 10;
		for (int k = to; --k > 0;)
			if (tens != values[k] / 10)
				return false;
		return true;
	}

	private static boolean isConsecutiveTens(int[] values) {
		// Walks from the end, requiring each earlier tens digit to be exactly one less: {21, 34,
		// 45} gives 2, 3, 4 and passes, while {21, 45} fails.
		int i = values.length - 1;
		int prevTens = values[i] / 10;
		while (--i >= 0) {
			int value = values[i] / 10;
			if (prevTens != value + 1)
				return false;
			prevTens = value;
		}
		return true;
	}

	private static boolean isFourTensGroup(int[] sequence) {
		if (sequence.length == 4 && allSameTens(sequence, 0, 4))
			return true;
		return false;
	}

	private static boolean isSixPattern(int[] sequence) {
		if (sequence.length != 6)
			return false;
		// Needs three pairs that share a tens digit, with consecutive tens across the pairs: {30,
		// 33, 41, 47, 52, 55} gives 3, 3, 4, 4, 5, 5 and passes.
		int last1 = sequence[5] / 10, last2 = sequence[3] / 10, last3 = sequence[1] / 10;
		int value1 = sequence[4] / 10, value2 = sequence[2] / 10, value3 = sequence[0] / 10;
		if (last1 != value1 || last2 != value2 || last3 != value3)
			return false;
		if (last3 + 1 != last2 || last2 + 1 != last1)
			return false;
		return true;
	}

	private static boolean isEightPattern(int[] sequence) {
		if (sequence.length != 8)
			return false;
		// Applies the six-value rule to four pairs, e.g. tens 1, 1, 2, 2, 3, 3, 4, 4.
		int last1 = sequence[7] / 10, last2 = sequence[5] / 10, last3 = sequence[3] / 10, last4 = sequence[1] / 10;
		int value1 = sequence[6] / 10, value2 = sequence[4] / 10, value3 = sequence[2] / 10, value4 = sequence[0] / 10;
		if (last1 != value1 || last2 != value2 || last3 != value3 || last4 != value4)
			return false;
		if (last4 + 1 != last3 || last3 + 1 != last2 || last2 + 1 != last1)
			return false;
		return true;
	}

	// encryption key
	private int[] key;

	public SequenceCodec() {
	}

	public SequenceCodec(byte[] keyValue) {
		key = new int[4];
		for (int i = 0, j = 0; i < 4;) {
			// Reads 16 bytes as four little-endian words, so keyValue needs at least 16 bytes;
			// byte 0 becomes the lowest byte of key[0].
			key[i++] = ((keyValue[j++] & 0xFF)) | ((keyValue[j++] & 0xFF) << 8) | ((keyValue[j++] & 0xFF) << 16)
					| ((keyValue[j++] & 0xFF) << 24);
		}
	}

	public byte[] encrypt(byte[] plainBytes, int offset, int len) {
		// Rounds up to whole 8-byte blocks plus one length word: len 10 gives n = 2, five ints and
		// 20 output bytes.
		int n = len / 8 + (len % 8 == 0 ? 0 : 1);
		int[] ints = new int[(n << 1) + 1];
		// The length word stays outside the rounds, which start at index 1, so decrypt reads it
		// after deciphering the pairs.
		ints[0] = len;// store length
		packBytes(plainBytes, offset, offset + len, ints, 1);
		SequenceCodec td = this;
		int[] intArray = ints;
		for (int i = 1; i < intArray.length; i += 2) {
			int rounds = 32;
			int y = intArray[i];
			int z = intArray[i + 1];
			int sum = 0;
			int delta = 0x9e3779b9;
			while (rounds-- > 0) {
				sum += delta;
				y += (((z << 4) + td.key[0]) ^ z) + (sum ^ (z >>> 5)) + td.key[1];
				z += (((y << 4) + td.key[2]) ^ y) + (sum ^ (y >>> 5)) + td.key[3];
			}
			intArray[i] = y;
			intArray[i + 1] = z;
		}
		return unpackBytes(ints, 0, ints.length << 2);
	}

	public byte[] decrypt(byte[] cipherBytes, int offset, int len) {
		// Valid input is one length word plus whole pairs, so the int count must be odd.
		int[] ints = new int[len / 4];
		if ((ints.length & 1) == 0)
			throw new IllegalArgumentException("invalid cipher length");
		packBytes(cipherBytes, offset, offset + len, ints, 0);
		SequenceCodec td = this;
		int[] intArray = ints;
		for (int i = 1; i < intArray.length; i += 2) {
			int rounds = 32;
			int y = intArray[i];
			int z = intArray[i + 1];
			int sum = 0xc6ef3720 /* delta*rounds */;
			while (rounds-- > 0) {
				z -= (((y << 4) + td.key[2]) ^ y) + (sum ^ (y >>> 5)) + td.key[3];
				y -= (((z << 4) + td.key[0]) ^ z) + (sum ^ (z >>> 5)) + td.key[1];
				sum -= 0x9e3779b9; // delta
			}
			intArray[i] = y;
			intArray[i + 1] = z;
		}
		int plainLen = ints[0];
		// The stored length must fit in the bytes after the length word, e.g. at most 16 for five
		// ints.
		if (plainLen < 0 || plainLen > ((ints.length - 1) << 2))
			throw new IllegalArgumentException("invalid plain length");
		return unpackBytes(ints, 1, plainLen);
	}

	/**
	 * Packs bytes big-endian: the first byte of each group of four lands in bits 24-31, and a
	 * short last group leaves its low bytes zero.
	 */
	private static void packBytes(byte[] data, int s, int e, int[] ints, int offset) {
		int i = s;
		int j = offset;
		int k = 24;
		int len = ints.length;
		ints[j] = 0;
		while (i < e) {
			ints[j] |= (data[i++] & 0xFF) << k;
			if (k == 0) {
				k = 24;
				if (++j < len)
					ints[j] = 0;
			} else {
				k -= 8;
			}
		}
	}

	private static byte[] unpackBytes(int[] ints, int offset, int len) {
		byte[] data = new byte[len];
		int i = offset;
		int j = 0;
		for (int k = 0; k < len; k++) {
			data[k] = (byte) (ints[i] >> (24 - j * 8));
			if (++j == 4) {
				j = 0;
				i++;
			}
		}
		return data;
	}
}
