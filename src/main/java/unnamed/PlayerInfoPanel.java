/*
 * Non-selectable menu row showing three coloured text lines, name, money, and a detail line of
 * revenue, bonus percent and time left, to the right of a 44-pixel icon column. An event with code
 * 21 at a point inside the row sends command -1035 to the current screen, but only when the shown
 * name equals LoginScreen.savedUser.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class PlayerInfoPanel extends MenuItem {
	private ColoredText nameText;
	private ColoredText detailText;

	ColoredText priceText;
	String imageName;
	String price;
	private boolean isSelf;
	private int maxWidth;

	public PlayerInfoPanel(String logoPath, String photoName, String balance, String revenue, String timeLeft,
			String bonus) {
		ImageManager.loadImage(logoPath, this);
		imageName = logoPath;

		nameText = new ColoredText();
		nameText.append("Tên: ", 0xFFFFFF);
		nameText.append(photoName, 0xFFFF00);
		isSelf = photoName.equals(LoginScreen.savedUser);

		priceText = new ColoredText();
		price = balance;
		priceText.append("Tiền: ", 0xFFFFFF);
		priceText.append(StringUtil.formatMoney(balance) + "$", 0xFFFF00);

		detailText = new ColoredText();
		detailText.append(ImageManager.menuTitles[36] + ": ", 0xFFFFFF);
		// A missing bonus shows as 0%.
		detailText.append(revenue + "+" + (bonus == null ? "0" : bonus) + "%", 0xFFFF00);
		detailText.append(" - " + timeLeft, 0xFFFFFF);

		maxWidth = Math.max(nameText.totalWidth, Math.max(detailText.totalWidth, priceText.totalWidth));
	}

	public final boolean onKey(byte keyCode, int x, int y) {
		if (keyCode == 21) {
			if (contains(x, y)) {
				if (isSelf) {
					GameCore.instance.getCurrentScreen().handleCommand(new Command2(-1035));
				}
			}
		}
		return false;
	}

	public final boolean isSelectable(int focusMode) {
		return false;
	}

	public final void paint(Graphics g) {
		int centerY = top + height / 2;
		// Each line is a full font height, and starting them at -1.5, -0.5 and +0.5 heights from
		// centerY centres the block: with font height 16 they start at -24, -8 and +8.
		int lineHeight = font.getHeight() >> 1;
		int borderWidth = drawIcon(g);
		nameText.draw(g, left + borderWidth, centerY - 3 * lineHeight, GameSettings.textStyle, false, -1);
		priceText.draw(g, left + borderWidth, centerY - lineHeight, GameSettings.textStyle, false, -1);
		detailText.draw(g, left + borderWidth, centerY + lineHeight, GameSettings.textStyle, false, -1);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Shifts the text by an eighth of the spare width: width 240 and maxWidth 160 give left =
		// x + 10.
		if (width > maxWidth) {
			left = x + ((width - maxWidth) >> 3);
		}
	}

	public final int drawIcon(Graphics g) {
		if (icon != null) {
			g.drawImage(icon, left + 22, top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		// Returns 44 even without an icon, so the text column stays in place.
		return 44;
	}

	/**
	 * Takes the whole width hint and three font lines of height; unlike ItemSlot.measure it
	 * returns packedSize directly.
	 */
	protected final int measure(int wHint) {
		if (needsMeasure(wHint)) {
			int w = wHint;
			int h = 3 * font.getHeight();
			packedSize = (w << 16) | h;
			setMeasured(wHint);
		}
		return packedSize;
	}
}
