/**
 * Base64编解码工具类
 * 使用标准Base64字符表，无第三方依赖
 */
public final class Base64 {
   private static final char[] encodeTable = new char[64];
   /**
    * Sized so any alphabet character, up to 'z' (122), can index it directly; every other entry
    * stays zero.
    */
   private static final byte[] decodeTable = new byte[123];

   static {
      String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

      for(int i = 0; i < 64; ++i) {
         encodeTable[i] = alphabet.charAt(i);
         // Builds the inverse mapping, so a decoded character yields its 6-bit value.
         decodeTable[encodeTable[i]] = (byte)i;
      }

   }

   public static String encode(byte[] data, int offset, int length) {
      // encoding starts at offset and covers length bytes
      int remainder = length % 3;
      int fullEnd = offset + length - remainder;
      // Rounds up to whole 4-character groups, e.g. length 5 gives (7 / 3) << 2 = 8 characters.
      char[] out = new char[(length + 2) / 3 << 2];
      int src = offset;
      int pos = 0;

      while(src < fullEnd) {
         int b0 = data[src++] & 255;
         int b1 = data[src++] & 255;
         int b2 = data[src++] & 255;
         out[pos++] = encodeTable[b0 >>> 2];
         // Joins the low 2 bits of b0 with the high 4 bits of b1; the mask keeps 6 bits.
         out[pos++] = encodeTable[(b0 << 4 | b1 >>> 4) & 63];
         out[pos++] = encodeTable[(b1 << 2 | b2 >>> 6) & 63];
         out[pos++] = encodeTable[b2 & 63];
      }

      // One leftover byte becomes two characters plus "=="; two leftover bytes become three
      // characters plus "=".
      if (remainder > 0) {
         int b0 = data[fullEnd] & 255;
         out[pos++] = encodeTable[b0 >>> 2];
         if (remainder > 1) {
            int b1 = data[fullEnd + 1] & 255;
            out[pos++] = encodeTable[(b0 << 4 | b1 >>> 4) & 63];
            out[pos++] = encodeTable[b1 << 2 & 63];
         } else {
            out[pos++] = encodeTable[b0 << 4 & 63];
            out[pos++] = '=';
         }

         // The last output slot always receives the final padding character.
         out[pos] = '=';
      }

      return new String(out);
   }

   public static byte[] decode(String text) {
      int length = text.length();
      // number of bytes carried by the padded last group
      int tail = text.charAt(length - 1) == '=' ? (text.charAt(length - 2) == '=' ? 1 : 2) : 0;
      // For example, 8 characters ending in one '=' give tail 2 and (6 / 4) * 3 + 2 = 5 bytes.
      byte[] out = new byte[(length - tail) / 4 * 3 + tail];
      int fullEnd = out.length - tail;
      int pos = 0;
      int src = 0;

      // Runs on output position, consuming four characters for each three bytes.
      while(pos < fullEnd) {
         byte c0 = decodeTable[text.charAt(src++)];
         byte c1 = decodeTable[text.charAt(src++)];
         byte c2 = decodeTable[text.charAt(src++)];
         byte c3 = decodeTable[text.charAt(src++)];
         out[pos++] = (byte)(c0 << 2 | c1 >>> 4);
         out[pos++] = (byte)((c1 & 15) << 4 | c2 >>> 2);
         out[pos++] = (byte)((c2 & 3) << 6 | c3);
      }

      if (tail > 0) {
         byte c0 = decodeTable[text.charAt(src++)];
         byte c1 = decodeTable[text.charAt(src++)];
         out[fullEnd] = (byte)(c0 << 2 | c1 >>> 4);
         if (tail > 1) {
            // The third character supplies only its top 4 bits to the second tail byte.
            out[fullEnd + 1] = (byte)((c1 & 15) << 4 | decodeTable[text.charAt(src)] >>> 2);
         }
      }

      return out;
   }
}
