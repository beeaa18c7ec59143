/*
 * Keeps a row of menu items laid out one after another along x, with the item at selectedIndex
 * focused. totalHeight sums their extents and is compared with extent to decide whether scrolling
 * is needed. Key presses and removals move focus and then call updateScroll, which centers the
 * selected item and clamps the offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectableList extends MessageList {
    public final int getCount() {
        return this.items.size();
    }

    public final void removeItemAt(int i) {
        // Removing at or before the selection shifts it back, so the same item stays selected;
        // removing the selected item itself selects its predecessor. With selected 2, removing
        // index 0 leaves selected 1, and selection 0 stays 0.
        if (i <= this.selectedIndex) {
            this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
        }
        com.zalvano.core.MenuItem menuitem;
        this.totalHeight -= (menuitem = this.getItem(i)).extent;
        this.items.removeAt(i);
        if (this.items.size() > 0) {
            this.getItem(this.selectedIndex).setFocused(true);
        }
        this.updateScroll(true);
    }

    public final void addItem(com.zalvano.core.MenuItem menuitem) {
        this.items.add(menuitem);
        this.totalHeight += menuitem.getSize(com.zalvano.core.GameSettings.unitScale);
        // Only the first item added takes focus and adds the extra from selectedPacked() to
        // totalHeight.
        if (this.items.size() == 1) {
            this.getItem(0).setFocused(true);
            int packed = this.selectedPacked();
            int total = this.totalHeight;
            this.totalHeight = total + ((packed & 255) + ByteStream.upperByte(packed));
        }
    }

    public SelectableList() {
        super(0);
    }

    public final void drawItem(Graphics g) {
        if (items.isEmpty()) {
            return;
        }
        this.clampScroll();
        int count = items.size();
        int top = y;
        int left = x + startOffset;
        int right = x + extent;
        firstIndex = 0;
        // Items whose far edge is at or before 0 are skipped, and firstIndex moves past them.
        // Drawing stops at the first item that starts beyond the right edge, which leaves
        // paintedIndex on the last item drawn.
        for (int index = 0; index < count; index++) {
            com.zalvano.core.MenuItem item = (com.zalvano.core.MenuItem) items.get(index);
            if (left + item.getSize(com.zalvano.core.GameSettings.unitScale) <= 0) {
                firstIndex = index + 1;
            } else if (left > right) {
                return;
            } else {
                paintedIndex = index;
                item.setBounds(left, top, item.getSize(com.zalvano.core.GameSettings.unitScale), height);
                item.drawItem(g);
            }
            left += item.extent;
        }
    }

    public final boolean handleKey(int i) {
        if (items.isEmpty()) {
            return false;
        }
        int previous = selectedIndex;
        boolean recenter = true;
        com.zalvano.core.MenuItem item;
        if (i == -2) {
            int index;
            // Both keys wrap: with 3 items, -2 from index 0 selects 2, and -5 from index 2 selects
            // 0.
            if ((index = selectedIndex) <= 0) {
                index = items.size();
            }
            selectedIndex = index - 1;
        } else if (i == -5) {
            if (++selectedIndex == items.size()) {
                selectedIndex = 0;
            }
        } else {
            return false;
        }
        (item = (com.zalvano.core.MenuItem) items.get(previous)).setFocused(false);
        (item = (com.zalvano.core.MenuItem) items.get(selectedIndex)).setFocused(true);
        this.updateScroll(recenter);
        return true;
    }

    final int convertCoordinate(int j, int k, boolean flag) {
        if (flag) {
            // k is ignored; the horizontal case divides the distance from anchorX by 6.
            return (j - anchorX) / 6;
        } else {
            return j - anchorY;
        }
    }

    final void setAnchor(int j, int k) {
        anchorY = j;
    }

    final void updateScroll(boolean flag) {
        if (extent > 0 && totalHeight > extent) {
            if (flag) {
                // Sums the extents before the selection, then offsets so that the selected item
                // sits centered. With extent 100 and five items 40 wide, index 3 gives 30 - 120 =
                // -90, and index 4 gives -130, which the clamp turns into -100.
                int j = 0;
                for (int k = 0; k < selectedIndex; k++) {
                    j += ((com.zalvano.core.MenuItem) items.get(k)).extent;
                }

                scrollOffset = (extent - ((com.zalvano.core.MenuItem) items.get(selectedIndex)).extent >> 1) - j;
            }
            // The clamp keeps the offset between extent - totalHeight, where the last item ends
            // flush, and 0; content that fits always gets offset 0.
            scrollOffset = Math.max(Math.min(scrollOffset, 0), extent - totalHeight);
            return;
        } else {
            scrollOffset = 0;
            return;
        }
    }
}
