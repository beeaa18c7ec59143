import javax.microedition.lcdui.Graphics;

public final class TouchEffect {
	/**
	 * Touch point coordinates stored as x, y pairs, oldest first.
	 */
	private IntList points;
	private int fadeTimer;

	public TouchEffect() {
		super();
		this.points = new IntList(50);
		this.fadeTimer = 0;
	}

	/**
	 * Add a touch point, drop the oldest point when the buffer is full.
	 */
	final synchronized void addPoint(int x, int y) {
		if (this.points.size() >= 50) {
			this.points.removeFirst(2);
		}
		this.points.add(x);
		this.points.add(y);
		this.fadeTimer = 15;
	}

	/**
	 * Paint touch effect dots.
	 */
	final synchronized void paint(Graphics g) {
		g.setColor(16776960);
		int count = this.points.size();
		int[] arr = this.points.toArray();
		int totalCount = count;

		if (count > 2) {
			int third = count / 3;
			int twoThirds = third << 1;

			while (--count >= 0) {
				int py = arr[count];
				count--;
				int px = arr[count];

				// Newest third: single pixel.
				if (count >= twoThirds) {
					g.fillRect(px, py, 1, 1);
				}
				// Middle third.
				else if (count >= third) {
					g.fillRect(px, py, 2, 1);
					g.fillRect(px, py, 1, 2);
				}
				// Oldest third: small cross.
				else {
					g.fillRect(px - 1, py, 3, 1);
					g.fillRect(px, py - 1, 1, 3);
				}
			}

			int removeCount = totalCount >> 3;
			if (removeCount > 0) {
				removeCount <<= 1;
			} else {
				removeCount = 2;
			}

			this.points.removeFirst(removeCount);
		} else if (count >= 2 && this.fadeTimer >= 0) {
			int py = arr[1];
			int px = arr[0];
			int fade = --this.fadeTimer;
			if (fade >= 10) {
				g.fillRect(px - 1, py, 3, 1);
				g.fillRect(px, py - 1, 1, 3);
			} else if (this.fadeTimer >= 5) {
				g.fillRect(px - 2, py, 5, 1);
				g.fillRect(px, py - 2, 1, 5);
			} else {
				g.fillRect(px - 4, py, 9, 1);
				g.fillRect(px, py - 4, 1, 9);
			}
		}
	}
}
