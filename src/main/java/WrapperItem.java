import javax.microedition.lcdui.Graphics;

/**
 * A tab of ChatScreen's tab strip. The tab shows its title (label); content, a ChatPanel or the
 * FriendListScreen, is the body the screen paints and passes input to while the tab is selected.
 */
final class WrapperItem extends MenuItem {
    MenuItem content;
    private ChatScreen owner;

    public WrapperItem(String title, MenuItem content, ChatScreen owner) {
        this.label = title;
        this.content = content;
        this.owner = owner;
    }

    /** Places the body; a conversation then gets the messages stored for it. */
    public final void init() {
        layoutContent();
        if (content instanceof ChatPanel) {
            ChatScreen.restoreMessages(label, (ChatPanel) content);
        }
    }

    /**
     * The body fills the screen's panel. A ChatPanel keeps the top bar free itself; the friend
     * list starts below the bar.
     */
    public final void layoutContent() {
        int top = content instanceof ChatPanel ? 0 : GameView.topBarY;
        content.setBounds(owner.x, owner.y + top, owner.panelWidth, owner.panelHeight - top);
        if (content instanceof FriendListScreen) {
            ((FriendListScreen) content).refreshList();
        }
    }

    /** The friend row of a conversation tab (null when the partner is not in the friend list). */
    public final ProgressItem getState() {
        return ((ChatPanel) content).friend;
    }

    /**
     * The body takes the focus with the tab and sets the screen's soft key labels. Selecting a
     * conversation counts its messages as read.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        content.setFocused(focused);
        if (focused && content instanceof ChatPanel) {
            ((ChatPanel) content).pendingCount = 0;
        }
    }

    /** A tab is as wide as its title plus a margin and one and a half lines tall. */
    protected final int layoutItem(int availableWidth) {
        if (needsLayout(availableWidth)) {
            markLaidOut(availableWidth);
            packedSize = (theme.getStringWidth(label) + 12) << 16 | AnimatedIcon.lineHeight() * 3 >> 1;
        }
        return packedSize;
    }

    public final void paint(Graphics g) {
        if (focused) {
            g.setColor(0xcc0000);
            g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        }
        g.setColor(focused ? 0xffff00 : 0xffffff);
        theme.drawString(label, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER, g);
    }
}
