/*
 * Shows text wrapped into one string per line in items, in a plain box or in one of three framed
 * styles: a fixed heading, a title line, or a title bubble with an image passed in through
 * setImage. Each style sets its own padding, and layoutItem derives the line width from the style
 * and the insets. Keys and dragging move scrollTarget, and onSelectionChanged bounds it between
 * height - contentHeight and 0. setText, and setImage through it, clear the lines before the
 * layout is redone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable text panel. layoutItem wraps the text into lines, and paint draws only the lines that
 * fall inside the insets.
 */
public final class MessageBox extends TouchList implements ImageReceiver {
    
    private int anchor = Graphics.HCENTER|Graphics.TOP;
    private boolean centered;
    private String text;
    private boolean hasTitle;
    /** 1: a title line above the text; 2: a title bubble with an image below it. */
    private byte titleStyle;
    private String title;

    public final String getText() {
        return this.text;
    }

    /**
     * align is stored as gap; centered makes layoutItem report the full line width instead of the
     * widest wrapped line.
     */
    public MessageBox(String msg, int align) {
        this();
        this.color = 0x960000;
        this.text = msg;
        this.gap = align;
        this.setMargins(0, 3, 0, 3);
        this.setPadding(6, 4, 6, 4);
        this.centered = true;
        this.wrap = true;
    }

    public MessageBox(String msg) {
        this(msg, Graphics.HCENTER|Graphics.VCENTER);
        // The title and the corners are drawn with the frame, so the box is framed.
        this.setHighlighted(true);
        int boffset = Resources.bottomImage.getWidth();
        // The top padding leaves room for the heading: the bottom image width plus one and a half
        // line heights, so an 8 px image with 16 px lines gives 32.
        this.setPadding(boffset + (theme.getLineHeight()*3 >> 1), boffset, boffset, boffset);
        this.hasTitle = true;
    }

    public MessageBox(String msg, String title) {
        this(msg, Graphics.HCENTER|Graphics.VCENTER);
        this.title = title;
        this.setHighlighted(true);
        this.setPadding(theme.getLineHeight() * 2 + 4, 5, 3, 5);
        this.titleStyle = 1;
    }

    public MessageBox(String msg, String title, String imageName) {
        this(msg, Graphics.HCENTER|Graphics.VCENTER);
        this.title = title;
        this.setHighlighted(true);
        this.setPadding(theme.getLineHeight() * 2 + 5, 5, 3, 5);
        this.titleStyle = 2;
        Resources.loadImage(imageName, this);
    }

    public MessageBox() {
        super();
        items = new ObjectList(5);
        setScrollable(true);
    }

    public final void useBottomAnchor(int flag) { 
        anchor = Graphics.TOP|Graphics.LEFT; 
    }

    public final void setText(String text) {
        this.text = text;
        // layoutItem only appends lines to items, so they must be cleared here before the text is
        // rewrapped.
        items.clear();
        invalidateLayout();
    }
    
    public final void paint(Graphics g){
        paintHighlight(g, true);
        updateScroll();
        int insets = getInsets();
        // x starts after the low byte of the insets and is shifted by alignX for the anchor,
        // within the width left after both insets.
        int sx = x + (insets & 0xFF) + XteaCipher.alignX(anchor, width - (insets & 0xFF) - XteaCipher.extractRed(insets), 0);
        int sy = y + (insets >>> 24);
        int limitY = y + height - XteaCipher.extractGreen(insets);
        int lh = theme.getLineHeight();
        // Lines are offset by scrollOffset; lines whose bottom is above sy are skipped, and
        // drawing stops at the first line that starts at or below limitY.
        int y = sy + scrollOffset;
        g.setColor(color);
        for (int i = 0, l = items.size(); i < l; i++) {
            if (y + lh > sy) {
                if (y < limitY) {
                    theme.drawString((String) items.get(i), sx, y, anchor, g);
                } else break;
            }
            y += lh;
        }
        paintHighlight(g, false);
    }

    protected final void drawFrame(int x, int y, int w, int h, Graphics g){
        // A title style replaces the base frame entirely.
        if (titleStyle > 0) {
            drawTitleFrame(x, y, w, h, g);
            return;
        }
        super.drawFrame(x, y, w, h, g);
        if (hasTitle) {
            g.setColor(0xFFFF00);
            theme.drawString("Thông báo", x + (w >> 1), y + 4, 17, g);
            // The separator sits a quarter line height below the bottom of the heading text.
            int ban = y + 4 + (theme.getLineHeight() * 5 >> 2);
            g.drawLine(x + (width - 50) / 2, ban, x + width / 2 + 25, ban);
            GameView.drawSoftKey(x + 3, y + 3, w - 5, h - 5, g);
        }
    }

    private void drawTitleFrame(int x, int y, int w, int h, Graphics g) {
        int lh = theme.getLineHeight();
        if (titleStyle == 1) {
            g.setColor(0xe30b13);
            theme.drawString(title, x + (w >> 1), y + 9, Graphics.HCENTER|Graphics.TOP, g);
            g.setColor(0x522a24);
            int ly = y + 9 + (lh * 5 >> 2);
            g.drawLine(x + 20, ly, x + w - 20, ly);
        } else {
            lh <<= 1;
            g.setColor(0xed8f54);
            g.fillRect(x + 2, y + 2, w - 3, lh);
            g.setColor(0xe32b24);
            g.fillRect(x + 2, y + lh, w - 3, 1);
            g.setColor(0xdb0000);
            // The bubble is three quarters of the doubled line height, centred vertically on the
            // top edge y, and at least two thirds of the width wide.
            int scale = lh * 3 / 4;
            int bubbleWidth = Math.max(theme.getStringWidth(title), 2 * width / 3);
            g.fillRoundRect(x + (w - bubbleWidth) / 2, y - (scale >> 1), bubbleWidth, scale, 10, 20);
            g.setColor(0xffff00);
            g.drawRoundRect(x + (w - bubbleWidth) / 2, y - (scale >> 1), bubbleWidth - 1, scale - 1, 10, 20);
            g.setColor(0xf6eb16);
            theme.drawString(title, x + (w >> 1), y, Graphics.HCENTER|Graphics.VCENTER, g);
            if (icon != null) {
                g.drawImage(icon, x + (w >> 1), y + (scale >> 1) + 2, Graphics.HCENTER|Graphics.TOP);
            }
        }
        g.setColor(borderColor);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
    }

    /** The image of a box with a title bubble arrives; the text is wrapped again below it. */
    public final void setImage(Image image) {
        this.icon = image;
        // The top padding becomes the image height plus half a line plus 2, and setText then
        // rewraps the lines for the new insets.
        this.setPadding(image.getHeight() + theme.getLineHeight() / 2 + 2, 5, 5, 2);
        this.setText(text);
    }

    public final int layoutItem(int ww) { // Computes lines
        if (needsLayout(ww)) {
            int insets = getInsets();
            int popupMaxWidth = (insets & 0xFF) + XteaCipher.extractRed(insets);
            // Title styles use 7/8 of ww below 300 px, otherwise 6/8 for a title line or 5/8 for a
            // bubble; heading boxes use three quarters of the current width but at least 170;
            // plain boxes use ww. popupMaxWidth is then subtracted, so ww 400 with titleStyle 2
            // and 10 px gives 250-10=240.
            int lw = (titleStyle > 0 ? (ww < 300 ? ww * 7 / 8 : ww * (titleStyle == 1 ? 6 : 5) / 8) : hasTitle ? Math.max(((width * 3) >> 2), 170) : ww) - popupMaxWidth;
            int maxWidth = centered ? lw : 0;
            StringBuffer buff = new StringBuffer();
            int ci = 0, ni = 0, sp = theme.getCharWidth(' ');
            ObjectList arr = new ObjectList(5);
            // Splits the text on newlines into trimmed paragraphs; ni++ steps past each newline,
            // and the loop ends once indexOf finds none.
            do {
                ni = text.indexOf('\n', ci);
                arr.add(ni == -1 ? text.substring(ci).trim() : text.substring(ci, ni++).trim());
                ci = ni;
            } while (ni > 0);
            for (int i = 0; i < arr.size(); i++) {
                String line = (String) arr.get(i);
                int cw = 0;
                ci = 0;
                // Words are appended until the next one would push the running width past lw; the
                // buffer then becomes a line and that word starts the next. cw counts each word
                // plus one space, and a word wider than lw at the start of a line is kept whole
                // because cw is still 0.
                do {
                    ni = line.indexOf(' ', ci);
                    String sub = ni > 0
                            ? line.substring(ci, ni++)
                            : line.substring(ci);
                    ci = ni;
                    int ww1 = theme.getStringWidth(sub);
                    if (cw > 0 && cw + ww1 > lw) {
                        items.add(buff.toString());
                        if (!centered) {
                            maxWidth = Math.max(maxWidth, cw);
                        }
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
                items.add(buff.toString());
                buff.setLength(0);
            }
            // contentHeight is the line count times the line height plus the top byte of the
            // insets and extractGreen of them; the same value forms the low half of packedSize,
            // with the width in the upper 16 bits.
            int insetsx = contentHeight = items.size()*theme.getLineHeight()
                    + (insets >>> 24)
                    + XteaCipher.extractGreen(insets);
            packedSize = (maxWidth + popupMaxWidth)
                    << 16|insetsx;
            markLaidOut(ww);
            return packedSize;
        } else {
            return packedSize;
        }
    }
    
    public final boolean handleKey(int cmd) {
        // Keys scroll only when the content is taller than the box: -6 moves it up one line and -1
        // down one, and the bounds are then reapplied.
        if(contentHeight > height) {
            switch (cmd) {
                case -6: 
                    scrollTarget -= theme.getLineHeight(); break;
                case -1: 
                    scrollTarget += theme.getLineHeight(); break;
                default: return false;
            }
            onSelectionChanged(true);
            return true;
        }
        return false;
    }
    /**
     * Always returns false. A press records y, and a move adds the drag delta straight to both
     * scrollTarget and scrollOffset. A release, or any point outside, reapplies the bounds and
     * ends the press.
     */
    public final boolean handleKey(byte g, int x, int y) {
        this.pointerDown = true;
        
        if (!contains(x, y) || g == 21) {
            // Snap back if scrolled beyond first or last line
            onSelectionChanged(true);
            pointerDown = false;
        } else {
            if (g == 20) {
                lastPointer = y;
            } else {
                // Scroll if dragging or else ignore
                scrollTarget += y - lastPointer;
                scrollOffset = scrollTarget;
            }
        }

        lastPointer = y;

        return false;
    }

	/**
	 * snap is not used. scrollTarget is capped at 0 and floored at height - contentHeight.
	 */
	final void onSelectionChanged(boolean snap) {
        // With height 100 and contentHeight 260, the target is held within -160..0.
        scrollTarget = Math.min(scrollTarget, 0);
        scrollTarget = Math.max(scrollTarget, height - contentHeight);
    }
}
