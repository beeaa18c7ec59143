/*
 * Splits touches between a content area above barY and three soft-key zones in the bottom bar. Bar
 * taps and root-screen counter taps become actions, and everything else goes to the subclass's
 * dispatchInput. paint draws the background, then the bar with its labels, separators and blinking
 * centre label, plus the notification and chat counters when this screen is on top. Subclasses
 * implement handleSoftKey and can route keys to handleSoftKeyAction, which dispatches leftCommand,
 * rightCommand or backTarget through GameCore. Screen size and bar positions are static fields
 * shared by every screen.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameView extends Widget {

    public static SocketClient screenManager;
    public String leftLabel;
    public String rightLabel;
    public String centerLabel;

    protected Object backTarget;
    public Command2 rightCommand;
    public Command2 leftCommand;
    public static int screenWidth;
    public static int screenHeight;
    public static int topBarY;
    public static int barHeight;
    public static int barY; // tọa độ y của thanh menu dưới
    /**
     * Zone recorded on the last press: 0 is the content area, 1 the bar middle, 2 left, 3 right. A
     * release triggers a soft key only when it lands in that same zone.
     */
    private byte touchZone;
    protected boolean flashing;
    protected boolean active;
    /**
     * Drives the centre label blink in paintBottomBar. It counts down from 16 to -8 while
     * flashing, and the label shows only while the counter is zero or above.
     */
    private int flashCounter;    // kiểu flash nháy
    /**
     * Blink countdowns read by paintCounters: livesFlashCounter for the notification count,
     * coinsFlashCounter for the chat count.
     */
    protected static byte coinsFlashCounter = 0;
    protected static byte livesFlashCounter = 0;

    public final boolean isActive() {
        return active;
    }

    public static void setScreenManager(SocketClient manager) {
        screenManager = manager;
    }

    public final void handleInput(byte event, int x, int y) {
        int yPos = y;
        int xPos = x;
        int zone;

        // Example with screenWidth 240: third is 80, so in the bar x below 80 is left (2), above
        // 160 is right (3), and 80 to 160 is middle (1).
        if (yPos < barY) {
            zone = 0;           // phần màn hình
        } else {
            int third = screenWidth / 3;    // chia ba chiều rộng màn hình
            zone = (xPos < third) ? 2           // left thanh dưới
                    : (xPos > third << 1) ? 3   // right thanh dưới
                            : 1;                     // mid thanh dưới
        }

        int zoneNow = zone;

        if (event == 20) {  // touch
            // chat + tin nhắn
            if (isRootScreen() && y < 30) {
                if (x > screenWidth - 20) {    // khung tin nhắn
                    if (NotificationScreen.itemCount != 0) {            // có tin
                        MainScreen.session.open();
                    } else if (ChatScreen.pendingCount != 0) {
                        ChatScreen.toggleChat();                       // chat
                    }
                    return;
                } else if (x > screenWidth - 38) {         // khung trò chuyện
                    if (ChatScreen.pendingCount != 0) {             // thì đọc
                        ChatScreen.toggleChat();
                    }
                    return;
                }
            }
            touchZone = (byte) zoneNow;      // chạm thanh phần dưới
        } // sự kiện nhận - touch released
        else if (event == 21 && zoneNow == touchZone) {
            switch (zoneNow) {
                case 1:     // touch mid
                    if (centerLabel != null) {
                        handleSoftKey(-8);      // button mid
                    }
                    return;
                case 2:     // touch left
                    if (leftLabel != null) {
                        handleSoftKey(-21);     // button left - trái
                    }
                    return;
                case 3:     // touch right
                    if (this.rightLabel != null) {
                        handleSoftKey(-22);
                    }
                    return;
            }
        }
        // Content events reach dispatchInput only while the last press was above the bar, so drags
        // and releases that began on the bar are swallowed.
        if (touchZone != 0) {

        } else {
            dispatchInput(event, x, y);
        }
    }

    public abstract void dispatchInput(byte event, int x, int y);

    public abstract boolean handleCommand(Command2 command);

    public abstract boolean handleServerReply(Command2 packet);

    public void paintBackground(Graphics graphics) {
        graphics.setColor(0x910c00);
        graphics.fillRect(0, 0, screenWidth, barY);
        graphics.drawImage(Resources.imageDot, screenWidth >> 1, barY >> 1, 3);
    }

    // vẽ thanh menu
    protected final void paintBottomBar(Graphics graphics) {
        int barTop;
        // The shift binds looser than the minus, so this is half of (barHeight minus the
        // AnimatedIcon.lineHeight() value). For example, 30 and 12 give barY + 9.
        int textY = (barTop = GameView.barY) + (barHeight - AnimatedIcon.lineHeight() >> 1);
        graphics.setColor(0);
        graphics.drawLine(0, barTop, screenWidth, barTop);
        graphics.setColor(0xeb1c24);
        // Rows barTop and barTop+1 take the black and light red lines, so the filled bar starts
        // two pixels below barY.
        barTop++;
        graphics.fillRect(0, barTop, screenWidth, 1);
        graphics.setColor(0xab0000);
        barTop++;
        graphics.fillRect(0, barTop, screenWidth, barHeight);
        // One corner image serves all four corners.
        drawSoftKey(1, barTop, screenWidth - 2, barHeight - 3, graphics);

        // dòng phân cách
        int third = screenWidth / 3;
        // Separators sit at one and two thirds of the width. They start a quarter of the bar down
        // plus one and span half its height: with barHeight 32, that is barY + 9 for 16 rows.
        int sepY = GameView.barY + (barHeight >> 2) + 1;
        graphics.setColor(0xeb1c24);
        graphics.fillRect(third, sepY, 1, barHeight >> 1);
        graphics.fillRect(third << 1, sepY, 1, barHeight >> 1);
        graphics.setColor(0xffff00);
        // Side labels are inset by the corner image width. Anchors are 20 (TOP|LEFT), 24
        // (TOP|RIGHT) and 17 (TOP|HCENTER) for the centre.
        int iconW = Resources.bottomImage.getWidth(); // space regions
        if (leftLabel != null) {
            AnimatedIcon.drawText(leftLabel, iconW, textY, 20, graphics);
        }
        if (this.rightLabel != null) {
            AnimatedIcon.drawText(this.rightLabel, screenWidth - iconW, textY, 24, graphics);
        }
        int flashValue;

        if (flashing) {                         // cờ nhấp nháy
            // Tracing from 0: the values -1 to -8 hide the centre label, then the reset to 16
            // shows it down to 0. That gives 17 shown and 8 hidden frames per cycle. When not
            // flashing the counter is forced to 0, so the label stays visible.
            if (flashCounter <= -8) {
                flashValue = 16;
            } else {
                flashCounter = flashValue = flashCounter - 1;
            }
        } else {
            flashValue = 0;
        }
        flashCounter = flashValue;
        if (centerLabel != null && flashCounter >= 0) { // vẽ nhãn giữa
            AnimatedIcon.drawText(centerLabel, screenWidth >> 1, textY, 17, graphics);
        }

        if (isRootScreen()) {           // màn hình gốc
            paintCounters(graphics);
        }
    }

    /**
     * Draws the corner image at the four corners of the rectangle: as is at the top left, then
     * rotated 90, 180 and 270 degrees with matching anchors.
     */
    static void drawSoftKey(int x, int y, int width, int height, Graphics g) {
        int iconWidth = Resources.bottomImage.getWidth();
        int iconHeight = Resources.bottomImage.getHeight();
        g.drawImage(Resources.bottomImage, x, y, 20);
        g.drawRegion(Resources.bottomImage, 0, 0, iconWidth, iconHeight, 5, x + width, y, 24);
        g.drawRegion(Resources.bottomImage, 0, 0, iconWidth, iconHeight, 3, x + width, y + height, 40);
        g.drawRegion(Resources.bottomImage, 0, 0, iconWidth, iconHeight, 6, x, y + height, 36);
    }

    private boolean isRootScreen() {
        // Only the top screen counts, and login and component screens are excluded even when they
        // are on top.
        if (!(this instanceof LoginScreen)
                && this == GameCore.instance.getTopScreen()
                && !(this instanceof ComponentScreen)) {
            return true;
        }
        return false;
    }

    protected static void paintCounters(Graphics graphics) {
        int offset = 0;

        if (NotificationScreen.itemCount != 0) {
            // Space taken by the notification number and icon plus a 4-pixel gap. The chat counter
            // is shifted left by this amount so the two do not overlap.
            offset = AnimatedIcon.textWidth(String.valueOf(NotificationScreen.itemCount))
                    + Resources.notifyImage.getWidth() + 4;

            // While the countdown is positive, each frame decrements it and draws only if the low
            // four bits exceed 5. For example, 10 becomes 9 and draws, while 6 becomes 5 and
            // hides. The icon blinks until the countdown reaches 0.
            if (livesFlashCounter <= 0 || (--livesFlashCounter & 0xf) > 5) {
                // Anchor 10 is VCENTER|RIGHT, so the number ends just left of the icon and the
                // icon ends at the right edge. Both are centred on half the taller of the icon and
                // the text.
                int iconY = Math.max(Resources.notifyImage.getHeight(), AnimatedIcon.lineHeight()) >> 1;
                graphics.setColor(0xffffff);
                Resources.numberFont.drawString(String.valueOf(NotificationScreen.itemCount),
                        screenWidth - Resources.notifyImage.getWidth() - 1, iconY, 10, graphics);
                graphics.drawImage(Resources.notifyImage, screenWidth, iconY, 10);
            }
        }

        if (ChatScreen.pendingCount != 0
                && (coinsFlashCounter <= 0 || (--coinsFlashCounter & 0xf) > 5)) {
            int iconY = Math.max(Resources.msgImage.getHeight(), AnimatedIcon.lineHeight()) >> 1;
            graphics.setColor(0xffffff);
            Resources.numberFont.drawString(String.valueOf(ChatScreen.pendingCount),
                    screenWidth - Resources.msgImage.getWidth() - offset - 1, iconY, 10, graphics);
            graphics.drawImage(Resources.msgImage, screenWidth - offset, iconY, 10);
        }
    }

    public abstract boolean handleSoftKey(int key);

    protected final boolean handleSoftKeyAction(int key) {
        if (key == -22) {
            if (this.rightLabel != null) {
                return GameCore.instance.dispatchEvent(rightCommand);
            }
        } else if (centerLabel != null || leftLabel != null) {
            if (key == -8 || key == -19) {
                return GameCore.instance.dispatchEvent(leftCommand);
            }

            // Left soft key: with no backTarget it is replayed as -8 through the subclass handler.
            // A ListPanel target opens a dialog instead; any other target must be a Command2.
            if (key == -21) {
                if (backTarget == null) {
                    return handleSoftKey(-8);
                }
                if (leftLabel != null) {
                    if (backTarget instanceof ListPanel) {
                        Dialog.box((ListPanel) backTarget, "Chọn", "Đóng");
                        return false;
                    }
                    return GameCore.instance.dispatchEvent((Command2) backTarget);
                }
            }
        }
        return false;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void paint(Graphics graphics) {
        paintBackground(graphics);
        paintBottomBar(graphics);
    }

    public static void paintTopBar(Graphics graphics) {
        graphics.setColor(0xab0000);
        // The fill starts at -1 and is two pixels wider so it covers the edges. Its last row,
        // topBarY - 1, is redrawn as the light red line, with the black line on topBarY below it.
        graphics.fillRect(-1, -1, screenWidth + 2, topBarY + 1);
        graphics.setColor(0);
        graphics.drawLine(0, topBarY, screenWidth, topBarY); // nét đen
        graphics.setColor(0xeb1c24);
        graphics.drawLine(0, topBarY - 1, screenWidth, topBarY - 1);
    }
}
