/*
 * Converts between bytes and standard Base64 text with '=' padding. A static initializer fills a
 * 64-entry encode table from the alphabet and an inverse table indexed by character code. encode
 * packs each 3 input bytes into four 6-bit table lookups, and decode reverses this, handling a
 * padded final group separately.
 */
package unnamed;

public final class Base64
{

    private static final char[] encodeTable = new char[64];
    /**
     * 123 slots reach index 'z' (122), the highest character code in the alphabet; slots for other
     * codes stay 0.
     */
    private static final byte[] decodeTable = new byte[123];

    static 
    {
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        char chars[] = s.toCharArray();
        for(int i = 0; i < 64; i++)
        {
            encodeTable[i] = chars[i];
            decodeTable[encodeTable[i]] = (byte)i;
        }

    }

    // Encoding starts at offset and covers length bytes.
    public static String encode(byte data[], int offset, int length)
    {
        // Full 3-byte groups end at fullLength, and the 1 or 2 leftover bytes become a padded
        // final group. For length 5: remainder 2, fullLength is offset + 3, and outLength is (7 /
        // 3) << 2 = 8 characters.
        int remainder = length % 3;
        int fullLength = (offset + length) - remainder;
        int outLength = (length + 2) / 3 << 2;
        char out[] = new char[outLength];
        int outPos = 0;
        int inPos = offset;
        while(inPos < fullLength) 
        {
            int bits = (data[inPos++] & 0xff) << 16 | (data[inPos++] & 0xff) << 8 | (data[inPos++] & 0xff);
            out[outPos++] = encodeTable[bits >>> 18 & 0x3f];
            out[outPos++] = encodeTable[bits >>> 12 & 0x3f];
            out[outPos++] = encodeTable[bits >>> 6 & 0x3f];
            out[outPos++] = encodeTable[bits & 0x3f];
        }
        // One leftover byte yields two characters plus "==", and two leftover bytes yield three
        // characters plus "="; the assignment after the inner branch writes the last '=' in both
        // cases.
        if(remainder > 0)
        {
            int first = data[fullLength] & 0xff;
            out[outPos++] = encodeTable[first >>> 2];
            if(remainder > 1)
            {
                int second = data[fullLength + 1] & 0xff;
                out[outPos++] = encodeTable[(first << 4 | second >>> 4) & 0x3f];
                out[outPos++] = encodeTable[second << 2 & 0x3f];
            } else
            {
                out[outPos++] = encodeTable[first << 4 & 0x3f];
                out[outPos++] = '=';
            }
            out[outPos] = '=';
        }
        return new String(out);
    }

    public static byte[] decode(String s)
    {
        int length = s.length();
        // tail counts the bytes decoded from the padded final group: no '=' gives 0, one '=' gives
        // 2, two give 1. The input needs at least two characters. For "QUI=", tail is 2 and
        // outLength is (4 - 2) / 4 * 3 + 2 = 2.
        int tail = s.charAt(length - 1) != '=' ? 0 : s.charAt(length - 2) != '=' ? 2 : 1;
        int outLength = (length - tail) / 4 * 3 + tail;
        byte out[] = new byte[outLength];
        int outPos = 0;
        int inPos = 0;
        int fullLength = outLength - tail;
        while(outPos < fullLength) 
        {
            byte c0 = decodeTable[s.charAt(inPos++)];
            byte c1 = decodeTable[s.charAt(inPos++)];
            byte c2 = decodeTable[s.charAt(inPos++)];
            byte c3 = decodeTable[s.charAt(inPos++)];
            out[outPos++] = (byte)(c0 << 2 | c1 >>> 4);
            out[outPos++] = (byte)((c1 & 0xf) << 4 | c2 >>> 2);
            out[outPos++] = (byte)((c2 & 3) << 6 | c3);
        }
        if(tail > 0)
        {
            byte c0 = decodeTable[s.charAt(inPos++)];
            byte c1 = decodeTable[s.charAt(inPos++)];
            out[fullLength] = (byte)(c0 << 2 | c1 >>> 4);
            if(tail > 1)
            {
                byte c2 = decodeTable[s.charAt(inPos)];
                out[fullLength + 1] = (byte)((c1 & 0xf) << 4 | c2 >>> 2);
            }
        }
        return out;
    }

}
