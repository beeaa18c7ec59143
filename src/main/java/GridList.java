import javax.microedition.lcdui.Graphics;

// Grid-based scrollable list: row/column navigation, used for item selection grids
public class GridList extends TouchList {
    // Number of grid columns (calculated dynamically from available width)
    private int columns;
    // Number of grid rows
    private int rows;
    // Number of cells that fit the given width (for layout calculations)
    private int visibleCount;

    public GridList(int capacity) {
        this(new ObjectList(capacity));
    }

    public GridList(ObjectList items) {
        this(items, 17);
        setHighlighted(true);
    }

    public GridList(ObjectList items, int alignment) {
        this.items = items;
        this.gap = alignment;
    }

    // Handles grid navigation: two keys move by one cell, two keys move by one row
    public boolean handleKey(int keyCode) {
        MenuItem currentItem = (MenuItem) items.get(activeIndex);
        if (currentItem == null) {
            return false;
        }
        if (currentItem.handleKey(keyCode)) {
            // If the focused item handles the key itself, the list is hidden and no navigation
            // happens.
            visible = false;
            return true;
        }

        int oldIndex = activeIndex;
        switch (keyCode) {
            // Move one cell backward (wraps around)
            case -2:
                activeIndex = (activeIndex <= 0 ? items.size() : activeIndex) - 1;
                break;
            // Move one cell forward (wraps around)
            case -5:
                if (++activeIndex >= items.size()) {
                    activeIndex = 0;
                }
                break;
            // Move back by one row (activeIndex - columns)
            case -1:
                // Moving up from the top row wraps to the same column in the last row, clamped to
                // the last item. With 3 columns and 7 items, index 1 goes to -2, then 7, then 6.
                activeIndex -= columns;
                if (activeIndex < 0) {
                    activeIndex += columns * rows;
                    activeIndex = Math.min(activeIndex, items.size() - 1);
                }
                break;
            // Move forward by one row (activeIndex + columns)
            case -6:
                // Moving down from the last row wraps to the top row. With 3 columns and 3 rows,
                // index 7 goes to 1, and index 4 is clamped to 6.
                if (activeIndex < columns * (rows - 1)) {
                    activeIndex = Math.min(activeIndex + columns, items.size() - 1);
                } else {
                    activeIndex %= columns;
                }
                break;
        }

        if (activeIndex != oldIndex) {
            currentItem.setFocused(false);
            MenuItem newItem = (MenuItem) items.get(activeIndex);
            newItem.setFocused(true);
            onSelectionChanged(true);
            return true;
        }
        return false;
    }

    // Recalculates scroll offset to center the active row
    void onSelectionChanged(boolean paging) {
        if (contentHeight > height) {
            if (paging) {
                int textPad = getInsets();
                // rowOffset: top padding + (item height + row gap) * (activeIndex / columns)
                int rowOffset = (textPad >>> 24) + (((MenuItem) items.first()).height + (packedPosition & 65535)) * (activeIndex / columns);
                scrollTarget = (height >> 1) - rowOffset;
            }
            // Keeps the offset between height - contentHeight and 0. A 100-high view over 300
            // of content allows -200 to 0.
            scrollTarget = Math.max(Math.min(scrollTarget, 0), height - contentHeight);
        } else {
            scrollTarget = XteaCipher.alignY(gap, height, contentHeight);
        }
    }

    // Lays out grid items: calculates columns from the first item's width, then positions in rows
    protected final int layoutItem(int width) {
        if (needsLayout(width)) {
            int cachedPos = getInsets();
            int bWidth = packedPosition >>> 16;
            int bHeight = packedPosition & 65535;
            markLaidOut(width);
            // Horizontal padding
            int pt = (cachedPos & 255) + XteaCipher.extractRed(cachedPos);
            int contentWidth = width - pt;
            int itemW = 0;
            int itemH = 0;
            MenuItem firstItem = (MenuItem) items.first();

            if (firstItem != null) {
                // Measure first item to determine cell size
                itemW = firstItem.measureWidth(contentWidth);
                itemH = firstItem.measureHeight(contentWidth);
                // All cells take the first item's size. With a zero width, columns and rows keep
                // their previous values.
                if (itemW != 0) {
                    // Columns = contentWidth / (cellWidth + padding)
                    columns = (bWidth + contentWidth) / (itemW + bWidth);
                    // Rows = ceil(totalItems / columns)
                    rows = (items.size() - 1) / columns + 1;

                    // Apply uniform cell size to all items
                    for (int i = items.size(); --i >= 0; ) {
                        MenuItem item = (MenuItem) items.get(i);
                        item.setSize(itemW, itemH);
                    }
                }
            }

            // Total height: top padding + rows * (height + row gap) - row gap
            int totalHeight = (cachedPos >>> 24) + XteaCipher.extractGreen(cachedPos) + rows * (itemH + bHeight) - bHeight;
            contentHeight = totalHeight;
            int totalWidth = columns * (itemW + bWidth) - bWidth + pt;
            int cellTop = totalWidth;
            int posLoc = totalHeight;
            // Width goes in the high 16 bits and height in the low 16.
            packedSize = cellTop << 16 | posLoc;
        }
        return packedSize;
    }

    // Renders grid items: skips rows above the viewport, draws remaining cells in grid layout
    public void paint(Graphics g) {
        paintHighlight(g, true);
        updateScroll();
        int pos = getInsets();
        int dxStep = packedPosition >>> 16;
        int dyStep = packedPosition & 65535;
        int startX = pos & 255;
        startX += x;
        int bottom = y + height;
        int count = items.size();
        int cellX = startX;
        int offset = (pos >>> 24) + y + scrollOffset;
        firstIndex = 0;
        // Cells left in the current row
        int currentRow = columns;

        for (int i = 0; i < count; i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (offset + item.height < y) {
                // Row lies above the viewport: skip the rest of it
                firstIndex = i + columns;
                // A row above the viewport is skipped whole. currentRow is set to 1 so the
                // decrement below moves on to the next row.
                i += columns - 1;
                currentRow = 1;
            } else {
                item.setLocation(cellX, offset);
                item.paint(g);
                cellX += item.width + dxStep;
                lastIndex = i;
            }
            if (--currentRow <= 0) {
                currentRow = columns;
                // Advance to next row; stop once past the bottom of the viewport
                if ((offset += item.height + dyStep) >= bottom) {
                    break;
                }
                cellX = startX;
            }
        }

        paintHighlight(g, false);
    }

    // Removes an item at the given index and adjusts activeIndex accordingly
    public final void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeAt(index);
            // Any selection at or after the removed index moves back one, never below 0.
            if (activeIndex >= index) {
                activeIndex = Math.max(activeIndex - 1, 0);
            }
            invalidateLayout();
        }
    }

    // Layout helper: trims empty placeholders, ensures minimum item count, returns true if first item is placeholder
    public final boolean layoutPage(int bottomY, int width, int height, boolean allowTrim) {
        // Width 240 gives (240-8)/54 = 4 cells.
        visibleCount = (width - 8) / 54;
        boolean isEmpty = false;
        if (allowTrim) {
            // Remove trailing placeholder items
            for (int i = getItems().size() - 1; i >= 0; i--) {
                ShopItem item = (ShopItem) getItems().get(i);
                if (!item.isPlaceholder()) {
                    break;
                }
                // Only trailing placeholders are removed. The first real item from the end stops
                // the trim.
                removeItem(i);
            }

            // Pad with empty placeholder items if fewer than visible count
            if (getItems().size() < visibleCount) {
                for (int i = visibleCount - getItems().size() - 1; i >= 0; i--) {
                    addItem(new ShopItem());
                }
            }

            // True when the list holds placeholders only, meaning no real items.
            isEmpty = ((ShopItem) getItems().get(0)).isPlaceholder();
        }

        int colWidth = measureWidth(width);
        // Centres the grid horizontally in the given width.
        setBounds(width - colWidth >> 1, bottomY, colWidth, height);
        refresh(true);
        return isEmpty;
    }
}
