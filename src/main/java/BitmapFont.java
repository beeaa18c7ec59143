/*
 * Loads a bitmap font from a buffer and draws strings by copying glyph regions out of one
 * horizontal image strip. The buffer holds a byte that is skipped, a character-set string, one
 * width byte per character and then the strip image. drawStringLeft advances right from x, and
 * drawStringRight walks the string backwards so its last glyph ends at rightX.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends Font {
	private Image image;
	private short[] charX;

	final boolean loadFromStream(ByteBuffer buffer) {
		try {
			buffer.readByte();
			String charSet = buffer.readString((byte) 0);
			int charCount = charSet.length();
			this.glyphWidths = new byte[charCount];
			buffer.readBytes(this.glyphWidths);
			// The strip image is decoded from every byte left after the width table.
			this.image = Image.createImage(buffer.data, buffer.getPosition(), buffer.remaining());
			this.lineHeight = (byte) this.image.getHeight();
			// The first character is dropped from the lookup set, so the drawing methods add one
			// to indexOf. A character that is not in the set gets index -1 + 1 = 0 and draws glyph
			// 0.
			this.charset = charSet.substring(1);
			this.charX = new short[charCount];
			short curX = (short) this.image.getWidth();
			int i = charCount;

			// Glyphs are laid out in the strip from right to left.
			while (--i >= 0) {
				// With strip width 100 and widths {4, 6, 5}, this gives charX {85, 89, 95}, so the
				// glyphs are packed against the strip's right edge.
				curX = (short) (curX - this.glyphWidths[i]);
				this.charX[i] = curX;
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	final void drawStringLeft(String str, int x, int y, Graphics g) {
		int len = str.length();

		for (int i = 0; i < len; i++) {
			int charIdx = this.charset.indexOf(str.charAt(i)) + 1;
			byte charW = this.glyphWidths[charIdx];
			g.drawRegion(this.image, this.charX[charIdx], 0, charW, this.lineHeight, 0, x, y, 20);
			x += charW;
		}
	}

	final void drawStringRight(String str, int rightX, int y, Graphics g) {
		int len = str.length();

		while (--len >= 0) {
			int charIdx = this.charset.indexOf(str.charAt(len)) + 1;
			byte charW = this.glyphWidths[charIdx];
			rightX -= charW;
			g.drawRegion(this.image, this.charX[charIdx], 0, charW, this.lineHeight, 0, rightX, y, 20);
		}
	}
}
