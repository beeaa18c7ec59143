/*
 * Menu cell that draws an icon and an image with an optional title below, slides in horizontally
 * as paint shrinks iconSpace, and can carry a blinking red badge with a short label. The image
 * file is path plus ImageManager.gameCodes[tipType] plus ".png", and tipType also becomes the
 * index reported by getIndex. measure reads image, so image must be set, for example through
 * setImage2, before layout.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlot extends MenuItem implements ImageReceiver {
	private String label;
	private int blinkTimer;
	private int labelWidth;
	private int iconSpace;

	Image image;
	private int index;

	public ItemSlot(String title, int event, int tipType, String path) {
		this(title, event, path + ImageManager.gameCodes[tipType], tipType);
	}

	/**
	 * iconSpace starts at (10 + |index| mod 8) * 200, so index 3 gives 2600, and each paint keeps
	 * three quarters of it; integer division brings it to exactly 0 (3, 2, 1, 0).
	 */
	private ItemSlot(String title, int i, String imagePath, int index) {
		command = new Command2(i);
		this.title = title;
		this.index = index;
		// starting horizontal offset, shrunk on every paint so the item slides in
		iconSpace = (10 + Math.abs(index) % 8) * 200;
		ImageManager.loadImage(imagePath + ".png", this);
	}

	/**
	 * "0" counts as no label and null clears it; the badge is at least the font height wide, plus
	 * 4 pixels.
	 */
	public final void setLabel(String i, int wait) {
		if (i != null) {
			if ("0".equals(i)) {
				i = null;
			} else {
				blinkTimer = wait;
				labelWidth = Math.max(font.stringWidth(i), font.getHeight()) + 4;
			}
		}
		label = i;
	}

	protected final int measure(int cs) {
		if (needsMeasure(cs)) {
			int width = image.getWidth();
			int height = image.getHeight() + (title == null ? 0 : font.getHeight());
			packedSize = (width << 16) | height;
			setMeasured(cs);
		}
		return super.measure(cs);
	}

	/**
	 * Offsets use width for both x and y, centring the images in a square of side width. While
	 * blinkTimer is not negative, the badge shows on 10 of every 16 paints.
	 */
	public final void paint(Graphics g) {
		iconSpace = 3 * iconSpace / 4;
		if (icon != null) {
			g.drawImage(icon, left + iconSpace + (width >> 1), top + (width >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		if (focused) {
			g.setColor(0xFFFF00);
			g.drawImage(image, left + iconSpace + (width >> 1), top + (width >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0xFFFFFF);
		if (title != null) {
			font.drawString(title, left + iconSpace + (width >> 1), top + (width >> 1) + (image.getWidth() >> 1), Graphics.HCENTER | Graphics.TOP, g);
		}
		// the label badge blinks while blinkTimer counts down and stays steady once it is negative
		if (label != null && (blinkTimer < 0 || (--blinkTimer & 0xf) > 5)) {
			int x = left + iconSpace - 5 + width + labelWidth / 6;
			int y = top - 7 + labelWidth / 2;
			g.setColor(0xDD0000);
			g.fillArc(x - labelWidth / 2, y - labelWidth / 2, labelWidth + 1, labelWidth + 1, 0, 360);
			g.setColor(0xCC0000);
			g.drawArc(x - labelWidth / 2 + 1, y - labelWidth / 2 + 1, labelWidth - 1, labelWidth - 1, 0, 360);
			g.drawArc(x - labelWidth / 2, y - labelWidth / 2, labelWidth, labelWidth, 0, 360);
			g.setColor(0xFFFF00);
			font.drawString(label, x + 1, y, Graphics.HCENTER | Graphics.VCENTER, g);
		}
	}

	public final String getIndex() {
		return Integer.toString(index);
	}

	public final ItemSlot setImage2(Image image) {
		this.image = image;
		return this;
	}
}
