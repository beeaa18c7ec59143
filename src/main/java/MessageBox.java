import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text panel. computeSize wraps text into lines, and paint draws only the lines that
 * fall inside the insets.
 */
public final class MessageBox extends Container {
    
    private int anchor = Graphics.HCENTER|Graphics.TOP;
    private boolean centered;
    private String text;
    private boolean hasTitle;

    public final String getText() {
        return this.text;
    }

    /**
     * centered is always true from here, so the wrap width also becomes the content width.
     */
    public MessageBox(String msg, int align) {
        this();
        this.color = 0x960000;
        this.text = msg;
        this.style = align;
        this.setMargin(0, 3, 0, 3);
        this.setPadding(6, 4, 6, 4);
        this.centered = true;
        this.setWrapped(true);
    }

    public MessageBox(String msg) {
        this(msg, Graphics.HCENTER|Graphics.VCENTER);
        int boffset = Resources.bottom.getWidth();
        // The top padding leaves room for the title and rule that paintFrame draws.
        this.setPadding(boffset + (font.height()*3 >> 1), boffset, boffset, boffset);
        this.hasTitle = true;
    }

    public MessageBox() {
        super();
        lines = new ObjectList(5);
        setScrollable(true);
    }

    /**
     * flag is ignored; the anchor always becomes TOP|LEFT.
     */
    public final void useBottomAnchor(int flag) { 
        anchor = Graphics.TOP|Graphics.LEFT; 
    }

    public final void setText(String text) {
        this.text = text;
        // computeSize only appends to lines, so they must be cleared here before the text is
        // rewrapped.
        lines.clear();
        invalidate();
    }
    
    public final void paint(Graphics g){
        clip(g, true);
        prepareLayout();
        int insets = margins();
        // The top inset is read from the high byte of insets and the left inset from the low byte.
        int sx = left + (insets & 0xFF) + Insets.alignX(anchor, width - (insets & 0xFF) - Insets.right(insets), 0);
        int sy = top + (insets >>> 24);
        int limitY = top + height - Insets.bottom(insets);
        int lh = font.height();
        int y = sy + scrollBase;
        g.setColor(color);
        for (int i = 0, l = lines.size(); i < l; i++) {
            // Skips lines wholly above the content top and stops at the first line that starts
            // past limitY.
            if (y + lh > sy) {
                if (y < limitY) {
                    font.drawString((String) lines.get(i), sx, y, anchor, g);
                } else break;
            }
            y += lh;
        }
        clip(g, false);
    }

    protected final void paintFrame(int x, int y, int w, int h, Graphics g){
        super.paintFrame(x, y, w, h, g);
        if (hasTitle) {
            g.setColor(0xFFFF00);
            font.drawString("Thông báo", x + (w >> 1), y + 4, 17, g);
            int ban = y + 4 + (font.height() * 5 >> 2);
            g.drawLine(x + (width - 50) / 2, ban, x + width / 2 + 25, ban);
            Viewport.drawSoftKey(x + 3, y + 3, w - 5, h - 5, g);
        }
    }

    public final int computeSize(int ww) { // Computes lines
        if (needsLayout(ww)) {
            int insets = margins();
            int popupMaxWidth = (insets & 0xFF) + Insets.right(insets);
            int lw = (hasTitle ? Math.max(((width * 3) >> 2), 170) : ww) - popupMaxWidth;
            int maxWidth = centered ? lw : 0;
            StringBuffer buff = new StringBuffer();
            // Splits on '\n' and trims each piece. text must be non-null. The loop ends when
            // indexOf returns -1, since ni is at least 1 after the increment.
            int ci = 0, ni = 0, sp = font.charWidth(' ');
            ObjectList arr = new ObjectList(5);
            do {
                ni = text.indexOf('\n', ci);
                arr.add(ni == -1 ? text.substring(ci).trim() : text.substring(ci, ni++).trim());
                ci = ni;
            } while (ni > 0);
            for (int i = 0; i < arr.size(); i++) {
                String line = (String) arr.get(i);
                int cw = 0;
                ci = 0;
                do {
                    ni = line.indexOf(' ', ci);
                    String sub = ni > 0
                            ? line.substring(ci, ni++)
                            : line.substring(ci);
                    ci = ni;
                    int ww1 = font.stringWidth(sub);
                    // A word that doesn't fit starts a new line, but only if the current line
                    // already has content. A single word wider than lw stays on one line unbroken.
                    if (cw > 0 && cw + ww1 > lw) {
                        lines.add(buff.toString());
                        if (!centered) {
                            maxWidth = Math.max(maxWidth, cw);
                        }
                        // cw counts one space width after every word.
                        cw = ww1 + sp;
                        buff.setLength(0);
                    } else {
                        cw += ww1 + sp;
                    }
                    (buff.length() > 0 ? buff.append(' ') : buff).append(sub);
                } while (ni > 0);
                if (!centered) {
                    maxWidth = Math.max(maxWidth, cw);
                }
                lines.add(buff.toString());
                buff.setLength(0);
            }
            // Content height is the line count times the font height, plus the top and bottom
            // insets. size packs the width in the upper 16 bits.
            int insetsx = contentHeight = lines.size()*font.height()
                    + (insets >>> 24)
                    + Insets.bottom(insets);
            size = (maxWidth + popupMaxWidth)
                    << 16|insetsx;
            cacheLayout(ww);
            return size;
        } else {
            return size;
        }
    }
    
    public final boolean onKey(int cmd) {
        // Keys scroll by one line, and only when the content is taller than the box.
        if(contentHeight > height) {
            switch (cmd) {
                case -6: 
                    scrollY -= font.height(); break;
                case -1: 
                    scrollY += font.height(); break;
                default: return false;
            }
            clampScroll(true);
            return true;
        }
        return false;
    }
    public final boolean onPointer(byte g, int x, int y) {
        this.touched = true;
        
        // Outside the box or on action 21, the scroll is clamped and the touch ends. Any other
        // action inside updates scrollY and scrollBase together.
        if (!contains(x, y) || g == 21) {
            // Snap back if scrolled beyond first or last line
            clampScroll(true);
            touched = false;
        } else {
            if (g == 20) {
                lastY = y;
            } else {
                // Scroll if dragging or else ignore
                scrollY += y - lastY;
                scrollBase = scrollY;
            }
        }

        lastY = y;

        return false;
    }

	/**
	 * snap is not used. scrollY is capped at 0 and floored at height - contentHeight.
	 */
	final void clampScroll(boolean snap) {
        scrollY = Math.min(scrollY, 0);
        scrollY = Math.max(scrollY, height - contentHeight);
    }
}
