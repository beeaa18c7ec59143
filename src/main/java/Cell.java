/**
 * Base of every list item and list: a box with packed insets, a cached layout for the width it
 * was last laid out at, focus, and the key and pointer entry points.
 *
 * Insets are packed as top << 24 | right << 16 | bottom << 8 | left. The margins (insets) lie
 * outside the frame a list draws; the padding (focusInsets) lies inside it. Layout results are
 * packed as width << 16 | height.
 */
public abstract class Cell extends Widget {
    public int height;
    public int packedSize;
    public int insets;
    public int focusInsets;
    public boolean focused;
    /** False for rows that cannot take focus, such as plain labels. */
    public boolean selectable = true;
    /** A box that opens at its full height at once instead of growing. */
    public boolean expanded;
    public int lastAction;
    public int color;
    public int borderColor;
    private int layoutWidth = -1;

    /** True when the cached layout was made for another available width. */
    public boolean needsLayout(int availableWidth) {
        return availableWidth != this.layoutWidth;
    }

    public final void markLaidOut(int availableWidth) {
        this.layoutWidth = availableWidth;
    }

    public final void invalidateLayout() {
        this.layoutWidth = -1;
    }

    /**
     * Lays the cell out for the available width and returns its packed size. The base takes the
     * whole width and keeps its height.
     */
    protected int layoutItem(int availableWidth) {
        if (this.needsLayout(availableWidth)) {
            this.markLaidOut(availableWidth);
            this.packedSize = availableWidth << 16 | this.height;
        }
        return this.packedSize;
    }

    public int measureWidth(int availableWidth) {
        return this.layoutItem(availableWidth) >>> 16;
    }

    public int measureHeight(int availableWidth) {
        return this.layoutItem(availableWidth) & 65535;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.setLocation(x, y);
        this.setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setMargins(int top, int right, int bottom, int left) {
        this.insets = XteaCipher.packArgb(top, right, bottom, left);
        this.invalidateLayout();
    }

    public final void setPadding(int top, int right, int bottom, int left) {
        this.focusInsets = XteaCipher.packArgb(top, right, bottom, left);
        this.invalidateLayout();
    }

    /** Margins plus padding: the distance from each edge of the box to its content. */
    public final int getInsets() {
        return XteaCipher.addColors(this.insets, this.focusInsets);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean contains(int x, int y) {
        return x >= this.x && y >= this.y && x < this.x + this.width && y < this.y + this.height;
    }

    /** A key press; true when the cell used it. */
    public boolean handleKey(int key) {
        return false;
    }

    /** A pointer event (20 press, 21 release, 22 drag); true when the cell used it. */
    public boolean handleKey(byte type, int x, int y) {
        return false;
    }
}
