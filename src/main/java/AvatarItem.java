/*
 * A menu tile that draws a centred base icon, an optional badge overlay, up to four corner digit
 * images chosen by level, an optional lock image, its label above the icon and two optional texts
 * under the icon's left and right edges, plus a focus overlay when focused. The constructor builds
 * the label from indexStr with Tokenizer.incrementNumber, and getLabel parses it back and
 * subtracts one. Both size methods return the shared static fields activeCount and sharedCount, so
 * every instance reports the same size.
 */
import javax.microedition.lcdui.Graphics;

public final class AvatarItem extends MenuItem {
	private boolean hasBadge;
	public static int activeCount;
	public static int sharedCount;
	private String subtitle;
	private int level;
	private boolean locked;
	private String label3;
	private static final Command2 defaultCommand = new Command2(47);

	public AvatarItem(String indexStr, String levelStr, boolean badge, boolean locked, String subtitleStr, String itemLabel) {
		super(Tokenizer.incrementNumber(indexStr), defaultCommand);
		// Integer.parseInt throws NumberFormatException if levelStr is not a decimal integer.
		this.level = Integer.parseInt(levelStr);
		this.hasBadge = badge;
		this.locked = locked;
		this.subtitle = subtitleStr == null ? null : Tokenizer.formatNumber(subtitleStr);
		this.label3 = itemLabel;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	public final void paint(Graphics graphics) {
		int cx = this.x + (this.width >> 1);
		int cy = this.y + (this.height >> 1);
		graphics.setColor(this.color);
		int iconW = Resources.chieuImage.getWidth();
		int iconH = Resources.chieuImage.getHeight();
		// Anchor 3 is HCENTER|VCENTER, so the icon is centred on the item's midpoint.
		graphics.drawImage(Resources.chieuImage, cx, cy, 3);
		if (this.hasBadge) {
			graphics.drawImage(Resources.denImage, cx, cy, 3);
		}

		// Each level adds one corner: 1 is top-left, 2 adds bottom-right, 3 adds top-right and 4
		// adds bottom-left. Levels above 4 draw the same as 4, and 0 or below draws none.
		if (this.level > 0) {
			graphics.drawImage(Resources.digit1, cx - (iconW >> 1) + 4, this.y + 3, 20);
			if (this.level >= 2) {
				graphics.drawImage(Resources.digit3, cx + (iconW >> 1), cy + (iconH >> 1), 40);
				if (this.level >= 3) {
					graphics.drawImage(Resources.digit2, cx + (iconW >> 1), this.y + 3, 24);
					if (this.level >= 4) {
						graphics.drawImage(Resources.digit4, cx - (iconW >> 1), cy + (iconH >> 1), 36);
					}
				}
			}
		}

		if (this.locked) {
			graphics.drawImage(Resources.lockImage, cx, cy + (iconH >> 1), 33);
		}

		// Anchor 33 is BOTTOM|HCENTER, so the label sits 2 px above the icon's top edge.
		Resources.numberFont.drawString(this.label, this.x + (this.width >> 1), this.y + (this.height >> 1) - (iconH >> 1) - 2, 33, graphics);
		if (this.label3 != null) {
			Resources.numberFont.drawString(this.label3, cx - (iconW >> 1), cy + (iconH >> 1) + 2, 20, graphics);
		}

		if (this.subtitle != null) {
			Resources.numberFont.drawString(this.subtitle, cx + (iconW >> 1), cy + (iconH >> 1) + 2, 24, graphics);
		}

		if (this.focused) {
			graphics.drawImage(Resources.focusImage, cx, cy, 3);
		}
	}

	public final int measureWidth(int sortKey) {
		return activeCount;
	}

	public final int measureHeight(int sortKey) {
		return sharedCount;
	}

	public final String getLabel() {
		// Reverses the constructor's increment; a label "5" gives "4". A non-numeric label throws
		// NumberFormatException.
		return String.valueOf(Integer.parseInt(this.label) - 1);
	}
}
