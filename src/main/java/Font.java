/*
 * Renders text from a bitmap font whose glyphs are alpha masks, tinting each glyph to the current
 * Graphics colour on demand. getFont and loadFont keep each successfully parsed font in a shared
 * static cache keyed by id. loadFromStream turns widths, line height, a palette and decoded pixel
 * indices into one image per glyph. drawString picks left, right or centred layout, and both draw
 * routines fetch per-colour glyph copies from each glyph's cache, creating them with tintImage on
 * a miss.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Font - Custom bitmap font with glyph rendering and color tinting
public class Font {
    /**
     * Lookup string without the first character of the stored charset, so indexOf(ch) + 1 is the
     * glyph slot; a character not found gives -1 + 1 = 0, the slot of that first character, which
     * serves as the fallback glyph.
     */
    String charset;
    private Image[] glyphImages;
    /**
     * One colour-keyed cache per glyph slot; the space slot stays null because both draw routines
     * handle a space by moving x instead of drawing.
     */
    private IntHashMap[] glyphCaches;
    byte[] glyphWidths;
    byte lineHeight;
    private int spaceWidth;

    /**
     * Shared by all fonts and keyed by font id; an entry is only added after a successful parse.
     */
    private static IntHashMap fontCache = new IntHashMap(4);

    Font() {
    }

    // Gets a font from cache or loads it from storage
    public static Font getFont(int fontId) {
        Font font;

        if ((font = (Font) fontCache.get(fontId)) != null) {
            return font;
        }

        if ((font = loadFont(RecordStorage.openReader(fontId), fontId)) != null) {
            return font;
        }

        // A missing or failed load falls back to the font cached under the hash of the normal font
        // path, which is null if that font has not been cached yet.
        return (Font) fontCache.get("config/font/normal.hana".hashCode());
    }

    // Loads a font from the given stream, caching it with the specified ID
    public static Font loadFont(ByteBuffer reader, int fontId) {
        Font font;

        // The leading byte selects the plain class (0) or the BitmapFont subclass (any other
        // value); the same reader then continues in loadFromStream.
        if (reader != null
                && (font = (reader.readByte() == 0 ? new Font() : new BitmapFont()))
                        .loadFromStream(reader)) {
            fontCache.put(fontId, font);
            return font;
        }
        return null;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    // Returns the pixel width of a single character
    public final int getCharWidth(char ch) {
        return glyphWidths[charset.indexOf(ch) + 1];
    }

    // Returns the total pixel width of a string
    public final int getStringWidth(String text) {
        int totalWidth = 0;

        for (int i = text.length(); --i >= 0;) {
            // A space resolves to its own slot, whose width equals spaceWidth, so this sum matches
            // how far the draw routines advance.
            totalWidth += glyphWidths[1 + charset.indexOf(text.charAt(i))];
        }

        return totalWidth;
    }

    // Draws a string at position with anchor alignment
    public final void drawString(String text, int x, int y, int anchor,
            Graphics g) {
        // y is shifted by the vertical part of the anchor against lineHeight; bits 4 and 8 then
        // select left or right alignment, as Graphics.LEFT and Graphics.RIGHT do, and anything
        // else centres.
        y += XteaCipher.alignY(anchor, 0, lineHeight);

        if ((anchor & 12) == 4) {
            drawStringLeft(text, x, y, g);
            return;
        }

        if ((anchor & 12) == 8) {
            drawStringRight(text, x, y, g);
            return;
        }

        // Centring draws right-aligned from the midpoint plus half the width: a 30-pixel string at
        // x = 100 ends at 115 and starts at 85.
        drawStringRight(text, x + (getStringWidth(text) >> 1), y, g);
    }

    void drawStringLeft(String text, int x, int y, Graphics g) {
        int clipX = g.getClipX();
        int right = g.getClipWidth() + clipX;
        int color = g.getColor();
        int textLen = text.length();

        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);

            if (ch == 32) {
                x += spaceWidth;
            } else {
                int glyphIndex = charset.indexOf(ch) + 1;
                byte width = glyphWidths[glyphIndex];

                // Glyphs lying wholly left of the clip are skipped but still advance x; the first
                // glyph starting at or past the clip's right edge ends the loop.
                if (x + width > clipX) {
                    // X-axis clipping
                    if (x >= right) {
                        break;
                    }

                    // Colour 0 hits the entry stored at load time, the untinted mask, whose RGB
                    // bits are already zero.
                    Image glyph = (Image) glyphCaches[glyphIndex].get(color);
                    if (glyph == null) {
                        glyph = tintImage(color, glyphImages[glyphIndex]);
                        glyphCaches[glyphIndex].put(color, glyph);
                    }
                    g.drawImage(glyph, x, y, 20);
                }

                x += width;
            }
        }

    }

    void drawStringRight(String text, int x, int y, Graphics g) {
        int color = g.getColor();
        int textLen = text.length();

        // Draw characters right-to-left
        for (int i = textLen; --i >= 0;) {
            char ch = text.charAt(i);

            if (ch == 32) {
                x -= spaceWidth;
            } else {
                int glyphIndex = charset.indexOf(ch) + 1;
                byte width = glyphWidths[glyphIndex];

                Image glyph = (Image) glyphCaches[glyphIndex].get(color);
                if (glyph == null) {
                    glyph = tintImage(color, glyphImages[glyphIndex]);
                    glyphCaches[glyphIndex].put(color, glyph);
                }
                // x moves left by the glyph width before drawing, so it always marks the left edge
                // of the last glyph drawn; this routine does no clipping.
                g.drawImage(glyph, (x -= width), y, 20);
            }
        }
    }

    // Creates a tinted copy of an alpha-mask glyph image with the specified color
    private static Image tintImage(int tintColor, Image srcImage) {
        // An OutOfMemoryError restarts the attempt once after a collection; after a second one
        // the glyph keeps its own colour.
        boolean retried = false;
        for (;;) {
            try {
                int imgWidth = srcImage.getWidth();
                int imgHeight = srcImage.getHeight();
                int[] pixels = new int[imgWidth * imgHeight];

                srcImage.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                // Preserve alpha, replace RGB with tint color
                for (int j = pixels.length; --j >= 0;) {
                    // Keeps only the alpha byte; the tint is ORed in as given, and
                    // Graphics.getColor supplies it as 0x00RRGGBB.
                    int alpha = pixels[j] & ~0xffffff;
                    pixels[j] = alpha | tintColor;
                }

                return Image.createRGBImage(pixels, imgWidth, imgHeight, true);
            } catch (OutOfMemoryError e) {
                if (retried) {
                    return srcImage;
                }
                retried = true;
                System.gc();
            }
        }
    }

    boolean loadFromStream(ByteBuffer reader) {
        try {
            reader.readByte();

            String charsetStr = reader.readString((byte) 0);
            int charCount = charsetStr.length();
            charset = charsetStr.substring(1);

            // One width byte per character of the full charset string, including fallback slot 0.
            glyphWidths = new byte[charCount];
            reader.readBytes(this.glyphWidths);

            // Get width of space character
            int spaceIndex = charsetStr.indexOf(' ');
            // A charset without a space gives index -1, which throws here, so the load returns
            // false.
            spaceWidth = this.glyphWidths[spaceIndex];

            // Read glyph height
            lineHeight = reader.readByte();

            // Read palette
            byte[] palette = new byte[reader.readByte()];
            reader.readBytes(palette);

            // Decode pixel index data
            byte[] pixelData = Cipher.transform(reader.data, reader.getPosition(),
                    reader.remaining());

            int glyphHeight = lineHeight;
            byte[] widths = glyphWidths;
            int pixelOffset = 0;

            Image[] results = new Image[widths.length];

            for (int gi = 0, len = widths.length; gi < len; ++gi) {
                // Glyph pixels are packed back to back, lineHeight rows of width bytes each; the
                // space slot's bytes are still stepped over so later glyphs keep their offsets.
                int pixelCount = glyphHeight * widths[gi];

                if (gi != spaceIndex) {
                    // Convert palette-indexed pixels to ARGB alpha values
                    int pi = 0;
                    int[] rgbValues = new int[pixelCount];

                    for (int i = 0; i < pixelCount; ++i) {
                        // Each pixel byte indexes the palette, and the palette entry becomes the
                        // alpha byte with RGB left at zero, giving a black mask.
                        rgbValues[pi++] = palette[pixelData[pixelOffset + i]] << 24;
                    }

                    results[gi] = Image.createRGBImage(rgbValues, widths[gi],
                            glyphHeight, true);
                }

                pixelOffset += pixelCount;
            }

            glyphImages = results;

            glyphCaches = new IntHashMap[charCount];

            for (int ci = charCount; --ci >= 0;) {
                if (ci != spaceIndex) {
                    glyphCaches[ci] = new IntHashMap(8);
                    // Seeds colour 0 with the mask itself, so drawing in black needs no tinting.
                    glyphCaches[ci].put(0, glyphImages[ci]);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
