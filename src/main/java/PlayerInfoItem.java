/*
 * Menu item showing a player's avatar and three colored lines: name, money formatted with a dollar
 * sign, and a reward line built from Resources.menuLabels[33], the level reward, a bonus percent
 * and extra text. Each line pairs a white caption with a yellow value. The constructor measures
 * the widest line, and setBounds uses that width to indent the block.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu item for showing user information.
 */
public final class PlayerInfoItem extends MenuItem {
    private int maxWidth;

    private ColorText nameText;

    ColorText moneyText;
    private ColorText detailText;
    String avatarId ;
    String amount ;

    public PlayerInfoItem(String imageUrl, String nick, String money, String levelReward, String text, String bonus) {
        Resources.loadImage(imageUrl, this);
        this.avatarId = imageUrl;
        this.nameText = new ColorText();
        this.nameText.addText("Tên: ", 0xffffff);
        this.nameText.addText(nick, 0xffff00);

        this.moneyText = new ColorText();
        this.amount = money ;
        this.moneyText.addText("Tiền: ", 0xffffff);
        this.moneyText.addText(Tokenizer.formatNumber(money) + "$", 0xffff00);

        this.detailText = new ColorText();
        this.detailText.addText("" + Resources.menuLabels[33] + ": ", 0xffffff);
        // A null bonus shows as 0: reward "5", bonus null and text "x" give "5+0% - x".
        this.detailText.addText(levelReward + "+"
                + (bonus == null ? "0" : bonus) + "%", 0xffff00);
        this.detailText.addText(" - " + text, 0xffffff);

        maxWidth = Math.max(nameText.textWidth,
                Math.max(detailText.textWidth, moneyText.textWidth));
    }

    public final boolean handleKey(int action) {
        return false;
    }

    public final void paint(Graphics g) {

        int middleY = this.y + (this.height / 2);
        int hh = theme.getLineHeight() >> 1;
        int offsetX = this.drawIcon(g);

        // The three lines are one line height apart, starting one and a half line heights above
        // the middle.
        this.nameText.drawText(g, this.x + offsetX, middleY - (hh * 3), GameView.screenWidth, false, -1);
        this.moneyText.drawText(g, this.x + offsetX, middleY - hh, GameView.screenWidth, false, -1);
        this.detailText.drawText(g, this.x + offsetX, middleY + hh, GameView.screenWidth, false, -1);
    }

    public final void setBounds(int x, int y, int width, int h) {
        super.setBounds(x, y, width, h);
        if (width > maxWidth) {
            // x becomes one eighth of the spare width, replacing the given x rather than adding to
            // it: width 240 and maxWidth 160 give x = 10.
            this.x = (width - maxWidth) >> 3;
        }
    }

    public final int drawIcon(Graphics g) {
        if (this.icon != null) {
            // Centres the icon 22 pixels in and returns a fixed 44-pixel text offset whether or
            // not the icon has loaded.
            g.drawImage(this.icon,
                    this.x + 22,
                    this.y + (this.height >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        return 44;
    }

    protected final int layoutItem(int availWidth) {
        // only layout when needed
        if (needsLayout(availWidth)) {
            // Always three line heights tall and as wide as the space offered.
            int h = theme.getLineHeight() * 3;
            this.packedSize = (availWidth << 16) | h;

            markLaidOut(availWidth);
        }

        return this.packedSize;
    }
}
