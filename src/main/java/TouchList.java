/*
 * Holds a list of MenuItem rows driven by pointer events: handleKey turns press, drag and release
 * (types 20, 22, 21) into focus changes and forwards them to the touched item, or turns them into
 * scrolling of scrollOffset and scrollTarget. updateScroll plays out a short fling after a quick
 * release, or eases the offset halfway toward the target per call. Only items from firstIndex to
 * lastIndex are hit-tested; subclasses report selection changes through onSelectionChanged.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TouchList extends Cell
{
    /**
     * x in the high 16 bits, y in the low 16.
     */
    int packedPosition;
    protected ObjectList items;
    protected int firstIndex;
    protected int lastIndex;
    public int itemSize;
    protected int scrollOffset;
    protected int activeIndex;
    protected int scrollTarget;
    protected int maxScroll;
    protected int lastPointer;
    boolean pointerDown;
    /**
     * Item that accepted the current press; it gets the drag and release events, and null means
     * the gesture is scrolling the list.
     */
    private MenuItem activeItem;
    public boolean scrollable;
    /** Set by some lists; nothing reads it. */
    public boolean wrap;
    private long pressTime;
    private int pressedY;
    int pressedX;
    private int flingFrames;
    private int flingStep;
    private boolean framed;
    protected int contentHeight;
    private boolean highlighted;

    /**
     * Turning on also sets framed and a 2 px padding; turning off clears padding but leaves framed
     * as it was.
     */
    public final void setHighlighted(boolean val)
    {
    	this.highlighted = val;
        if (this.highlighted) {
            this.framed = true;
            this.setPadding(2, 2, 2, 2);
        } else {
            this.setPadding(0, 0, 0, 0);
        }
    }

    public final void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public final void setVisible(boolean update)
    {
        this.framed = update;
    }

    public boolean handleKey(byte eventType, int x, int y)
    {
        // Every event marks the pointer down; only a release or a touch outside clears it.
        pointerDown = true;
        if (items.isEmpty()) {
            setAnchor(x, y);
            return true;
        }

        // A touch outside the list ends the gesture and reports a selection change with false.
        if (!this.contains(x, y)) {
            pointerDown = false;
            onSelectionChanged(false);
        } else if (eventType == 20) {
            // Press — handle child item or initiate scroll
            pressTime = GameCore.getLastTime();
            pressedX = x;
            pressedY = y;
            flingFrames = 0;
            // The current active item gets the press first; if it declines, the first item in the
            // visible range under the point is taken, gaining focus if selectable; a
            // non-selectable hit stops the scan with no active item.
            activeItem = getActiveItem();

            if (activeItem == null || !activeItem.handleKey((byte)20, x, y)) {
                activeItem = null;
                int j = firstIndex;
                while (j <= lastIndex) {
                    MenuItem item = (MenuItem) items.get(j);
                    if (!item.contains(x, y)) { j++; continue; }
                    if (item.selectable) {
                        if (j != activeIndex) {
                            getActiveItem().setFocused(false);
                            item.setFocused(true);
                            activeIndex = j;
                        }
                        activeItem = item;
                        activeItem.handleKey((byte)20, x, y);
                    }
                    break;
                }
            }
        } else if (eventType == 21) {
            // Release — send RELEASE to active item, start fling if scrolling
            pointerDown = false;
            // A tap moves less than 5 px on both axes: press (100,50) with release (103,53) is a
            // tap, but (100,58) is not.
            if (activeItem != null && Math.abs(x - pressedX) < 5 && Math.abs(y - pressedY) < 5) {
                // Simple tap — send RELEASE to item
                activeItem.handleKey((byte)21, x, y);
                // The item's lastAction is copied so callers can read it from the list.
                lastAction = activeItem.lastAction;
            } else if (!scrollable) {
                // Scroll drag ended — start fling animation if recent enough
                int elapsed = (int)(GameCore.getLastTime() - pressTime);
                // A release within 400 ms of the press starts a 6-frame fling: pressing at y 100
                // and releasing at 160 gives a step of 10, moving 60 px in all.
                if (elapsed < 400) {
                    flingFrames = 6;
                    flingStep = computeScrollDelta(x, y, true);
                }
            } else {
                // Scrollable: forward RELEASE to active item outside its bounds
                if (activeItem != null) {
                    // The release point is placed just above-left of the item so it lands outside
                    // its bounds.
                    activeItem.handleKey((byte)21, activeItem.x - 1, activeItem.y - 1);
                }
            }
        } else {
            // Drag — forward to active item, or scroll
            if (activeItem != null && activeItem.handleKey((byte)22, x, y)) {
                // Item handled the drag
            } else if (!scrollable) {
                // Dropping the active item hands the rest of the gesture to scrolling; offset and
                // target move together by the travel since the last event.
                activeItem = null;
                int delta = computeScrollDelta(x, y, false);
                scrollOffset = scrollTarget += delta;
            }
        }
        // Records the pointer y so the next drag measures its travel from here.
        setAnchor(x, y);
        return true;
    }

    public final void setPackedPosition(int x, int y)
    {
        packedPosition = (x << 16) | y;
    }

    protected final void updateScroll()
    {
        // A running fling takes priority and moves both values by its step each call; otherwise,
        // with no pointer down, the offset moves halfway to the target: from 0 toward 25 it goes
        // 13, 19, 22, 24, 25.
        if (flingFrames > 0)
        {
            scrollOffset = scrollTarget += flingStep;
            flingFrames--;
            return;
        }

        if (!pointerDown)
        {
            onSelectionChanged(false);
            int current = scrollOffset;
            int target = scrollTarget;
            scrollOffset = target - (target - current) / 2;
        }
    }

    int computeScrollDelta(int touchMode, int moveX, boolean quick)
    {
        // Callers pass the pointer y as moveX, so the quick form is one sixth of the travel since
        // the press and the other is the travel since the last event.
        return quick ? (moveX - pressedY) / 6 : moveX - lastPointer;
    }

    void setAnchor(int startX, int touchMode)
    {
        lastPointer = touchMode;
    }

    abstract void onSelectionChanged(boolean atEnd);

    public void removeItem(int index)
    {
        if (index < 0 || index >= items.size())
            return;

        items.removeAt(index);

        // An active index at or after the removed one shifts down, floored at 0: active 3 with
        // index 1 removed becomes 2, and active 0 stays 0.
        if (activeIndex >= index)
            activeIndex = Math.max(activeIndex - 1, 0);

        invalidateLayout();
    }

    public final MenuItem getActiveItem()
    {
        return (MenuItem) items.get(activeIndex);
    }

    public final ObjectList getItems()
    {
        return items;
    }

    public final void setActiveIndex(int index)
    {
        // Empty lists and non-selectable targets leave the focus as it was.
        if (items.isEmpty()) return;

        MenuItem item = (MenuItem) items.get(index);
        if (item != null && item.selectable) {
            getActiveItem().setFocused(false);
            item.setFocused(true);
            this.activeIndex = index;
            this.onSelectionChanged(true);
        }
    }

    public final int getActiveIndex()
    {
        // Returns -1 for an empty list, since activeIndex itself stays 0 then.
        return items.isEmpty() ? -1 : activeIndex;
    }

    public void addItem(MenuItem item)
    {
        items.add(item);
        invalidateLayout();
    }

    public final void insertItem(MenuItem item, int index)
    {
        items.insert(item, index);
        invalidateLayout();
    }

    // Re-selects the active index
    public final void refresh(boolean scrollToFirst) {
        setActiveIndex(activeIndex);
    }

    public final void setScrollOffset(int offset)
    {
        scrollOffset = offset;
        // Cancels any fling; scrollTarget is untouched, so easing continues toward it.
        flingFrames = 0;
    }

    public final MenuItem getItem(int index)
    {
        return (index < 0 || index >= this.items.size()) ? null : (MenuItem) this.items.get(index);
    }

    public final void clearItems()
    {
        this.items.clear();
        // Reset so later lookups do not use an index past the new end.
        this.activeIndex = 0;
        invalidateLayout();
    }

    protected final void paintHighlight(Graphics g, boolean highlightEffect)
    {
        // Only framed lists draw. The inset word holds the top inset in its high byte and the left
        // one in its low byte, with the other two read through the XteaCipher helpers. With
        // highlightEffect the area inside the insets is clipped and filled with the background
        // colour; otherwise the clip is reset to the whole screen and the frame drawn only when
        // highlighted.
        if (framed)
        {
            int s = highlightEffect ? XteaCipher.addColors(insets, focusInsets) : insets;
            int top = s >>> 24;
            int sidePadding = s & 0xFF;
            int borderWidth = XteaCipher.extractRed(s);
            int borderHeight = XteaCipher.extractGreen(s);
            int width = this.width - (sidePadding + borderWidth);
            int height = this.height - (top + borderHeight);

            if (highlightEffect)
            {
                g.setColor(this.backgroundColor);
                g.setClip(this.x + sidePadding, this.y + top, width, height);
                g.fillRect(this.x + sidePadding, this.y + top, width, height);
            }
            else
            {
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (highlighted) {
                    drawFrame(this.x + sidePadding, this.y + top, width - 1, height - 1, g);
                }
            }
        }
    }

    protected void drawFrame(int x, int y, int w, int h, Graphics g)
    {
        // Black rounded outline with a white one 1 px inside it.
        g.setColor(0);
        g.drawRoundRect(x, y, w, h, 4, 4);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
    }
}
