/*
 * Shows a labelled value box with the chosen string and, when expanded, a list of up to five rows
 * that opens below or above the field. Key commands -8 and -19 toggle the list, and -1 and -6 step
 * the selection with wraparound. Pointer actions pick a row, drag-scroll the list, or open and
 * close it. clampScroll and dragging keep scrollTop (the first visible row) and scrollOffset (its
 * pixel offset) in step, and paint reads both along with dropY, which is set when the list opens.
 * changed is set when keys move the selection or a release commits a row, and it is never cleared
 * here.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drop-down selector. boxX is set in paint and boxWidth in layoutItem, and the pointer hit tests
 * read both.
 */
public final class DropDownList extends MenuItem {

    private boolean expanded = false;
    /**
     * Index into items of the shown value, read directly by paint and getSelected; the key handler
     * wraps it so it stays within 0..size-1.
     */
    public int selectedIndex2;
    private ObjectList items = new ObjectList();
    private int dropY;
    /**
     * Number of rows drawn when expanded; addItem caps it at 5, so the open list is at most five
     * line heights tall.
     */
    private int visibleRows = 0;
    private int scrollTop;
    private int maxWidth;
    public boolean compact;
    private boolean changed = false;
    private boolean dragging;
    private int dragStartY;
    /**
     * Set by a press (action 20) on the closed field; the following release (21) toggles the list
     * only if it is set, so a release without a matching press does nothing.
     */
    private boolean armed = false;
    private int scrollOffset;
    private int boxX;
    private int boxWidth;

    /**
     * Each element goes through addItem in order, so visibleRows and maxWidth grow exactly as for
     * single additions.
     */
    public DropDownList(String[] elems, String label) {
        this(label);
        
        for (int i = 0; i < elems.length; i++) {
            addItem(elems[i]);
        }
    }

    public final boolean isChanged() {
        return changed;
    }

    public DropDownList(String label) {
        // A null label becomes empty, so width sums such as label + text and drawing see an empty
        // label rather than null.
        this.label = label == null ? "" : label;
    }

    public final void addItem(String text) {
        items.add(text);

        visibleRows = Math.min(items.size(), 5);
        // Tracks the widest label-plus-item text plus 10 px. layoutItem derives both the item
        // width and the box width from it.
        maxWidth = Math.max(maxWidth, theme.getStringWidth(label + text) + 10);
    }

    /**
     * Returns true only when a navigation key moves the selection while expanded; a toggle key
     * alone returns false, which leaves the caller free to handle it too.
     */
    public final boolean handleKey(int cmd) {        
        // Expand or contract
        if (cmd == -8
                || cmd == -19) {
            expanded = !expanded;
            updateDropdownPosition();
        }

        if (!expanded) {
            return false;
        }

        // Navigate
        if (cmd == -1) {
            selectedIndex2--;

            // Stepping up from the first item wraps to the last; with 7 items, index 0 becomes 6.
            if (selectedIndex2 == -1) {
                selectedIndex2 = items.size() - 1;
            }

            clampScroll();

            changed = true;

            return true;

        } else if (cmd == -6) {
            selectedIndex2++;

            // Stepping down past the last item wraps to 0.
            if (selectedIndex2 == items.size()) {
                selectedIndex2 = 0;
            }

            clampScroll();

            changed = true;

            return true;
        } 

        return false;
    }

    /**
     * Keeps the selection two rows below the top of the window where it can. With 8 items and 5
     * visible, selection 6 gives 4, which exceeds 8-5=3, so scrollTop becomes 3; selection 1 gives
     * -1, which is raised to 0. scrollOffset is then reset to match, dropping any drag remainder.
     */
    private void clampScroll() {
        scrollTop = selectedIndex2 - 2;
        if (scrollTop < 0) {
            scrollTop = 0;
        } else if (scrollTop > items.size() - visibleRows) {
            scrollTop = items.size() - visibleRows;
        }
        scrollOffset = scrollTop * theme.getLineHeight();
    }

    @Override
    public final void setFocused(boolean focus) {
        super.setFocused(focus);

        // Collapse the drop-down when focus is lost
        if (!focus) {
            expanded = false;
        }
    }

    private void updateDropdownPosition() {
        if (expanded) {
            clampScroll();
            // If the open list would reach past the screen height minus the bar height, it opens
            // above the field, with its top visibleRows line heights above y.
            if (y + height + visibleRows*theme.getLineHeight() > GameView.screenHeight - GameView.barHeight) {
                dropY = y - theme.getLineHeight()*visibleRows;
            } else {
                // Open below the field
                dropY = y + height + 2;
            }
        }
    }

    /**
     * While expanded, every event returns true, so the open list captures all pointer input until
     * it closes; when closed, this always returns false and the caller still sees the event.
     */
    public final boolean handleKey(byte action, int x, int y) {
        if (expanded) {
            if (x > boxX && x < boxX + boxWidth
                    && y > dropY && y < dropY + visibleRows * theme.getLineHeight()) {
                if (action == 20) {
                    // Init scroll drag position
                    dragStartY = y;
                    dragging = false;
                    // The tapped row is the top visible row plus the whole line heights below
                    // dropY; with 20 px lines, a tap 45 px below dropY and scrollTop 2 selects
                    // index 4.
                    selectedIndex2 = scrollTop + ((y - dropY) / theme.getLineHeight());
                    return true;
                    
                } else if (action == 22) {
                    // Scroll list
                    scrollOffset += dragStartY - y;
                    
                    // Dragging upward raises scrollOffset, which is bounded to 0..(size -
                    // visibleRows) line heights. scrollTop is derived from it by integer division,
                    // so rows move in whole steps while the offset keeps the pixel remainder.
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        
                    } else if (scrollOffset > (items.size() - visibleRows) * theme.getLineHeight()) {
                        scrollOffset = (items.size() - visibleRows) * theme.getLineHeight();
                    }

                    scrollTop = scrollOffset / theme.getLineHeight();

                    // Moving the reference to the current y makes each move event add only its own
                    // delta.
                    dragStartY = y;
                    
                    dragging = true;
                    return true;

                } else if (!dragging) {
                    // Make a selection and lose focus
                    changed = true;
                    // Any other action that is not part of a drag commits the tapped row, marks
                    // the change and closes the list; an action after dragging leaves the list
                    // open.
                    expanded = false;
                    return true;
                }
            // Pressed outside the drop-down
            } else if (action == 20) {
                // A press outside the open list closes it and leaves the selection unchanged.
                expanded = false;
                armed = false;
                return true;
            }
            
            return true;
        }

        if (contains(x, y)) {
            if (action == 20) {
                armed = true;

                if (!expanded) {
                    return false;
                }

                expanded = false;

            } else if (action == 21) {
                if (armed) {
                    // A press then release on the field toggles the list; on opening, the position
                    // and scrollTop are recomputed and scrollOffset is aligned to scrollTop.
                    expanded = !expanded;

                    if (expanded) {
                        updateDropdownPosition();
                    
                        scrollOffset = this.scrollTop * theme.getLineHeight();
                    }
                }

                armed = false;

                return false;
            }

            armed = false;
        }

        return false;
    }

    /**
     * While expanded, every point counts as inside. Otherwise only the value box counts, from boxX
     * across boxWidth within the item height, which excludes the label.
     */
    public final boolean contains(int px, int py) {
        if ((expanded)
                || (px > boxX && px < boxX + boxWidth
                && py > y && py < y + (height))) {
            return true;
        }

        return false;
    }

    public final void paint(Graphics g) {
        int x = this.x,
                y = this.y + 2,
                h = height - 4;

        // Outer box
        g.setColor(focused ? 0xFFFF00 : 0xFD2101);
        
        int labelWidth = theme.getStringWidth(label);
        
        boxX = x + labelWidth + 10;
        // In compact mode on screens wider than 240 px, the box starts at a fixed column (a
        // quarter of the screen width plus 2 from x) that does not depend on the label width.
        boxX = compact && GameView.screenWidth > 240 ? (GameView.screenWidth >> 2) + 2 + x : boxX; 

        g.fillRoundRect(boxX - 2, y - 2, boxWidth + 4, h + 4, 6, 6);

        // Inner box
        g.setColor(focused ? 0xFFFFFF : 0xFFFF96);
        
        g.fillRoundRect(boxX, y, boxWidth, h, 6, 6);

        // Border
        g.setColor(0x000000);
        g.drawRoundRect(boxX, y, boxWidth - 1, h - 1, 3, 3);

        // Field label
        g.setColor(0xFFFFFF);
        theme.drawString(label, x + 2, y + (h >> 1), 6, g);

        // Selected value
        g.setColor(0x000000);
        theme.drawString((String) items.get(selectedIndex2), boxX + 6, y + (h >> 1), 6, g);

        // Drop down arrow
        g.setColor(0x000000);
        // A small downward triangle, 6 px wide and 3 px high, near the right edge of the box.
        g.fillTriangle(boxX + boxWidth - 10, y + (h >> 1),
                boxX + boxWidth - 4, y + (h >> 1),
                boxX + boxWidth - 7, y + (h >> 1) + 3);

        if (expanded) {
            // Drop down outer box
            g.setColor(0xFFFFFF);
            g.fillRoundRect(boxX, dropY, boxWidth, visibleRows * theme.getLineHeight(), 6, 6);

            // Drop down border
            g.setColor(0x000000);
            g.drawRoundRect(boxX, dropY, boxWidth, visibleRows * theme.getLineHeight(), 6, 6);

            // Items
            for (int i = 0; i < visibleRows; i++) {
                // Item separator
                if (i < visibleRows - 1) {
                    g.setColor(0xCCCCCC);
                    g.drawLine(boxX+4, dropY + ((i + 1) * theme.getLineHeight()),
                            boxX + boxWidth - 8, dropY + ((i + 1) * theme.getLineHeight()));
                }
                
                // Selected item highlight
                g.setColor((i + scrollTop) == selectedIndex2 ? 0x000000 : 0x777777);
                
                // Rows are drawn starting from scrollTop and centred in the box, using anchor 17,
                // which is HCENTER|TOP.
                theme.drawString((String) items.get(i + scrollTop), boxX + (boxWidth >> 1), dropY + (i * theme.getLineHeight()), 17, g);
            }

            // Scroll bar (when items overflow)
            if (visibleRows < items.size()) {
                g.setColor(0x777777);
                // Each item gets an equal share of the list height; 5 rows of 20 px over 10 items
                // gives a 10 px segment, offset by the selected index.
                int barHeight = (visibleRows * theme.getLineHeight()) / items.size();
                int barTop = dropY + (barHeight * selectedIndex2);
                g.drawLine(boxX + boxWidth - 3, barTop + 1,
                        boxX + boxWidth - 3, barTop + barHeight - 1);
            }
        }
    }

    public final String getSelected() {
        return (String) items.get(selectedIndex2);
    }

    /**
     * Packs the width into the upper 16 bits and the height (line height plus 12) into the lower.
     * With a label 40 px wide and a widest label+item of 120 px, maxWidth is 130, the packed width
     * is 140 and boxWidth is 130-40+10=100.
     */
    protected final int layoutItem(int ww) {
        if (needsLayout(ww)) {
            packedSize = (maxWidth + 10)
                    << 16
                    | (theme.getLineHeight()+12);
	        // Width of the value box
            boxWidth = maxWidth
                    - theme.getStringWidth(label)
                    + 10;
            markLaidOut(ww);
        }
        return packedSize;
    }
}
