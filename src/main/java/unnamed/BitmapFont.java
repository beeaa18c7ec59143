/*
 * Draws text from a single glyph-strip image. readData parses an advances table and the image from
 * a ByteStream and precomputes each glyph's x position in the strip. The draw methods then map
 * each character to its glyph index and copy that slice of the image, advancing left to right or
 * right to left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont extends Font {
    private Image fontImage;
    private short[] glyphX;

    final boolean readData(ByteStream data) {
        try {
            data.readByte();
            String properties;
            int count = (properties = data.readString((byte) 0)).length();
            advances = new byte[count];
            data.readBytes(advances);
            fontImage = Image.createImage(data.data, data.getPosition(), data.remaining());
            height = (byte) fontImage.getHeight();
            // Dropping the first character shifts every glyph index up by one, so index 0 serves
            // characters not found in chars (indexOf gives -1, plus 1).
            chars = properties.substring(1);
            glyphX = new short[count];
            short x = (short) fontImage.getWidth();
            int index = count;
            // Glyphs are packed left to right so that the last one ends at the image's right edge;
            // for width 20 and advances {4, 6, 10}, this yields glyphX {0, 4, 10}.
            while (--index >= 0) {
                x -= (short) advances[index];
                glyphX[index] = x;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void drawStringLeft(String text, int xPos, int yPos, Graphics g) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int index = chars.indexOf(ch) + 1;
            byte width = advances[index];
            g.drawRegion(fontImage, glyphX[index], 0, width, height, Sprite.TRANS_NONE, xPos, yPos, (Graphics.TOP | Graphics.LEFT));
            xPos += width;
        }
    }

    final void drawStringRight(String text, int xPos, int yPos, Graphics g) {
        int length = text.length();
        while (--length >= 0) {
            char ch = text.charAt(length);
            int index = chars.indexOf(ch) + 1;
            byte width = advances[index];
            // xPos is the right edge of the text, so it moves left before each glyph is drawn.
            xPos -= width;
            g.drawRegion(fontImage, glyphX[index], 0, width, height, Sprite.TRANS_NONE, xPos, yPos, (Graphics.TOP | Graphics.LEFT));
        }
    }
}
