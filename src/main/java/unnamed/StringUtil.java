/*
 * Provides a single-character tokenizer used to split strings, plus static helpers for Base64 text
 * encoding of UTF-8 bytes, name checks, price formatting and number increment. The tokenizer keeps
 * a cursor into source and needs a non-null text; the no-argument constructor leaves source null.
 */
package unnamed;

import com.zalvano.core.GameSettings;

public class StringUtil {
    private int pos;
    private char delimiter;
    private int length;
    private String source;

    public StringUtil(String text, char separator) {
        this.pos = 0;
        this.source = text;
        this.length = text.length();
        this.delimiter = separator;
    }

    public final boolean hasMoreTokens() {
        return this.pos < this.length;
    }

    /**
     * Returns the text up to the next delimiter and moves pos past it, so "a,b" yields "a" and
     * then "b". Consecutive delimiters give empty tokens, and a trailing delimiter adds none
     * because pos then equals length.
     */
    public final String nextToken() {
        if (this.pos >= this.length) {
            return null;
        } else {
            int start = this.pos;
            int next = this.source.indexOf(this.delimiter, start);
            this.pos = next >= 0 ? next : this.length;
            return this.source.substring(start, this.pos++);
        }
    }

    public StringUtil() {
    }

    /**
     * No compression happens: the text is written as UTF-8 into a 200-byte stream, flipped, and
     * the written bytes are Base64 encoded.
     */
    public static String compressText(String text, String fallback) {
        if (text == null) {
            return fallback;
        } else {
            ByteStream stream;
            (stream = new ByteStream(200)).writeUtf8(text);
            stream.flip();
            return Base64.encode(stream.data, 0, stream.remaining());
        }
    }

    /**
     * Only null input returns fallback; undecodable Base64 returns an empty string, and
     * undecodable UTF-8 returns a fixed Vietnamese notice.
     */
    public static String decompressText(String encoded, String fallback) {
        String result;
        if (encoded == null) {
            return fallback;
        } else {
            ByteStream stream;
            try {
                stream = new ByteStream(Base64.decode(encoded));
            } catch (Exception e) {
                return "";
            }

            try {
                result = stream.readUtf8(stream.getLimit());
            } catch (Exception e) {
                result = "Nội dung này bị lỗi";
            }

            return result;
        }
    }

    /**
     * Returns 0 when valid, 1 when null or shorter than 5 characters, and 2 at the first character
     * outside ASCII letters, digits and underscore; "ab_12" gives 0.
     */
    public static int validateName(String name) {
        char ch;
        if (name != null && name.length() >= 5) {
            for(int i = 0; i < name.length(); ++i) {
                ch = name.charAt(i);
                if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '_') {
                    return 2;
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Same codes as validateName, but '-', '@' and '.' are also accepted.
     */
    public static int validateAccount(String account) {
        char ch;
        if (account != null && account.length() >= 5) {
            for(int i = 0; i < account.length(); ++i) {
                ch = account.charAt(i);
                if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '_' && ch != '-' && ch != '@' && ch != '.') {
                    return 2;
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Returns Md5Digest.toHex of the digest of text's default-charset bytes; no Base64 is
     * involved.
     */
    public static String encodeBase64(String text) {
        Md5Digest digest;
        return Md5Digest.toHex((digest = new Md5Digest(text.getBytes())).digest());
    }

    /**
     * Groups digits with dots. An empty string makes end 3, and substring then throws.
     */
    public static String formatPrice(String value) {
        if (value == null) {
            return null;
        } else {
            int length = value.length();
            StringBuffer buffer = new StringBuffer(length << 1);
            int remainder;
            // The first group takes length mod 3 digits, or 3 when that is zero, so "1234567"
            // starts with "1".
            int end = (remainder = length % 3) == 0 ? 3 : remainder;
            buffer.append(value.substring(0, end));
            if (length > 3) {
                buffer.append('.');
                buffer.append(value.substring(end, end + 3));
                // Narrow screens show two groups plus K above 6 digits or M above 9, so "1234567"
                // becomes "1.234K". Wider screens append every remaining 3-digit group, giving
                // "1.234.567".
                if (GameSettings.screenWidth <= 240) {
                    if (length > 9) {
                        buffer.append('M');
                    } else if (length > 6) {
                        buffer.append('K');
                    }
                } else {
                    for(end += 6; end <= length; end += 3) {
                        buffer.append('.');
                        buffer.append(value.substring(end - 3, end));
                    }
                }
            }

            return buffer.toString();
        }
    }

    /**
     * parseInt throws on non-numeric text, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public static String incrementNumber(String value) {
        return String.valueOf(Integer.parseInt(value) + 1);
    }
}
