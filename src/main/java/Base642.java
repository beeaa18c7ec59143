/**
 * MD5 digest (RFC 1321) of a byte array, kept in an Md5State, and its lower-case hex text. The
 * login and change-password forms send passwords through it (Tokenizer.toEncodedText).
 */
public final class Base642 {
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];
    private final Md5State context = new Md5State();
    private final byte[] digest = new byte[16];

    static {
        // The constants are the integer parts of 2^32 * |sin(i + 1)|.
        for (int i = 0; i < 64; i++) {
            // Casting through long keeps the low 32 bits of values above 2^31, which a direct cast
            // to int would clamp.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    /**
     * Padding appends 0x80, zeros, then the bit count little-endian, ending on a 64-byte boundary:
     * 10 bytes used gives a 54-byte tail, and 60 used gives 68, totalling 128.
     */
    public Base642(byte[] data) {
        update(data, data.length);
        int used = (int) (context.count & 63);
        byte[] tail = new byte[(used < 56 ? 64 : 128) - used];
        tail[0] = (byte) 0x80;
        // The bit count is read before the tail is fed, since update raises count.
        long bits = context.count << 3;
        for (int i = 0; i < 8; i++) {
            tail[tail.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(tail, tail.length);
        for (int i = 0; i < 16; i++) {
            // State words are written little-endian, word 0 first.
            digest[i] = (byte) (context.state[i >> 2] >>> (8 * (i & 3)));
        }
    }

    public byte[] getBytes() {
        // The internal array is returned, so caller changes alter later reads.
        return digest;
    }

    public static String encode(byte[] bytes) {
        StringBuffer text = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two digits, high nibble first; & 15 drops the sign extension of
            // negative bytes.
            text.append("0123456789abcdef".charAt((bytes[i] >> 4) & 15)).append("0123456789abcdef".charAt(bytes[i] & 15));
        }
        return text.toString();
    }

    private void update(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int used = (int) (context.count & 63);
            context.buffer[used] = data[i];
            context.count++;
            // A block is hashed once its 64th byte arrives, and the buffer then refills from index
            // 0.
            if (used == 63) {
                transform(context.buffer);
            }
        }
    }

    private void transform(byte[] block) {
        int[] words = new int[16];
        for (int i = 0; i < 64; i++) {
            // Bytes are read little-endian into 16 words.
            words[i >> 2] |= (block[i] & 255) << (8 * (i & 3));
        }
        int a = context.state[0], b = context.state[1], c = context.state[2], d = context.state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int sum = a + f + SINES[i] + words[g];
            // The index is round (i >> 4) times four plus i & 3; for i = 37 that is 9, a shift of
            // 11.
            int shift = SHIFTS[((i >> 4) << 2) | (i & 3)];
            a = d;
            d = c;
            c = b;
            // Only b gets a new value; a, c and d take their neighbours' old values.
            b += (sum << shift) | (sum >>> (32 - shift));
        }
        context.state[0] += a;
        context.state[1] += b;
        context.state[2] += c;
        context.state[3] += d;
    }
}
