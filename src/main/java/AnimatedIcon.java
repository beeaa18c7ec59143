import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that glides to its target (x, y): a text label, or an image once setImage gives one.
 * The statics draw and measure text in the normal font, Widget.theme.
 */
public class AnimatedIcon extends Widget {
    
    private String text;
    
    /**
     * Current drawing position, moved toward the target x and y.
     */
    int x2, y2;
    
    /**
     * Frames left to stay at the target before hiding.
     */
    private int hideFrames;
    
    AnimatedIcon(){ }
    AnimatedIcon(String text) {
        this.text = text;
        this.hideFrames = 20;
    }
    
    final void setImage(Image image) {
        this.icon = image;
        this.hideFrames = 5;
    }
    
    /**
     * Once at the target, it keeps returning true for hideFrames more calls, then drops the image,
     * resets the count to 20 and returns false.
     */
    public boolean update() { // moves toward the target; false once finished
        if(x == x2 && y == y2) {
            if(--hideFrames >= 0)
                return true;
            hideFrames = 20;
            icon = null;
            return false;
        }
        if(icon != null) {
            // An image moves a quarter of the remaining gap per call. Below 4 px it halves the gap
            // instead, so a 3 px gap becomes 1 px and then 0.
            int d = x - x2 >> 2;
            x2 = (d != 0) ? x2 + d : (x - ((x - x2) >> 1));
            d = y - y2 >> 2;
            y2 = (d != 0) ? y2 + d : (y - ((y - y2) >> 1));
        } else y2 += y2 > y ? -1 : y2 < y ? 1 : 0;
        return true;
    }
    
    final void setPosition(int x, int y) {
        this.x2 = x;
        this.y2 = y;
    }
    
    public void paint(Graphics g) {
        if(icon != null) {
            g.drawImage(icon, x2, y2, 33);
            return;
        }
        Resources.smallFont.drawString(text, x2, y2, gap, g);
    }

    public static int lineHeight() {
        return theme.getLineHeight();
    }

    public static int textWidth(String text) {
        return theme.getStringWidth(text);
    }

    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        theme.drawString(text, x, y, anchor, g);
    }
}
