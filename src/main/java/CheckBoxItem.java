/*
 * A checkbox menu item that toggles on key codes -8 or 10 and draws one of four frames from a
 * horizontal icon strip beside its label. While it has focus, it replaces the top screen's centre
 * soft-key text with "Bỏ" when checked or "Chọn" when unchecked. It saves the previous text on
 * focus and restores it on blur. layoutItem packs the content width into the high 16 bits of
 * packedSize and the height into the low bits.
 */
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends MenuItem {
	public boolean checked;
	public int offsetX;
	public int offsetY;
	private String savedLabel;

	public CheckBoxItem(String lbl) {
		this.checked = true;
		this.offsetX = 0;
		this.offsetY = 0;
		this.label = lbl;
		this.icon = Resources.getImage("checkbox");
	}

	public final boolean handleKey(int keyCode) {
		if (keyCode == -8 || keyCode == 10) {
			this.checked = !this.checked;
			GameView view = GameCore.instance.getTopScreen();
			view.centerLabel = this.checked ? "Bỏ" : "Chọn";

			// Returning true marks the key as consumed. Other codes return false and are left to
			// the caller.
			return true;
		} else {
			return false;
		}
	}

	public final void setFocused(boolean focused) {
		super.setFocused(focused);
		GameView view = GameCore.instance.getTopScreen();
		if (focused) {
			// The old text has to be saved before it is overwritten so that blur can restore it. A
			// blur without a prior focus restores whatever savedLabel holds, which is null at
			// first.
			this.savedLabel = view.centerLabel;
			view.centerLabel = this.checked ? "Bỏ" : "Chọn";
		} else {
			view.centerLabel = this.savedLabel;
		}

	}

	public final void paint(Graphics graphics) {
		// Integer division moves the offsets toward zero each frame: 10 goes to 7, 5, 3, 2, 1,
		// then 0, and -10 goes to -7.
		this.offsetX = this.offsetX * 3 / 4;
		this.offsetY = this.offsetY * 3 / 4;
		/** State index: 0/1 = unfocused (unchecked/checked), 2/3 = focused. */
		int state = (this.checked ? 1 : 0) + (this.focused ? 2 : 0);
		// Subtraction binds tighter than the shift, so this is half the free width. A width of 100
		// with content 60 gives 20, which centres the content.
		int offset = this.width - (this.packedSize >>> 16) >> 1;
		// The icon strip holds four equal frames, picked by state. With anchor 6 (VCENTER|LEFT),
		// the frame ends at the centred start point and the label begins 3 px to its right.
		int frameW = this.icon.getWidth() / 4;
		graphics.drawRegion(this.icon, frameW * state, 0, this.icon.getWidth() / 4, this.icon.getHeight(), 0,
				this.x + this.offsetX + offset - frameW, this.y + (this.height >> 1), 6);
		graphics.setColor(this.focused ? 16776960 : 16777215);
		theme.drawString(this.label, this.x + this.offsetX + 3 + offset, this.y + (this.height >> 1), 6, graphics);
	}

	protected final int layoutItem(int itemWidth) {
		if (this.needsLayout(itemWidth)) {
			int labelW = theme.getStringWidth(this.label);
			int iconW = this.icon.getWidth() / 4;
			int ptSize = labelW + iconW;
			int ptBase = Math.max(this.icon.getHeight(), theme.getLineHeight());
			// A label 50 px wide, a frame 12 px wide and a height of 16 give (62 << 16 | 16) + 6,
			// which is width 62 and height 22.
			this.packedSize = (ptSize << 16 | ptBase) + 6;
			this.markLaidOut(itemWidth);
		}

		return this.packedSize;
	}
}
