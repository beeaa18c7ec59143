/*
 * Shows one player's record for a single game as a menu row. The constructor reads numeric params
 * from the command into five label/value texts, and takes the title and an icon file name from the
 * game index in param 30. paint draws a red header band over a gradient and the six text rows, and
 * puts the icon on the right when there is one.
 */
import javax.microedition.lcdui.Graphics;

public final class GameResultPanel extends MenuItem {
    private ColorText winLabel, loseLabel, drawLabel, surrenderLabel;

    public GameResultPanel(Command2 loc) {
        // loc.getParam(30) must be a numeric string. It picks both the title from menuLabels at offset
        // 8 and the game icon.
        this.labelText = new ColorText(Resources.menuLabels[8+Integer.parseInt(loc.getParam(30))], 0xffffff);
        Resources.loadImage("services/games/" + Resources.gameTags[Integer.parseInt(loc.getParam(30))] + ".png", this);
        this.focusText = new ColorText("Level; ", 0x960000, loc.getParam(105) + " + " + loc.getParam(79) + "%", 0xF74E03);
        this.winLabel = new ColorText("Thắng: ", 0x42210B, loc.getParam(110), 0xF74E03);
        this.loseLabel = new ColorText("Thua: ", 0x42210B, loc.getParam(62), 0xF74E03);
        this.drawLabel = new ColorText("Hòa: ", 0x42210B, loc.getParam(22), 0xF74E03);
        this.surrenderLabel = new ColorText("Bỏ cuộc: ", 0x42210B, loc.getParam(32), 0xF74E03);
    }

    public final void paint(Graphics g) {
        // y0 is the bottom of the header band, one line plus 10 pixels below the top, and the
        // gradient fills the rest of the box.
        int y0 = y + theme.getLineHeight() + 10;
        drawGradient(g, x, y0, width, height - y0 + y, null);
        // Header background
        g.setColor(0xE22A2A);
        g.fillRect(x, y, width, y0 - y);
        // Rows are spaced one line apart from 10 pixels below the top, and the title is raised 5
        // pixels into the header.
        y0 = y + 10;
        int th = theme.getLineHeight();
        final int xoffset = 2;
        int x = this.x + xoffset;
        labelText.drawText(g, x + 10, y0 - 5, width, false, 0xffffffff);
        focusText.drawText(g, x, y0 + th, width, false, 0xffffffff);
        winLabel.drawText(g, x, y0 + (th<<1), width, false, 0xffffffff);
        loseLabel.drawText(g, x, y0 + th*3, width, false, 0xffffffff);
        drawLabel.drawText(g, x, y0 + (th<<2), width, false, 0xffffffff);
        surrenderLabel.drawText(g, x, y0 + th*5, width, false, 0xffffffff);
        if (icon != null) {
            // Anchor 0x18 is RIGHT|TOP. Since x already adds xoffset, the icon's right edge lands
            // at this.x + width - 10.
            g.drawImage(icon, x + width - 10 - xoffset, y0 + th + 10, 0x18);
        }
    }

    protected final int layoutItem(int ww) {
        if (needsLayout(ww)) {
            // The height holds the six rows plus 14 pixels. With a 16-pixel line, for example,
            // that is 14 + 96 = 110.
            packedSize = ww << 16 | 14 + (theme.getLineHeight() * 6);
            markLaidOut(ww);
        }
        return packedSize;
    }
}
