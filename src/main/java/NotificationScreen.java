/*
 * Shows the list of incoming notifications, with a menu to view, delete or close them.
 * handleNotification inserts or merges entries at the top of menuList and calls onExit to lay the
 * list out again, and the static itemCount follows the list size after each change. Deletions run
 * through handleCommand in two passes: a confirmation dialog first, then the actual removal once a
 * read-only command arrives. The screen closes whenever the list is found empty.
 */
import javax.microedition.lcdui.Graphics;

public final class NotificationScreen extends GameView {
    /**
     * Follows the number of entries in menuList; it is reset to 0 when the title changes or when
     * all entries are deleted.
     */
    public static int itemCount = 0;
    ListPanel menuList;

    private String title;
    private int contentWidth, contentHeight;
    /**
     * Entry that was active when a soft key fell through to handleSoftKeyAction; the single-delete
     * command removes this entry.
     */
    private MenuItem selectedItem = null;

    public NotificationScreen() {
        // The margin is one sixteenth of the screen width on every side: screenWidth 240 gives x =
        // y = 15 and a content width of 210.
        x = y = screenWidth / 16;
        contentWidth = screenWidth - (x << 1);
        contentHeight = barY - (y << 1);
        // menuList is still null at this point, so the guard inside clearItems makes this call do
        // nothing.
        clearItems();
        menuList = new ListPanel("Thông báo", new ObjectList(10));
        leftLabel = "Menu";
        ListPanel menu;
        (menu = new ListPanel(10)).addItem(new MenuItem("Xem", -101));
        menu.addItem(new MenuItem("Xóa", -1023));
        menu.addItem(new MenuItem("Xóa tất cả", -1025));
        menu.addItem(new MenuItem("Đóng", -11));
        // The four-entry menu becomes backTarget, and its commands come back through
        // handleCommand.
        this.backTarget = menu;
        this.rightLabel = Resources.menuLabels[28];
        this.rightCommand = new Command2(-11);
    }

    /**
     * Measures the list again and places it in the content box; every list change below calls
     * this, so new or removed entries get laid out.
     */
    public final void onExit() {
        menuList.invalidateLayout();
        menuList.measureWidth(contentWidth);
        menuList.setBounds(x, y, contentWidth, contentHeight);
        menuList.setFocused(true);
    }

    public final void setTitle(String title) {
        // A different title, including the first one while this.title is still null, drops every
        // entry and resets the count; the title is later stamped into each notification.
        if (!title.equals(this.title)) {
            clearItems();
            itemCount = 0;
        }

        this.title = title;
    }

    public final void open() {
        // Removing the screen first means it is pushed afresh when there are entries, and stays
        // closed with a message when there are none.
        GameCore.instance.removeScreen(this);
        if (this.menuList.getItems().isEmpty()) {
            Dialog.message("Không có thông báo mới");
        } else {
            GameCore.instance.pushScreen(this);
        }
    }

    private void clearItems() {
        if (this.menuList != null) {
            this.menuList.clearItems();
        }

    }

    public final void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        this.menuList.paint(graphics);
    }

    public final void dispatchInput(byte type, int pointerX, int pointerY) {
        if (this.menuList.getItems().isEmpty()) {
            GameCore.instance.removeScreen(this);
        } else {
            this.menuList.handleKey(type, pointerX, pointerY);
        }

    }

    public final void handleNotification(Command2 notification) {
        // Only notifications whose parameter 122 is "1" are handled; one already carrying
        // parameter -800 was added before and only refreshes itemCount.
        if ("1".equals(notification.getParam(122))) {
            if (notification.getParam(-800) == null) {
                notification.setParam(-800, this.title + "");
                MenuEntryItem entryItem = null;
                // When parameter 116 is "1", a matching entry is taken out of the list so that it
                // is re-inserted at the top below, rather than added a second time.
                if (notification.getParam(116).equals("1")) {
                    for (int index = 0; index < this.menuList.getItems().size(); ++index) {
                        MenuEntryItem candidate = (MenuEntryItem) this.menuList.getItems().get(index);
                        boolean merged = false;
                        // an existing entry flagged "1" with the same title takes over the new message
                        if (candidate.extraText.equals("1") && candidate.title.equals(notification.getParam(27))) {
                            candidate.subtitle = notification.getParam(98);
                            ++candidate.count;
                            merged = true;
                        }

                        if (merged) {
                            this.menuList.removeItem(index);
                            entryItem = candidate;
                            entryItem.setFocused(false);
                            break;
                        }
                    }
                }

                if (entryItem == null) {
                    entryItem = new MenuEntryItem(this, notification);
                }

                this.menuList.insertItem(entryItem, 0);
                // Inserting at index 0 pushes every row down one, so the active index moves by one
                // to stay on the same entry, capped at the last row: active 2 in a list that now
                // holds 6 becomes 3.
                int selected = this.menuList.getActiveIndex();
                this.menuList.setActiveIndex(Math.min(selected + 1, this.menuList.getItems().size() - 1));
                this.onExit();
                livesFlashCounter = 100;
            }
            itemCount = this.menuList.getItems().size();
        }
    }

    public final boolean handleCommand(Command2 command) {
        switch (command.commandId) {
            case -1025:
                // A command that is not read-only only asks for confirmation and passes a
                // read-only copy; the deletion below runs only when a read-only command arrives.
                if (!command.isReadOnly()) {
                    Dialog.confirm("Xóa tất cả thông báo?", command.copyReadOnly(), 0);
                    return true;
                }

                this.menuList.clearItems();
                itemCount = 0;
                this.onExit();
                GameCore.instance.removeScreen(this);
                return true;
            case -1023:
                if (!command.isReadOnly()) {
                    Dialog.confirm("Xóa thông báo này?", command.copyReadOnly(), 0);
                    return true;
                }

                // selectedItem was recorded by handleSoftKey; once the last entry is gone, the
                // screen closes.
                this.menuList.removeItem(this.menuList.getItems().indexOf(this.selectedItem));
                this.onExit();
                itemCount = this.menuList.getItems().size();
                if (this.menuList.getItems().isEmpty()) {
                    GameCore.instance.removeScreen(this);
                }

                return true;
            case -101:
                // View behaves as if key -8 had been pressed on the list.
                this.handleSoftKey(-8);
                return true;
            case -11:
                GameCore.instance.removeScreen(this);
                return true;
            default:
                return false;
        }
    }

    public final boolean handleServerReply(Command2 reply) {
        switch (reply.commandId) {
            case 59:
                GameCore.instance.removeScreen(this);
                MessageScreen messageScreen;
                (messageScreen = (new MessageScreen()).showMessage(reply, true, false)).returnToCaller = true;
                GameCore.instance.pushScreen(messageScreen);
                return true;
            default:
                return false;
        }
    }

    public final boolean handleSoftKey(int key) {
        if (this.menuList.getItems().isEmpty()) {
            GameCore.instance.removeScreen(this);
            return true;
        } else if (this.menuList.handleKey(key)) {
            return true;
        } else {
            this.selectedItem = this.menuList.getActiveItem();
            return this.handleSoftKeyAction(key);
        }
    }

    /**
     * Both accessors return the same inherited screenManager.
     */
    static SocketClient getNavigator() {
        return screenManager;
    }

    static SocketClient getScreenManager() {
        return screenManager;
    }
}
