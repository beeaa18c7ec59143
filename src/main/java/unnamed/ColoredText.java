/*
 * Draws a line of text built from segments in different colors, and scrolls it sideways through a
 * BobAnimator when it is wider than the space given. Segments and colors sit in parallel growable
 * arrays, and totalWidth keeps their summed font width in step with append and setText. The
 * two-pair constructor sets mode 2. In that mode draw shows the first string as a fixed label and
 * scrolls only the second, inside a clipped area to the right of the gap set by setGap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.MenuItem;
import com.zalvano.core.TextRenderer;

public final class ColoredText {

	int[] colors;
	public String[] texts;
	private byte count = 0;
	public short totalWidth = 0;
	private byte mode;
	private BobAnimator scroller;
	public boolean scrolling = false;
	/**
	 * Left offset of the scrolling area in mode 2; setGap stores the given pixels plus 9.
	 */
	private int gap;
	private boolean centered;

	public ColoredText() {
		this.colors = new int[1];
		this.texts = new String[1];
		this.scroller = new BobAnimator();
	}

	public ColoredText(String text, int color) {
		this();
		this.append(text, color);
	}

	/**
	 * Skips this(), so the scroller is built here. totalWidth is then overwritten with the width
	 * of the second string alone, since in mode 2 only that string scrolls.
	 */
	public ColoredText(String textA, int colorA, String textB, int colorB) {
		this.colors = new int[2];
		this.texts = new String[2];
		this.append(textA, colorA);
		this.append(textB, colorB);
		this.mode = 2;
		this.scroller = new BobAnimator();
		this.totalWidth = (short) TextRenderer.font.width(this.texts[1]);
	}

	public final void setGap(int pixels) {
		this.gap = pixels + 9;
	}

	public final void draw(Graphics g, int x, int y, int width, boolean scroll,
			int color) {
		if (this.mode == 2) {
			// Fixed label on the left, value scrolls inside the remaining width
			g.setColor(this.colors[0]);
			int scrollWidth = width - this.gap;
			int scrollX = x + this.gap;
			TextRenderer.font.drawText(this.texts[0], x + 4, y,
					Graphics.LEFT | Graphics.TOP, g);

			// Scrolling runs only while the caller passes scroll or the scrolling field is set;
			// otherwise the animator is reset. The offset returned by step is added to the start
			// x.
			if (this.totalWidth > scrollWidth) {

				if (!scroll && !this.scrolling) {
					this.scroller.reset();
				} else {
					int scrollOffset = this.scroller
							.step(scrollWidth, this.totalWidth);
					scrollX = x + this.gap + scrollOffset;
				}
			}
			g.setColor(this.colors[1]);
			// The clip covers only the area right of the gap, so the scrolled value cannot draw
			// over the label; the previous clip is saved before and restored after.
			MenuItem.saveClip(g);
			g.clipRect(x + this.gap, y, scrollWidth,
					TextRenderer.font.height() + 10);
			TextRenderer.font.drawText(this.texts[1], scrollX, y,
					Graphics.LEFT | Graphics.TOP, g);
			MenuItem.restoreClip(g);
		} else {
			int drawX = x;
			// Passing -1 keeps the existing color of the first segment.
			if (color != -1) {
				this.colors[0] = color;
			}

			if (this.totalWidth > width) {
				if (!scroll && !this.scrolling) {
					this.scroller.reset();
				} else {
					int scrollOffset = this.scroller
							.step(width, this.totalWidth);
					drawX = x + scrollOffset;
				}
			} else if (this.centered) {
				// The shift applies after the subtraction: width 100 and totalWidth 60 give x +
				// 20.
				drawX = x + (width - this.totalWidth >> 1);
			}

			int textX = drawX;
			int prevWidth = 0;

			for (int index = 0; index < this.count; ++index) {
				g.setColor(this.colors[index]);
				textX += prevWidth;
				prevWidth = TextRenderer.font.width(this.texts[index]);
				// Segments ending left of 0 are skipped but still advance textX. Once a drawn
				// segment starts past the right edge, the loop stops.
				if (textX + prevWidth >= 0) {
					TextRenderer.font.drawText(this.texts[index], textX, y,
							Graphics.LEFT | Graphics.TOP, g);
					if (textX > x + width) {
						return;
					}
				}
			}
		}

	}

	public final void center() {
		this.centered = true;
	}

	public final void resetScroll() {
		this.scroller.reset();
	}

	public final ColoredText setText(String text, int color, int index) {
		// Indexes at or beyond count are ignored. Otherwise totalWidth is adjusted by the width
		// difference between the old and new text.
		if (index > this.count - 1) {
			return this;
		} else {
			this.totalWidth -= TextRenderer.font.width(this.texts[index]);
			this.totalWidth += TextRenderer.font.width(text);
			this.texts[index] = text;
			this.colors[index] = color;
			return this;
		}
	}

	public final void setColor(int colorValue, int targetIndex) {
		this.colors[targetIndex] = colorValue;
	}

	public final ColoredText append(String text, int color) {
		if (text == null) {
			text = "";
		}

		// Both arrays double when full: count 1 in a length-1 array grows both to length 2.
		if (this.count == this.texts.length) {
			String[] tempStrArr = this.texts;
			int[] tempIntArr = this.colors;
			this.texts = new String[this.count << 1];
			this.colors = new int[this.count << 1];
			System.arraycopy(tempStrArr, 0, this.texts, 0, this.count);
			System.arraycopy(tempIntArr, 0, this.colors, 0, this.count);
		}

		this.texts[this.count] = text;
		this.colors[this.count] = color;
		this.count = (byte) (this.count + 1);
		this.totalWidth += TextRenderer.font.width(text);
		return this;
	}
}
