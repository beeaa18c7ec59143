/*
 * Shows MenuItems in a vertical column under an optional centered title, moving focus between
 * enabled items and scrolling to center the focused one. computeHeight gives every item the widest
 * item's width and caches the packed size. paintItems lays items out top to bottom, records the
 * first and last visible indices and paints the focused item last, so the visible-item getters
 * reflect the most recent paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.MenuItem;

public final class PagedList extends Container {

	private MenuItem titleLabel;

	private int labelHeight;

	public PagedList(int capacity) {
		this(null, new ObjectList(capacity));
		rowHeight = 36;
		setScrollable(true);
	}

	public PagedList(ObjectList items) {
		this(null, items);
	}

	public PagedList(String title, ObjectList items) {
		this.items = items;
		backgroundColor = 0xFFFF96;
		// The capacity constructor delegates here and then overwrites this row height with 36.
		rowHeight = 3;
		if (title != null) {
			titleLabel = new MenuItem(title);
			titleLabel.setStyle(Graphics.HCENTER | Graphics.BOTTOM);
			titleLabel.colors = new int[] { 0xFFFFFF, 0xFFFFFF };
			titleLabel.bob.reset();
			setScrollable(true);
		}
	}

	public final MenuItem getFirstVisible() {
		try {
			return (MenuItem) items.get(firstVisible);
		} catch (Exception e) {
			return null;
		}
	}

	public final MenuItem getLastVisible() {
		try {
			return (MenuItem) items.get(lastVisible);
		} catch (Exception e) {
			return null;
		}
	}

	public final ObjectList getVisibleItems() {
		ObjectList ls = new ObjectList();
		for (int i = firstVisible; i <= lastVisible; i++) {
			ls.add(items.get(i));
		}
		return ls;
	}

	public final boolean handleKey(int keyCode) {
		if (items.isEmpty()) {
			return false;
		}
		// The focused item gets the key first; if it consumes it, its selectedValue is copied up
		// and focus stays put.
		MenuItem currentItem = (MenuItem) items.get(focusIndex);
		if (currentItem.handleKey(keyCode)) {
			selectedValue = currentItem.selectedValue;
			return true;
		}

		MenuItem newFocusItem;
		// Limits the search to one full lap so a list of only disabled items cannot loop forever;
		// if the lap ends on a disabled item the key is refused.
		int steps = items.size();
		do {
			if (keyCode == -1) {
				// Key -1 steps backwards with wrap: with 3 items and focus 0, focusIndex becomes 3
				// and then 2.
				if (focusIndex <= 0)
					focusIndex = items.size();
				focusIndex--;
			} else if (keyCode == -6) {
				if (++focusIndex == items.size()) {
					focusIndex = 0;
				}
			} else {
				return false;
			}
		} while (!(newFocusItem = (MenuItem) items.get(focusIndex)).enabled && --steps > 0);
		if (!newFocusItem.enabled) {
			return false;
		}

		currentItem.setSelected(false);
		newFocusItem.setSelected(true);
		clampScroll(true);
		return true;
	}

	final void clampScroll(boolean selected) {
		if (contentHeight > 0 && height > contentHeight) {
			if (selected) {
				int offset = 0;
				int gap = this.itemGap;
				// Sums the heights of the items above the focus plus one gap each (low 16 bits of
				// itemGap), then centers the focus item: contentHeight 100, item height 20 and
				// offset 150 give 40 - 150 = -110.
				for (int i = 0; i < focusIndex; i++)
					offset += ((MenuItem) items.get(i)).height + (gap & 0xFFFF);
				scrollOffset = ((contentHeight - ((MenuItem) items.get(focusIndex)).height) >> 1) - offset;
			}
			// Keeps the offset between contentHeight - height and 0; with height 300, -110 stays
			// and -250 becomes -200.
			scrollOffset = Math.max(Math.min(scrollOffset, 0), contentHeight - height);
		} else { // no scroll!
			scrollOffset = 0;
		}
	}

	protected final int computeHeight(int maxWidth) {
		if (needsLayout(maxWidth)) {
			int padding = getPadding();
			prepareLayout(maxWidth);
			int contentWidth = 0;
			// Padding is packed, with top in the high byte and left in the low byte; ph is reused
			// below as the inner width.
			int ph = (padding & 0xFF);
			int w = padding;
			int pw = DataBuffer.red(padding) + ph;
			ph = maxWidth - pw;
			labelHeight = titleLabel == null ? 0 : titleLabel.measureHeight(ph);
			labelHeight = (labelHeight * 3) / 4;

			int top = w >>> 24;
			height = top + DataBuffer.green(padding) + labelHeight;
			for (int i = items.size(); --i >= 0;) {
				contentWidth = Math.max(contentWidth, ((Component) items.get(i)).getHighPart(ph));
			}
			for (int i = items.size(); --i >= 0;) {
				Component pi = (Component) items.get(i);
				int mh = pi.getLowPart(ph);
				pi.setSize(contentWidth, mh);
				height += mh;
			}
			if (titleLabel != null) {
				titleLabel.setSize(contentWidth, labelHeight);
			}
			height += (itemGap & 0xFFFF) * (items.size() - 1);
			int totalWidth = contentWidth + pw;
			// Width goes in the high 16 bits and height in the low 16, e.g. 108 << 16 | 200.
			cachedSize = totalWidth << 16 | height;
		}
		return cachedSize;
	}

	public final void setSelected(boolean selected) {
		if (items.isEmpty()) {
			return;
		}
		MenuItem it = (MenuItem) items.get(focusIndex);
		if (it != null && it.enabled) {
			it.setSelected(selected);
		} else if (selected) {
			for (int i = 0; i < items.size(); i++) {
				it = (MenuItem) items.get(i);
				if (it.enabled) {
					focusIndex = i;
					it.setSelected(selected);
					break;
				}
			}
		}
		clampScroll(true);
	}

	public final void paintItems(Graphics g) {
		prepare();
		paintFrame(g, true);
		int padding = getPadding();
		int top = padding >>> 24;
		int left = padding & 0xFF;
		top += contentTop;
		int start = top + labelHeight;
		// Items whose bottom is at or above start are skipped and advance firstVisible; the loop
		// stops at the first item starting below viewMax.
		int y = start + bottomPadding;
		int x = left + contentLeft;
		int viewMax = contentTop + contentHeight;
		int size = items.size();
		firstVisible = 0;
		MenuItem selectedItem = null;
		int gap = itemGap;
		int pg = gap & 0xFFFF;
		for (int i = 0; i < size; i++) {
			MenuItem item = (MenuItem) items.get(i);
			if (y + item.height <= start) {
				firstVisible = i + 1;
			} else if (y > viewMax) {
				break;
			} else {
				lastVisible = i;
				item.setPosition(x, y);
				if (i == focusIndex) {
					// the focused item is painted last so it stays on top
					selectedItem = item;
				} else {
					item.paint(g);
				}
			}
			y += item.height + pg;
		}
		if (selectedItem != null) {
			selectedItem.paint(g);
		}
		if (titleLabel != null) {
			titleLabel.setPosition(x, top);
			titleLabel.paint(g);
		}
		paintFrame(g, false);
	}
}
