/*
 * Busy popup that draws a five-image spinner and a message on black rounded boxes. Once 20 seconds
 * have passed since construction, the left soft key becomes a cancel label; any dismiss key closes
 * the popup, and every key is consumed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameCore;

public final class WaitDialog extends TimedScreen {

	private String message;
	private long deadline;
	private boolean running;
	private int spinnerIndex;
	private int spinnerTicks;

	public WaitDialog(String message, Message returnMessage) {
		this.message = message;
		this.deadline = GameCore.currentTime() + 20000L;
		this.running = true;
		this.returnMessage = returnMessage;
	}

	public final boolean onKeyPressed(int key) {
		if (this.isDismissKey(key)) {
			GameCore.core.closePopup(this);
		}

		return true;
	}

	public final void drawDialog(Graphics g) {
		int frameHeight = ImageManager.digit2Image.getHeight();
		int frameY = screenHeight - frameHeight >> 1;
		g.setColor(0);
		int clrRectW = 86;
		int clrRectH = frameHeight + 2;
		g.fillRoundRect(width - clrRectW >> 1, (screenHeight >> 1) - (frameHeight + 1), clrRectW, clrRectH, 5, 5);
		int msgWidth = font.width(this.message);
		int msgHeight = font.height();
		g.fillRoundRect(width - (msgWidth + 4) >> 1, screenHeight + 8 >> 1, msgWidth + 4, msgHeight, 5, 5);
		// spinnerTicks starts at 0, so the first frame already moves the highlight. After that it
		// moves every sixth draw, wrapping from 0 to 4.
		if (this.spinnerTicks-- == 0) {
			this.spinnerIndex = this.spinnerIndex == 0 ? 4 : this.spinnerIndex - 1;
			this.spinnerTicks = 5;
		}

		// Five images 18 pixels apart are centered on the screen: width 240 puts their centers at
		// 84 to 156. Because i counts down while x grows, index 4 is leftmost, and the highlight
		// moves right as spinnerIndex falls.
		int spinnerX = width - (18*4) >> 1;
		int i = 5;

		while (--i >= 0) {
			g.drawImage(i == this.spinnerIndex ? ImageManager.digit2Image : ImageManager.digit3Image,
					spinnerX, frameY, Graphics.HCENTER | Graphics.VCENTER);
			spinnerX += 18;
		}

		g.setColor(0xFFFFFF);
		font.drawText(this.message, width >> 1, screenHeight + 8 >> 1, 17, g);

		// The timeout is checked only while drawing, and the running flag makes it take effect
		// once.
		if (this.running && GameCore.currentTime() > this.deadline) {
			this.running = false;
			this.leftSoftKey = "Hủy";
		}

		this.drawContent(g);
	}

	public final void dispatchEvent(byte type, int x, int y) {
	}

	public final void relayout() {
	}

	public final void deactivate() {
	}
}
