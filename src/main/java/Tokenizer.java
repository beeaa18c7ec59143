/**
 * Splits a string on one delimiter character from left to right, keeping its position between
 * calls. Also holds static text helpers: Base64 wrapping of UTF-8 text and back, grouped number
 * formatting, username checks and string increments.
 */
public class Tokenizer {
   private int position = 0;
   private char delimiter;
   private int length;
   private String source;

   public Tokenizer(String source, char delimiter) {
      this.source = source;
      this.length = source.length();
      this.delimiter = delimiter;
   }

   public final boolean hasMoreTokens() {
      return this.position < this.length;
   }

   /**
    * Returns null after the end. Consecutive delimiters give an empty token and a trailing
    * delimiter gives none, so "a,,b," yields "a", "", "b".
    */
   public final String nextToken() {
      if (this.position >= this.length) {
         return null;
      } else {
         int start = this.position;
         this.position = this.source.indexOf(this.delimiter, start);
         if (this.position < 0) {
            this.position = this.length;
         }

         String token = this.source.substring(start, this.position);
         ++this.position;
         return token;
      }
   }

   public static String compress(String text, String fallback) {
      if (text == null) {
         return fallback;
      } else {
         ByteBuffer buffer = new ByteBuffer(200);
         buffer.writeUtf8(text);
         buffer.flipForWriting();
         return Base64.encode(buffer.data, 0, buffer.remaining());
      }
   }

   /**
    * Groups digits by three with dots, starting from the short leading group, so "1234567" becomes
    * "1.234.567" on wider screens. Screens at most 240 wide keep only two groups and add K above
    * six digits or M above nine, giving "1.234K".
    */
   public static String formatNumber(String digits) {
      if (digits == null) {
         return null;
      } else {
         int length;
         StringBuffer result = new StringBuffer((length = digits.length()) << 1);
         int end;
         if ((end = length % 3) == 0) {
            end = 3;
         }

         result.append(digits.substring(0, end));
         if (length > 3) {
            result.append('.');
            end += 3;
            result.append(digits.substring(end - 3, end));
            // small screens abbreviate the remaining groups
            if (GameView.screenWidth <= 240) {
               if (length > 9) {
                  result.append('M');
               } else if (length > 6) {
                  result.append('K');
               }
            } else {
               for(int groupEnd = end + 3; groupEnd <= length; groupEnd += 3) {
                  result.append('.');
                  result.append(digits.substring(groupEnd - 3, groupEnd));
               }
            }
         }

         return result.toString();
      }
   }

   public Tokenizer() {
   }

   /**
    * Returns 1 for null or fewer than 5 characters, 2 if any character is not an ASCII letter,
    * digit or underscore, and 0 otherwise; "ab_12" gives 0 and "ab-cd" gives 2.
    */
   public static int checkUsername(String name) {
      if (name != null && name.length() >= 5) {
         for(int i = 0; i < name.length(); ++i) {
            char c;
            if ((c = name.charAt(i)) < '0' || c > '9') {
               if (c < 'a' || c > 'z') {
                  if (c < 'A' || c > 'Z') {
                     if (c != '_') {
                        return 2;
                     }
                  }
               }
            }
         }

         return 0;
      } else {
         return 1;
      }
   }

   /**
    * Integer.parseInt throws on non-numeric text, and Integer.MAX_VALUE wraps to
    * Integer.MIN_VALUE.
    */
   public static String incrementNumber(String number) {
      return String.valueOf(Integer.parseInt(number) + 1);
   }

   /**
    * Reverses compress: null gives the fallback, and text that fails to decode gives an empty
    * string.
    */
   public static String decompress(String text, String fallback) {
      if (text == null) {
         return fallback;
      } else {
         ByteBuffer buffer;
         try {
            buffer = new ByteBuffer(Base64.decode(text));
         } catch (Exception e) {
            return "";
         }

         return buffer.readUtf8(buffer.getLimit());
      }
   }

   public static String toEncodedText(String text) {
      Base642 encoder;
      return Base642.encode((encoder = new Base642(text.getBytes())).getBytes());
   }
}
