import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends BaseItem {
    private TextLabel winLabel, loseLabel, drawLabel, surrenderLabel;

    public StatsPanel(Localizer loc) {
        // loc.get(30) must be a numeric string. It picks both the title from menuLabels at offset
        // 8 and the game icon.
        this.titleLabel = new TextLabel(Resources.menuLabels[8+Integer.parseInt(loc.get(30))], 0xffffff);
        Resources.loadImage("services/games/" + Resources.gameCodes[Integer.parseInt(loc.get(30))] + ".png", this);
        this.levelLabel = new TextLabel("Level; ", 0x960000, loc.get(105) + " + " + loc.get(79) + "%", 0xF74E03);
        this.winLabel = new TextLabel("Thắng: ", 0x42210B, loc.get(110), 0xF74E03);
        this.loseLabel = new TextLabel("Thua: ", 0x42210B, loc.get(62), 0xF74E03);
        this.drawLabel = new TextLabel("Hòa: ", 0x42210B, loc.get(22), 0xF74E03);
        this.surrenderLabel = new TextLabel("Bỏ cuộc: ", 0x42210B, loc.get(32), 0xF74E03);
    }

    public final void paint(Graphics g) {
        // The header strip is one text line plus 10 px high. The panel fills the rest.
        int y0 = top + font.height() + 10;
        paintPanel(g, left, y0, width, height - y0 + top, null);
        // Header background
        g.setColor(0xE22A2A);
        g.fillRect(left, top, width, y0 - top);
        y0 = top + 10;
        int th = font.height();
        final int xoffset = 2;
        int x = left + xoffset;
        titleLabel.draw(g, x + 10, y0 - 5, width, false, 0xffffffff);
        levelLabel.draw(g, x, y0 + th, width, false, 0xffffffff);
        winLabel.draw(g, x, y0 + (th<<1), width, false, 0xffffffff);
        loseLabel.draw(g, x, y0 + th*3, width, false, 0xffffffff);
        drawLabel.draw(g, x, y0 + (th<<2), width, false, 0xffffffff);
        surrenderLabel.draw(g, x, y0 + th*5, width, false, 0xffffffff);
        if (image != null) {
            // Anchor 0x18 is RIGHT|TOP, so the image's right edge sits 10 px inside the panel.
            g.drawImage(image, x + width - 10 - xoffset, y0 + th + 10, 0x18);
        }
    }

    protected final int computeSize(int ww) {
        if (needsLayout(ww)) {
            // Height is 14 plus six text lines, one per label. With a font height of 12, that is
            // 86.
            size = ww << 16 | 14 + (font.height() * 6);
            cacheLayout(ww);
        }
        return size;
    }
}
