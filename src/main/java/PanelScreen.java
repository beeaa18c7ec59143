/*
 * Shows a Panel as an overlay that slides open. onHide sizes the panel to at most half the screen
 * height, and each repaint of paintBackground moves its visible height halfway towards that
 * target. Keys and pointer events go to the panel first, and the screen dismisses itself once the
 * panel clears its open flag.
 */
import javax.microedition.lcdui.Graphics;

public class PanelScreen extends Screen {

	Panel content;

	int contentHeight;
	private int scrollY;

	public PanelScreen() {
	}

	PanelScreen(Panel content) {
		this.content = content;
		content.open = true;
	}

	public boolean runSoftKey(int s) {
		// The screen handles a key only if the panel did not, and a key the screen handles closes
		// the panel.
		if (!content.onKey(s) && handleKey(s))
			content.open = false;
		if (!content.open)
			Navigator.instance.dismiss(this);
		return false;

	}

	public void onPointer(byte action, int px, int py) {
		content.handlePointer(action, px, py);
		if (!content.open)
			Navigator.instance.dismiss(this);
	}

	// grows the panel halfway towards its full height on each repaint
	public void paintBackground(Graphics g) {
		// Visible height halves the gap each frame. For example, with a target of 100 it goes 0,
		// 50, 75, 88, and integer division then reaches exactly 100.
		scrollY = contentHeight - ((contentHeight - scrollY) / 2);
		content.setBounds(content.left, Layout
		.alignY(content.layoutAnchor, viewHeight, scrollY),
		content.itemWidth, scrollY);
		content.paint(g);
	}

	public boolean isSelectable(Localizer lq) {
		return false;
	}

	public boolean isActivatable(Localizer lq) {
		return false;
	}

	public void onHide() {
		final int newWidth = content.getItemWidth(Screen.width);

		contentHeight =
				Math.min(content.getItemHeight(width), (Screen.barHeight + height) >> 1);
		// Expanded panels start at full height, and others slide open from zero.
		scrollY = ((Panel) content).expanded ? contentHeight : 0;
		content.setBounds(Layout
				.alignX(content.layoutAnchor, width,newWidth), 0, newWidth, contentHeight);
		content.setActive(true);
	}

	public void onShow() {
		content.setActive(false);
	}

}
