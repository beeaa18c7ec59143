import javax.microedition.lcdui.Graphics;

public final class ListPanel extends TouchList {
    // title item displayed at the top of this container.
    private MenuItem scrollBar;
    private int scrollSpace;

    public ListPanel(int capacity) {
        this(null, new ObjectList(capacity));
        // Set after delegating, so 36 replaces the 3 chosen by the main constructor.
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
        if (listName != null) {
            (scrollBar = new MenuItem(listName)).setFlags(33);
            scrollBar.colors = new int[] {
                    0xffffff, 0xffffff
            };
            scrollBar.labelText.reset();
            this.setHighlighted(true);
        }
    }

    // ***************************************************************************************************************************
    // KEY EVENT
    // ***************************************************************************************************************************

    public final boolean handleKey(int keyCode) {
        if (items.isEmpty()) {
            return false;
        }
        // The focused item sees the key first; if it consumes it, the list takes the item's
        // visibility.
        MenuItem item = (MenuItem) items.get(selectedIndex);
        if (item.activate(keyCode)) {
            visible = item.visible;
            return true;
        }
        MenuItem selected;
        // -1 moves up and -6 moves down, both wrapping and skipping items that are not selectable;
        // any other key returns false before focus changes.
        do {
            if (keyCode == -1) {
                // E.g. index 0 of 5 items wraps to 4.
                selectedIndex = (selectedIndex > 0 ? selectedIndex : items.size()) - 1;
            } else if (keyCode == -6) {
                if (++selectedIndex == items.size()) {
                    selectedIndex = 0;
                }
            } else {
                return false;
            }
        } while (!(selected = (MenuItem) items.get(selectedIndex)).selectable);
        item.setFocused(false);
        selected.setFocused(true);
        onSelectionChanged(true);
        return true;
    }

    final void onSelectionChanged(boolean save) {
        // Scrolling applies only when a positive view is smaller than the content; otherwise the
        // offset stays at 0.
        if (viewHeight > 0 && contentHeight > viewHeight) {
            if (save) {
                int offset = 0;
                final int abtPos = packedPosition;
                // Sums the heights plus gaps of items above the selection. E.g. view 100, item 20,
                // sum 200 gives (80 >> 1) - 200 = -160, then clamped into [viewHeight -
                // contentHeight, 0].
                for (int i = 0, gap = abtPos & 0xffff; i < selectedIndex; i++) {
                    offset += ((MenuItem) items.get(i)).itemHeight + gap;
                }
                // center the selected item
                this.scrollOffset = (viewHeight - ((MenuItem) items.get(selectedIndex)).itemHeight >> 1) - offset;
            }
            // clamp to the scrollable range
            this.scrollOffset = Math.max(Math.min(scrollOffset, 0), viewHeight - contentHeight);
        } else {
            this.scrollOffset = 0;
        }
    }

    // ***************************************************************************************************************************
    // OVERRIDE METHODS.
    // ***************************************************************************************************************************
    protected final int measure(int width) {
        // Recomputes only when needsMeasure allows; otherwise the cached packedSize is returned.
        if (needsMeasure(width)) {
            final int descPos, hrzPos;
            descPos = this.computePosition();
            applyWidth(width);
            // content position.
            width -= (hrzPos = XteaCipher.extractRed(descPos) + (descPos & 0xff));
            scrollSpace = scrollBar == null ? 0 : scrollBar.getHeight(width);
            // The title strip takes three quarters of its height, truncated; e.g. 21 becomes 15.
            scrollSpace = scrollSpace * 3 / 4;
            contentHeight = (descPos >>> 24) + XteaCipher.extractGreen(descPos) + scrollSpace;
            int maxWidth = 0, i = items.size();
            // The first pass finds the widest item so every cell is laid out at that common width.
            while (--i >= 0) {
                maxWidth = Math.max(maxWidth, ((Cell) items.get(i)).getMaxWidth(width));
            }
            i = items.size();
            while (--i >= 0) {
                Cell item;
                int height = (item = (Cell) items.get(i)).getHeight(width);
                item.layoutCell(maxWidth, height);
                contentHeight += height;
            }
            if (scrollBar != null) {
                scrollBar.layoutCell(maxWidth, scrollSpace);
            }
            // gaps between items.
            this.contentHeight += (packedPosition & 0xffff) * (items.size() - 1);
            maxWidth += hrzPos;
            // Width goes in the high 16 bits and height in the low 16, so height must stay below
            // 65536.
            packedSize = (maxWidth << 16) | contentHeight;
        }
        return packedSize;
    }

    public final void setSelected(boolean selected) {
        if (items.isEmpty()) {
            return;
        }
        MenuItem item;
        // If the stored index is not selectable, selecting moves focus to the first selectable
        // item; deselecting leaves it unchanged.
        if ((item = ((MenuItem) items.get(selectedIndex))) == null || !item.selectable) {
            if (selected) {
                for (int i = 0; i < items.size(); i++) {
                    MenuItem candidate;
                    if ((candidate = (MenuItem) items.get(i)).selectable) {
                        selectedIndex = i;
                        candidate.setFocused(selected);
                        break;
                    }
                }
            }
        } else {
            item.setFocused(selected);
        }
        this.onSelectionChanged(true);
    }

    public final void paint(Graphics g) {
        super.updateScroll();
        paintHighlight(g, true);
        final int descPos;
        final int gap = descPos = computePosition();
        final int x = gap & 0xff;
        final int y1 = (descPos >>> 24) + this.y;
        int y = y1 + scrollSpace;
        int x1 = x + this.x;
        int y2 = this.y + viewHeight;
        MenuItem vWidget, active = null;

        // Items ending above the top are skipped and counted into firstIndex; the loop stops at
        // the first item starting below the bottom.
        firstIndex = 0;
        for (int i = 0, count = items.size(), yt = y + padding, gap2 = packedPosition & 0xffff; i < count; i++) {
            vWidget = (MenuItem) items.get(i);
            if (yt + vWidget.itemHeight <= y) {
                firstIndex = i + 1;
            } else {
                if (yt > y2) {
                    break;
                }
                lastIndex = i;
                vWidget.setLocation(x1, yt);
                if (i != selectedIndex) {
                    vWidget.paint(g);
                } else {
                    active = vWidget;
                }
            }
            yt += (vWidget.itemHeight + gap2);
        }

        // guarantee the active component will be rendered at last.
        if (active != null) {
            active.paint(g);
        }
        // Painted after the items so the title covers anything scrolled beneath it.
        if (scrollBar != null) {
            scrollBar.setLocation(x1, y1);
            scrollBar.paint(g);
        }
        paintHighlight(g, false);
    }
}
