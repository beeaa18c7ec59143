/*
 * Abstract base for drawable items: holds public position, width, gap, background colour,
 * visibility and an icon, plus a shared static theme; subclasses implement paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget
{
    public boolean visible = true;

    public int x, y;

    public int width;
    public int gap;
    public int backgroundColor;

    public static Font theme;
    protected Image icon;

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics g);
}
