/*
 * Draws a fixed-size badge from the shared icon images in ImageManager. The constructor fixes the
 * level, selection, lock state and two small labels; paint then layers icons, corner digit images
 * and text around the centre. Every instance reports the static widthHint and heightHint, and all
 * share one static request message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RankBadge extends com.zalvano.core.Widget {

	private boolean selected;

	public static int widthHint;
	public static int heightHint;
	
	private int level;
	private String subtitle;
	private String caption;
	private boolean locked;
	public RankBadge(String title, String text, boolean check, boolean equip, String info, String caption) {
		super(TextUtil.formatLabel(title), sharedPacket);
		// Throws NumberFormatException if text is not an integer.
		level = Integer.parseInt(text);
		selected = check;
		locked = equip;
		subtitle = info == null ? null : TextUtil.formatText(info);
		this.caption = caption;
	}
	
	public final boolean isLocked() {
		return locked;
	}
	
	public final void paint(Graphics g) {
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		g.setColor(color);
		// Every offset below is measured from this icon's size, so all other images line up around
		// it.
		int iw = ImageManager.chieuImage.getWidth();
		int ih = ImageManager.chieuImage.getHeight();
		g.drawImage(ImageManager.chieuImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		if(selected) g.drawImage(ImageManager.denImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		// one digit image per level, placed in the corners
		if(level > 0) {
			g.drawImage(ImageManager.digit1Image, centerX - (iw >> 1) + 4, y + 3, Graphics.LEFT | Graphics.TOP);
			if(level >= 2) {
				g.drawImage(ImageManager.digit3Image, centerX + (iw >> 1), centerY + (ih >> 1), Graphics.RIGHT | Graphics.BOTTOM);
				if(level >= 3) {
					g.drawImage(ImageManager.digit2Image, centerX + (iw >> 1), y + 3, Graphics.RIGHT | Graphics.TOP);
					if(level >= 4) {
						g.drawImage(ImageManager.digit4Image, centerX - (iw >> 1), centerY + (ih >> 1), Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			}
		}
		if(locked) {
			g.drawImage(ImageManager.lockImage, centerX, centerY + (ih >> 1), Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		// The text sits 2 px above the icon's top edge, anchored at its bottom. Caption and
		// subtitle go 2 px below, left- and right-aligned to the icon edges.
		ImageManager.numberFont.drawString(text, x + (width >> 1), y + (height >> 1) - (ih >> 1) - 2, Graphics.HCENTER | Graphics.BOTTOM, g);
		if(caption != null) {
			ImageManager.numberFont.drawString(caption, centerX - (iw >> 1), centerY + (ih >> 1) + 2, Graphics.LEFT | Graphics.TOP, g);
		}
		if(subtitle != null) {
			ImageManager.numberFont.drawString(subtitle, centerX + (iw >> 1), centerY + (ih >> 1) + 2, Graphics.RIGHT | Graphics.TOP, g);
		}
		// Drawn last so the focus frame lies over everything else.
		if(focused) g.drawImage(ImageManager.focusImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
	}
	public static Message sharedPacket = new Message(47);

	public final int getWidthHint(int v) {
		return widthHint;
	}

	public final int getHeightHint(int v) {
		return heightHint;
	}

	public final String getRankText(){
		// Parses the inherited text field and subtracts one, so "3" gives "2".
		return String.valueOf(Integer.parseInt(text) - 1);
	}
}
