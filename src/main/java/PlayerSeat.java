/*
 * Draws one table tile in the lobby's table grid and converts its shown number back to a table
 * index. Every tile shares the static slot size that LobbyScreen sets from the focus border and
 * the same command 47 message. Drawing uses the images and number font filled in by
 * GameImages.loadIcons.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSeat extends BaseItem {

    private boolean highlighted;
    public static int slotWidth;
    public static int slotHeight;
    private String subtitle;
    private int seatLevel;
    private boolean locked;
    private String badgeText;
    private static final Localizer seatMessage = new Localizer(47);

    /**
     * s1 must parse as an integer. A null s2 leaves no subtitle.
     */
    public PlayerSeat(String s, String s1, boolean flag, boolean flag1, String s2, String s3) {
        super(Tokenizer.formatNumber(s), seatMessage);
        seatLevel = Integer.parseInt(s1);
        highlighted = flag;
        locked = flag1;
        subtitle = s2 == null ? null : Tokenizer.formatLabel(s2);
        badgeText = s3;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void paintSeat(Graphics g) {
        int i = posX + (itemWidth >> 1);
        int j = posY + (itemHeight >> 1);
        g.setColor(color);
        int k = GameImages.chieu.getWidth();
        int l = GameImages.chieu.getHeight();
        g.drawImage(GameImages.chieu, i, j, 3);
        if (highlighted) {
            g.drawImage(GameImages.den, i, j, 3);
        }
        // Level marks accumulate: 1 draws at top left, 2 adds bottom right, 3 adds top right and 4
        // adds bottom left. Levels above 4 look like 4, and 0 or less draws none.
        if (seatLevel > 0) {
            g.drawImage(GameImages.numeral1, (i - (k >> 1)) + 4, posY + 3, 20);
            if (seatLevel >= 2) {
                g.drawImage(GameImages.numeral3, i + (k >> 1), j + (l >> 1), 40);
                if (seatLevel >= 3) {
                    g.drawImage(GameImages.numeral2, i + (k >> 1), posY + 3, 24);
                    if (seatLevel >= 4) {
                        g.drawImage(GameImages.numeral4, i - (k >> 1), j + (l >> 1), 36);
                    }
                }
            }
        }
        if (locked) {
            g.drawImage(GameImages.lock, i, j + (l >> 1), 33);
        }
        // Anchor 33 is BOTTOM|HCENTER, so the number sits centred just above the tile image. The
        // badge and subtitle hang below its bottom-left and bottom-right corners.
        GameImages.numberFont.drawString(code, posX + (itemWidth >> 1), (posY + (itemHeight >> 1)) - (l >> 1) - 2, 33, g);
        if (badgeText != null) {
            GameImages.numberFont.drawString(badgeText, i - (k >> 1), j + (l >> 1) + 2, 20, g);
        }
        if (subtitle != null) {
            GameImages.numberFont.drawString(subtitle, i + (k >> 1), j + (l >> 1) + 2, 24, g);
        }
        if (focused) {
            g.drawImage(GameImages.focusBorder, i, j, 3);
        }
    }

    /**
     * The argument is ignored, and every seat uses the shared size.
     */
    public final int getSlotWidth(int i) {
        return slotWidth;
    }

    public final int getSlotHeight(int i) {
        return slotHeight;
    }

    /**
     * Turns the 1-based number on the tile into a 0-based string, so "5" gives "4". It throws if
     * code is not numeric.
     */
    public final String getValue() {
        return String.valueOf(Integer.parseInt(code) - 1);
    }
}
