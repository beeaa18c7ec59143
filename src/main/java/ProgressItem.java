/*
 * Draws a list row with a truncated label followed by a compact money figure with level and badge,
 * a value line beneath, and toggle and level icons at the right edge. The constructor builds all
 * text once, shortening the amount with a letter suffix whose rules depend on screen width. paint
 * recolours the label by focus, scrolls an overlong value line only while focused, and blinks the
 * level icon on the game loop's clock.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressItem extends MenuItem
{
    /**
     * Two coloured segments: the truncated label, then the amount text.
     */
    protected ColorText label2;
    public RichTextItem valueText;
    public boolean flagged;
    public int level;
    protected ScrollAnimator scroller;
    private boolean firstPaint = true;

    /**
     * Indices 0 and 1 colour the two segments when focused, 2 and 3 when not.
     */
    protected int[] colors2;

    private long lastBlinkTime;
    public boolean blinking;
    private boolean blinkOn = true;

    public ProgressItem() {}

    public ProgressItem(String label, String text, boolean flagged, Command2 cmd, String levelText, String lvl, String badge, String value)
    {
        this.label = label;
        this.valueText = new RichTextItem(text);
        ((RichTextItem)this.valueText).padding = 0;
        ((RichTextItem)this.valueText).showBorder = false;
        this.flagged = flagged;
        this.command = cmd;
        // Non-numeric level or value strings throw NumberFormatException from the constructor.
        this.level = Integer.parseInt(levelText);

        this.setFlags(6);

        this.scroller = new ScrollAnimator();
        this.colors2 = new int[] { 0xFFFF00, 0xFFFFAA, 0x960000, 0xC2664B };

        // Space for the label: screen width minus 26, and minus 44 more on screens wider than 200.
        int width = GameView.screenWidth - (GameView.screenWidth > 200 ? 44 : 0) - 26;
        this.label2 = new ColorText();

        String finalValue = value;
        String money = "", suffix = "";
        long amount = Long.parseLong(value);

        // Value "1234567890123" is at least 10^12, giving 12345678 with M; its 13 digits pass the
        // length test, so the last digit becomes ",8" and 1234567 is grouped as "1.234.567",
        // ending as "1.234.567,8M$". The length test uses the original string, not the shortened
        // amount.
        if (GameView.screenWidth > 240) {
            // Large screen: one decimal and thousands separators
            if (amount >= 1000000000000000L) { amount = amount / 100000000L; suffix = "G"; }
            else if (amount >= 1000000000000L) { amount = amount / 100000L; suffix = "M"; }
            else if (amount >= 1000000000L) { amount = amount / 100L; suffix = "K"; }
            money = "";
            if (finalValue.length() >= 10) {
                long frac = amount % 10L;
                money = frac > 0L ? "," + frac : "";
                amount = amount / 10L;
            }
            if (amount < 1000L) {
                finalValue = amount + money;
            } else {
                StringBuffer sb = new StringBuffer(amount + "");
                StringBuffer sb2 = new StringBuffer(6);
                int i = sb.length();
                while (--i >= 0) {
                    if ((sb.length() - i - 1) % 3 == 0 && i != sb.length() - 1) sb2.insert(0, ".");
                    sb2.insert(0, sb.charAt(i));
                }
                finalValue = sb2.toString() + money;
            }
        } else {
            // Small screen: full suffix chain (P, T, G, M, K)
            if (amount >= 1000000000000000L) { amount = amount / 100000000000000L; suffix = "P"; }
            else if (amount >= 1000000000000L) { amount = amount / 100000000000L; suffix = "T"; }
            else if (amount >= 1000000000L) { amount = amount / 100000000L; suffix = "G"; }
            else if (amount >= 1000000L) { amount = amount / 100000L; suffix = "M"; }
            else if (amount >= 1000L) { amount = amount / 100L; suffix = "K"; }
            // "2500000" becomes 25 with M, then "2,5M$"; "1000" becomes 10 with K, then "1K$";
            // values under 4 digits keep their text.
            if (finalValue.length() >= 4) {
                finalValue = amount / 10L + (amount % 10L > 0L ? "," + (amount % 10L) : "");
            }
        }

        String formatted = finalValue + suffix + "$";
        String full = "(" + formatted + " lv" + lvl + "+" + badge + "%" + ")";

        // Only wide screens subtract the bracketed text's width; narrow screens append just the
        // amount without reducing the budget.
        int budget = width - (GameView.screenWidth > 200 ? theme.getStringWidth(full) : 0);
        this.label2.addText(truncateText(label, budget), 0);
        this.label2.addText(GameView.screenWidth > 200 ? full : " " + formatted, 0);
        // Items built by the no-arg constructor keep firstPaint true, so paint leaves their second
        // segment colour alone.
        this.firstPaint = false;
    }

    public void paint(Graphics g)
    {
        drawGradientBar(g);
        int offset = drawIcon(g);
        saveClip(g);
        // The clip keeps text out of the 24 px at the right reserved for the icons.
        g.clipRect(this.x + offset, this.y, this.width - 24 - offset, this.height);

        int colorIdx = this.focused ? 0 : 2;
        ColorText label2 = this.label2;
        label2.colors[0] = this.colors2[colorIdx];

        if (!this.firstPaint) label2.colors[1] = this.colors2[colorIdx + 1];

        int textX = this.x + offset;
        // Scrolling only applies when the value line is wider than the space left; unfocused rows
        // snap back to the start.
        if (this.valueText.getWidth() > this.width - offset - 23) {
            if (this.focused) {
                textX += this.scroller.advanceOffset(this.width - offset - 23, this.valueText.getWidth());
            } else {
                this.scroller.reset();
            }
        }

        // With an empty value line the label moves down half a line to sit centred.
        int yOffset = 0;
        if (this.valueText.getLabel().length() != 0) {
            this.valueText.setBounds(textX, this.y + this.height / 2 + 1, this.valueText.measureWidth(Integer.MAX_VALUE), this.valueText.measureHeight(Integer.MAX_VALUE));
            ((RichTextItem)this.valueText).color = this.focused ? 0xFFFFFF : 0x42210B;
            ((RichTextItem)this.valueText).paint(g);
        } else {
            yOffset = theme.getLineHeight() / 2 + 1;
        }
        this.label2.drawText(g, this.x + offset, this.y + (this.height >> 1) - 1 - theme.getLineHeight() + yOffset, this.width - 23 - offset, false, -1);
        restoreClip(g);
        this.paintIndicators(g);
    }

    public void paintIndicators(Graphics g)
    {
        // Anchor 36 is BOTTOM|LEFT in MIDP Graphics.
        g.drawImage(Resources.toggleImages[this.flagged ? 0 : 1], this.x + this.width - 20, this.y + (this.height >> 1), 36);
        // Level 1 shows no level icon; level 0 uses image 2 and any other level image 3. The blink
        // flips at most every 450 ms of loop time, so it only advances while the loop runs.
        if (this.level != 1) {
            if (this.blinking && GameCore.getLastTime() - this.lastBlinkTime > 450L) {
                this.blinkOn = !this.blinkOn;
                this.lastBlinkTime = GameCore.getLastTime();
            }
            if (this.blinkOn || !this.blinking) {
                g.drawImage(Resources.toggleImages[this.level == 0 ? 2 : 3],
                        this.x + this.width - 23, this.y + (this.height - 5), 36);
            }
        }
    }

    /**
     * Text narrower than the width is returned as is; otherwise characters are kept while the kept
     * prefix plus the next character stays below the width minus the ellipsis, and "..." is always
     * appended, even when no character fits.
     */
    public static String truncateText(String text, int width)
    {
        int measuredWidth = theme.getStringWidth(text);
        if (measuredWidth < width) return text;

        String suffix = "...";
        width -= theme.getStringWidth(suffix);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            measuredWidth = theme.getStringWidth(sb.toString());
            int charWidth = theme.getCharWidth(c);
            if (measuredWidth + charWidth >= width) break;
            sb.append(c);
        }
        sb.append(suffix);
        return sb.toString();
    }

    public final void setImage(Image img)
    {
        super.setImage(img);
        // Invalidating makes the next layoutItem recompute the cached size.
        invalidateLayout();
    }

    /**
     * Caches styleVersion << 16 | value, where value is the larger of 50 on screens wider than 200
     * (else 0) and 2.5 line heights: a 14 px line gives 35, or 50 on a wide screen.
     */
    protected final int layoutItem(int styleVersion)
    {
        if (this.needsLayout(styleVersion))
        {
            super.layoutItem(styleVersion);
            int index = Math.max(GameView.screenWidth > 200 ? 50 : 0, theme.getLineHeight() * 5 / 2);
            packedSize = styleVersion << 16 | index;
        }
        return packedSize;
    }
}
