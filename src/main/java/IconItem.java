/*
 * Shows a game icon with an optional label underneath; the image path is the given prefix followed
 * by the game's code from Resources. Each paint shrinks a horizontal offset to three quarters, so
 * the drawing slides into place over successive frames. image is drawn whenever present and icon
 * only while focused, and computeSize caches the icon size plus the label height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends BaseItem implements Labeled {

    private int index;
    private int slideOffset;
    Image icon;

    public IconItem(String text, int textId, int gameIndex, String img) {
        this(text,textId,new StringBuffer().append(img).append(Resources.gameCodes[gameIndex]).toString(), gameIndex);
    }
    
    private IconItem(String labelStr, int textId, String img, int index) {
        // index: game's index
        this.localizer = new Localizer(textId);
        this.label = labelStr;
        this.index = index;
        // Start offsets range from 2000 to 3400 px according to the index mod 8, so items with
        // different indices start at different distances; index 3 gives (3+10)*200=2600.
        this.slideOffset = (Math.abs(index) % 8 + 10) * 200;
        Resources.loadImage(new StringBuffer().append(img).append(".png").toString(), this);
    }

    public final IconItem setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    protected final int computeSize(int ww) {
        if (needsLayout(ww)) {
            // Width in the upper 16 bits; icon height plus one font line (only when labelled) in
            // the lower.
            size = icon.getWidth() << 16 
                    | (icon.getHeight() + (label==null?0:font.height()));
            cacheLayout(ww);
        }
        return super.computeSize(ww);
    }

    public final void paint(Graphics g) {
        // Integer decay: 2600 becomes 1950, then 1462, and so on down to 0, where it stays.
        this.slideOffset = this.slideOffset * 3 / 4;

        if (this.image != null) {
            g.drawImage(image, left + slideOffset + (width >> 1), top + (width >> 1), 3);
        }
        if (this.focused) {
            g.setColor(0xffff00);
            g.drawImage(icon, left + slideOffset + (width >> 1), top + (width >> 1), 3);
        }
        g.setColor(0xffffff);
        if (label != null) {
            font.drawString(label, left + slideOffset + (width >> 1),
                    top + (width >> 1) + (icon.getWidth() >> 1),
                    Graphics.HCENTER | Graphics.TOP, g);
        }
    }
    
    public final String getIndexText() {
        return Integer.toString(index);
    }
}
