/*
 * Lays out items in one column, moves the selection with keys, and scrolls so the selected item is
 * centred. layoutItem measures every item to a common width and caches the total size in
 * packedSize. paint places items from the current scrollOffset and skips those outside the view.
 * handleKey and setFocused change activeIndex and then call onSelectionChanged, which sets
 * scrollTarget; paint calls updateScroll before drawing. An optional title item reserves three
 * quarters of its measured height at the top and is painted over the items.
 */
import javax.microedition.lcdui.Graphics;

public final class ListPanel extends TouchList {
    // title item displayed at the top of this container.
    private MenuItem scrollBar;
    private int scrollSpace;

    public ListPanel(int capacity) {
        this(null, new ObjectList(capacity));
        // Assigned after the delegated constructor has set gap to 3, so lists built from a
        // capacity use 36.
        this.gap = 36;
        this.setHighlighted(true);
    }

    public ListPanel(ObjectList items) {
        this(null, items);
    }

    /**
     * 
     * @param listName
     *            the title of this scroll list.
     * @param items
     *            the content.
     */
    public ListPanel(String listName, ObjectList items) {
        this.items = items;
        this.backgroundColor = 0xffff96;
        this.gap = 3;
        // With a name, a title item with flags 33 and two white colours is created; without one,
        // scrollBar stays null and layout reserves no title space.
        if (listName != null) {
            (scrollBar = new MenuItem(listName)).setFlags(33);
            scrollBar.colors = new int[] {
                    0xffffff, 0xffffff
            };
            scrollBar.labelText.resetScroll();
            this.setHighlighted(true);
        }
    }

    // ***************************************************************************************************************************
    // KEY EVENT
    // ***************************************************************************************************************************

    public final boolean handleKey(int keyCode) {
        // An empty list neither consumes keys nor changes focus.
        if (items.isEmpty()) {
            return false;
        }
        MenuItem item = (MenuItem) items.get(activeIndex);
        // The active item gets the key first; if it consumes the key, its visibility is mirrored
        // here and the selection does not move.
        if (item.handleKey(keyCode)) {
            visible = item.visible;
            return true;
        }
        MenuItem selected;
        int steps = items.size();
        // Key -1 steps back and -6 steps forward, both wrapping: with 3 items, -1 at index 0 gives
        // 2, and -6 at index 2 gives 0. Unselectable items are skipped, trying at most size()
        // positions.
        do {
            if (keyCode == -1) {
                activeIndex = (activeIndex > 0 ? activeIndex : items.size()) - 1;
            } else if (keyCode == -6) {
                if (++activeIndex == items.size()) {
                    activeIndex = 0;
                }
            } else {
                return false;
            }
        } while (!(selected = (MenuItem) items.get(activeIndex)).selectable && --steps > 0);
        // Reached only when the loop used up its steps without finding a selectable item.
        if (!selected.selectable) {
            return false;
        }
        // Focus moves from the old item to the new one before the scroll target is recomputed.
        item.setFocused(false);
        selected.setFocused(true);
        onSelectionChanged(true);
        return true;
    }

    final void onSelectionChanged(boolean save) {
        // Scrolling applies only when the view has a height and the content is taller; otherwise
        // the target resets to 0.
        if (height > 0 && contentHeight > height) {
            if (save) {
                int offset = 0;
                final int abtPos = packedPosition;
                // Sums the heights plus gaps of items above the selection. E.g. view 100, item 20,
                // sum 200 gives (80 >> 1) - 200 = -160, then clamped into [height -
                // contentHeight, 0].
                for (int i = 0, gap = abtPos & 0xffff; i < activeIndex; i++) {
                    offset += ((MenuItem) items.get(i)).height + gap;
                }
                // center the selected item
                this.scrollTarget = (height - ((MenuItem) items.get(activeIndex)).height >> 1) - offset;
            }
            // clamp to the scrollable range
            this.scrollTarget = Math.max(Math.min(scrollTarget, 0), height - contentHeight);
        } else {
            this.scrollTarget = 0;
        }
    }

    // ***************************************************************************************************************************
    // OVERRIDE METHODS.
    // ***************************************************************************************************************************
    protected final int layoutItem(int width) {
        // Layout runs only when needsLayout reports a change for this width; otherwise the cached
        // packedSize is returned.
        if (needsLayout(width)) {
            final int descPos, hrzPos;
            // getInsets packs several values: the top byte is the top inset, and the low byte is
            // part of the horizontal inset.
            descPos = this.getInsets();
            markLaidOut(width);
            // content position.
            width -= (hrzPos = XteaCipher.extractRed(descPos) + (descPos & 0xff));
            scrollSpace = scrollBar == null ? 0 : scrollBar.measureHeight(width);
            // Only three quarters of the title height is reserved, e.g. a title measured at 40
            // reserves 30.
            scrollSpace = scrollSpace * 3 / 4;
            contentHeight = (descPos >>> 24) + XteaCipher.extractGreen(descPos) + scrollSpace;
            // The first pass finds the widest item, so the second pass can give every item that
            // same width.
            int maxWidth = 0, i = items.size();
            while (--i >= 0) {
                maxWidth = Math.max(maxWidth, ((Cell) items.get(i)).measureWidth(width));
            }
            i = items.size();
            while (--i >= 0) {
                Cell item;
                int height = (item = (Cell) items.get(i)).measureHeight(width);
                item.setSize(maxWidth, height);
                contentHeight += height;
            }
            if (scrollBar != null) {
                scrollBar.setSize(maxWidth, scrollSpace);
            }
            // gaps between items.
            this.contentHeight += (packedPosition & 0xffff) * (items.size() - 1);
            maxWidth += hrzPos;
            // Width goes in the high 16 bits and height in the low 16, e.g. width 110 and height
            // 300 give (110 << 16) | 300.
            packedSize = (maxWidth << 16) | contentHeight;
        }
        return packedSize;
    }

    public final void setFocused(boolean selected) {
        if (items.isEmpty()) {
            return;
        }
        MenuItem item;
        // If the active item is missing or unselectable, gaining focus moves activeIndex to the
        // first selectable item; losing focus leaves the items untouched.
        if ((item = ((MenuItem) items.get(activeIndex))) == null || !item.selectable) {
            if (selected) {
                for (int i = 0; i < items.size(); i++) {
                    MenuItem candidate;
                    if ((candidate = (MenuItem) items.get(i)).selectable) {
                        activeIndex = i;
                        candidate.setFocused(selected);
                        break;
                    }
                }
            }
        } else {
            item.setFocused(selected);
        }
        // The scroll target is recomputed whether focus is gained or lost.
        this.onSelectionChanged(true);
    }

    public final void paint(Graphics g) {
        // Scroll state is updated before any item is placed, so positions use the current
        // scrollOffset.
        super.updateScroll();
        paintHighlight(g, true);
        final int descPos;
        final int gap = descPos = getInsets();
        final int x = gap & 0xff;
        final int y1 = (descPos >>> 24) + this.y;
        // Items start below the top inset plus the space reserved for the title.
        int y = y1 + scrollSpace;
        int x1 = x + this.x;
        int y2 = this.y + height;
        MenuItem vWidget, active = null;

        firstIndex = 0;
        // yt walks down the column from the scrolled start, advancing by each item's height plus
        // the gap.
        for (int i = 0, count = items.size(), yt = y + scrollOffset, gap2 = packedPosition & 0xffff; i < count; i++) {
            vWidget = (MenuItem) items.get(i);
            // Items that end at or above the content top are skipped, and firstIndex ends one past
            // the last of them.
            if (yt + vWidget.height <= y) {
                firstIndex = i + 1;
            } else {
                // The first item that starts below the view bottom ends the loop; lastIndex keeps
                // the last item placed.
                if (yt > y2) {
                    break;
                }
                lastIndex = i;
                vWidget.setLocation(x1, yt);
                // The active item is positioned here, but its painting is deferred.
                if (i != activeIndex) {
                    vWidget.paint(g);
                } else {
                    active = vWidget;
                }
            }
            yt += (vWidget.height + gap2);
        }

        // guarantee the active component will be rendered at last.
        if (active != null) {
            active.paint(g);
        }
        // The title is drawn after the items at the top inset, so it covers any item scrolled
        // under it.
        if (scrollBar != null) {
            scrollBar.setLocation(x1, y1);
            scrollBar.paint(g);
        }
        paintHighlight(g, false);
    }
}
