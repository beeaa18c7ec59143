/*
 * Hosts one Cell as a screen: key and pointer input go to the cell first, and the screen removes
 * itself from GameCore once the cell is no longer visible or a scheduled expiry time has passed.
 * onExit measures the cell against the screen width and sets its bounds. Each paintBackground call
 * then moves scrollY halfway toward viewHeight before placing and painting the cell.
 */
import javax.microedition.lcdui.Graphics;

public class ComponentScreen extends GameView {
    protected Cell content;
    int viewHeight;
    private int scrollY;
    /**
     * Zero means no expiry; paintBackground only checks a non-zero value.
     */
    private long expireTime = 0L;

    public ComponentScreen() {}

    ComponentScreen(Cell cell) {
        content = cell;
        cell.visible = true;
    }

    public final void scheduleExpiry(int timeout) {
        this.expireTime = GameCore.getLastTime() + timeout;
    }

    /**
     * The cell gets the key first, and only a key it declines reaches handleSoftKeyAction, whose
     * true result hides the cell and so closes the screen; the method always returns false.
     */
    public boolean handleSoftKey(int key) {
        if (!content.handleKey(key)) {
            if (handleSoftKeyAction(key)) {
                content.visible = false;
            }
        }
        if (!content.visible) {
            GameCore.instance.removeScreen(this);
        }
        return false;
    }

    public void dispatchInput(byte type,
                              int x,
                              int y) {
        content.handleKey(type, x, y);
        if (!content.visible) {
            GameCore.instance.removeScreen(this);
        }
    }

    public void paintBackground(Graphics g) {
        if (expireTime != 0L && expireTime < GameCore.getLastTime()) {
            GameCore.instance.removeScreen(this);
            return;
        }

        // onExit resets scrollY, so the saved value is restored to keep a width change from
        // restarting the grow animation.
        if (content.needsLayout(screenWidth)) {
            int oldScrollY = scrollY;
            onExit();
            scrollY = oldScrollY;
        }

        // Grow halfway towards the full view height each frame
        int oldScrollY = scrollY;
        int targetHeight = this.viewHeight;
        // Integer halving reaches the target exactly: with viewHeight 100 and scrollY 0 it runs
        // 50, 75, 88, 94, 97, 99, 100.
        scrollY = targetHeight - (targetHeight - oldScrollY) / 2;
        int y = XteaCipher.alignY(content.gap, barY, scrollY);
        content.setBounds(content.x, y, content.width, scrollY);
        content.paint(g);
    }

    public boolean handleCommand(Command2 command) {
        return false;
    }

    public boolean handleServerReply(Command2 command) {
        return false;
    }

    public void onExit() {
        int contentWidth = content.measureWidth(screenWidth);
        int halfScreen = (barHeight + screenHeight) >> 1;
        int contentHeight = content.measureHeight(screenWidth);
        // The view is capped at half of barHeight plus screenHeight.
        viewHeight = Math.min(contentHeight, halfScreen);
        // Expanded content starts at full height and skips the grow animation.
        scrollY = content.expanded ? this.viewHeight : 0;
        int x = XteaCipher.alignX(content.gap, screenWidth, contentWidth);
        content.setBounds(x, 0, contentWidth, viewHeight);
        content.setFocused(true);
    }

    public void onEnter() {
        content.setFocused(false);
    }
}
