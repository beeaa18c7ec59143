/*
 * A horizontal strip of menu items with one focused activeIndex. totalSize holds the summed item
 * widths, plus the insets added once when the first item arrives. onSelectionChanged uses it to
 * set scrollTarget so the active item is centred and the strip never scrolls past either end.
 * paint lays items out left to right from x + scrollOffset and draws only those overlapping the
 * visible span. Key code -2 steps focus back and -5 steps it forward, both wrapping around.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemList extends GridList {
	private int totalSize;

	public ItemList() {
		super(0);
	}

	public final int getCount() {
		return this.items.size();
	}

	public final void removeItem2(int index) {
		// Removing at or before the active item shifts focus back by one, floored at 0. With
		// active 3, removing index 1 gives 2.
		if (index <= this.activeIndex) {
			this.activeIndex = Math.max(this.activeIndex - 1, 0);
		}

		// The width is read before removal, while the item is still reachable by index.
		this.totalSize -= this.getItem(index).getWidth();
		this.items.removeAt(index);
		if (this.items.size() > 0) {
			// The item now at activeIndex is given focus. An empty list skips this step.
			this.getItem(this.activeIndex).setFocused(true);
		}

		this.onSelectionChanged(true);
	}

	public final void addItem(MenuItem item) {
		this.items.add(item);
		this.totalSize += item.measureWidth(GameView.screenWidth);
		if (this.items.size() == 1) {
			this.getItem(0).setFocused(true);
			int packedMargins = this.getInsets();
			int currentTotal = this.totalSize;
			// Adds the low byte of the packed insets and XteaCipher.extractRed of the same value,
			// only when the list goes from empty to one item.
			this.totalSize = currentTotal + ((packedMargins & 255) + XteaCipher.extractRed(packedMargins));
		}

	}

	/**
	 * Paint all visible items in the scrolling direction.
	 */
	public final void paint(Graphics g) {
		if (this.items.isEmpty()) {
			return;
		}
		this.updateScroll();
		int count = this.items.size();
		int drawY = this.y;
		int drawX = this.x + scrollOffset;
		int clipRight = this.x + width;
		this.firstIndex = 0;
		for (int i = 0; i < count; i++) {
			MenuItem item = (MenuItem) items.get(i);
			int itemW = item.measureWidth(GameView.screenWidth);
			// Items wholly left of x = 0 are skipped but still advance drawX, and firstIndex moves
			// past them. The loop stops at the first item that starts beyond clipRight.
			if (drawX + itemW <= 0) {
				this.firstIndex = i + 1;
				drawX += item.width;
			} else {
				if (drawX <= clipRight) {
					this.lastIndex = i;
					item.setBounds(drawX, drawY, item.measureWidth(GameView.screenWidth), this.height);
					item.paint(g);
					drawX += item.width;
				} else {
					break;
				}
			}
		}
	}

	public final boolean handleKey(int keyCode) {
		if (this.items.isEmpty()) {
			return false;
		} else {
			int oldIndex = this.activeIndex;
			if (keyCode != -2) {
				if (keyCode != -5) {
					return false;
				}

				++this.activeIndex;
				if (this.activeIndex == this.items.size()) {
					this.activeIndex = 0;
				}
			} else {
				// Wraps from the first item to the last: active 0 with 5 items gives 4.
				int current = this.activeIndex <= 0 ? this.items.size() : this.activeIndex;
				this.activeIndex = current - 1;
			}

			((MenuItem) this.items.get(oldIndex)).setFocused(false);
			((MenuItem) this.items.get(this.activeIndex)).setFocused(true);
			this.onSelectionChanged(true);

			return true;
		}
	}

	final int computeScrollDelta(int drag, int velocity, boolean touch) {
		// For touch input, the drag distance from the press point is scaled down by 6. Otherwise
		// it is the change since the anchor that setAnchor stored.
		return touch ? (drag - this.pressedX) / 6 : drag - this.lastPointer;
	}

	final void setAnchor(int deltaVal, int scrollVal) {
		this.lastPointer = deltaVal;
	}

	@Override
	final void onSelectionChanged(boolean scrollToSelected) {
		// Scrolling applies only when the content is wider than the visible width. Otherwise the
		// strip rests at 0.
		if (this.width > 0 && this.totalSize > this.width) {
			if (scrollToSelected) {
				int offset = 0;
				for (int i = 0; i < this.activeIndex; i++) {
					offset += ((MenuItem) items.get(i)).width;
				}
				// With width 200, an active item 60 wide and preceding widths summing to 250, the
				// target is (140 >> 1) - 250 = -180.
				this.scrollTarget = (this.width - ((MenuItem) items.get(this.activeIndex)).width >> 1) - offset;
			}
			// Clamps the target to the range [width - totalSize, 0]. With totalSize 400, -180
			// stays as it is and -250 becomes -200.
			this.scrollTarget = Math.max(Math.min(this.scrollTarget, 0), this.width - this.totalSize);
		} else {
			this.scrollTarget = 0;
		}
	}
}
