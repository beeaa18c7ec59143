/*
 * List row built on ProgressItem that adds a right-aligned subtitle, a flag image and a status
 * image chosen by iconIndex. The subtitle is cut to a third of the screen width, and the title to
 * what remains after 44 pixels and the subtitle.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageItem extends ProgressItem {
    private String subtitle = "";
    int iconIndex;

    public MessageItem(String title, String value, boolean flagged, Command2 command, String levelStr, String subtitleText) {
        this.label = title;
        valueText = new RichTextItem(value);
        valueText.showBorder = false;
        this.flagged = flagged;
        this.command = command;
        level = Integer.parseInt(levelStr);
        setFlags(6);
        colors2 = new int[]{0xffff00, 0xffffaa, 0x960000, 0xc2664b};
        scroller = new ScrollAnimator();
        subtitle = truncateText(subtitleText, GameView.screenWidth / 3);
        label2 = new ColorText(truncateText(title, GameView.screenWidth - 44 - AnimatedIcon.textWidth(subtitle)), 0);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.setColor(focused ? 0xffffff : 0xff0000);
        AnimatedIcon.drawText(subtitle, x + width - 3, y + height / 5, 10, g);
    }

    public final void paintIndicators(Graphics g) {
        if (flagged) {
            g.drawImage(Resources.toggleImages[0], x + width - 20, y + (height >> 1), 6);
        }

        // Status images start at index 2 of toggleImages; index 0 is the flag.
        g.drawImage(Resources.toggleImages[iconIndex + 2], x + width - 23, y + (height - 5), 36);
    }
}
