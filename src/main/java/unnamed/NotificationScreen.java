/*
 * Shows a popup list of notifications, inset from the screen edges, with a menu to view, delete,
 * delete all or close. handlePacket puts new notifications at the top, or moves an updated unread
 * one there. The static messageCount mirrors the list size for other code. Deletions run twice:
 * the first call shows a confirm dialog that carries a consumed clone of the command, and the
 * second call does the removal. onKeyPressed records the selected item so the delete command knows
 * its target.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class NotificationScreen extends GameSettings {
    PagedList messages;
    private String lastSummary;
    public static int messageCount = 0;
    private MenuItem focusedItem = null;

    public NotificationScreen() {
        // The same inset, one sixteenth of screen width, is used on all sides; for example,
        // screenWidth 240 gives 15 and a width of 210.
        int m = screenWidth / 16;
        super.x = m;
        super.y = m;
        super.width = screenWidth - (super.x << 1);
        super.height = screenHeight - (super.y << 1);
        // messages is still null here, so this call does nothing because of the null check in
        // clearList.
        this.clearList();
        this.messages = new PagedList("Thông báo", new ObjectList(10));
        super.title = "Menu";
        PagedList menuList = new PagedList(10);
        menuList.addItem(new MenuItem("Xem", -101));
        menuList.addItem(new MenuItem("Xóa", -1023));
        menuList.addItem(new MenuItem("Xóa tất cả", -1025));
        menuList.addItem(new MenuItem("Đóng", -11));
        super.menu = menuList;
        super.subtitle = ImageManager.menuTitles[31];
        super.backCommand = new Command2(-11);
    }

    public final void relayout() {
        this.messages.refresh();
        this.messages.fitHeight(super.width);
        this.messages.layout(super.x, super.y, super.width, super.height);
        this.messages.setSelected(true);
    }

    /**
     * Concatenating with "" turns null into "null", so a null summary still compares as a string.
     * Any change clears the list and resets the count.
     */
    public final void setSummary(String summary) {
        if (!(summary = "" + summary).equals(this.lastSummary)) {
            this.clearList();
            messageCount = 0;
            new FriendChatScreen();
        }

        this.lastSummary = summary;
    }

    /**
     * Hides the screen first, then shows it again only if there is something to list; otherwise a
     * message dialog appears.
     */
    public final void showNotifications() {
        GameCore.controller.hide(this);
        if (this.messages.getItems().isEmpty()) {
            Dialogs.showMessage("Không có thông báo mới");
        } else {
            GameCore.controller.show(this);
        }
    }

    public final void clearList() {
        if (this.messages != null) {
            this.messages.clearItems();
            messageCount = 0;
        }
    }

    public final void paint(Graphics g) {
        this.messages.paintItems(g);
    }

    public final void onKey(byte event, int x, int y) {
        if (this.messages.getItems().isEmpty()) {
            GameCore.controller.hide(this);
        } else {
            this.messages.onPointer(event, x, y);
        }

    }

    /**
     * Only packets with attribute 122 "1" are handled. A packet that is already consumed is not
     * inserted again, but messageCount is still refreshed.
     */
    public final void handlePacket(Command2 packet) {
        if ("1".equals(packet.getAttribute(122))) {
            NotificationItem copy;
            if (!packet.isConsumed()) {
                packet.consume();
                copy = null;
                // An unread notification from the same source is updated and moved to the top
                if (packet.getAttribute(116).equals("1")) {
                    for(int i = 0; i < this.messages.getItems().size(); ++i) {
                        NotificationItem item = (NotificationItem)this.messages.getItems().get(i);
                        boolean found = false;
                        if (item.unread.equals("1") && item.sourceId.equals(packet.getAttribute(27))) {
                            item.detail = packet.getAttribute(98);
                            ++item.count;
                            found = true;
                        }

                        if (found) {
                            this.messages.removeItem(i);
                            copy = item;
                            item.setActive(false);
                            break;
                        }
                    }
                }

                if (copy == null) {
                    copy = new NotificationItem(packet, this);
                }

                this.messages.insertItem(copy, 0);
                // Inserting at index 0 shifts every item down, so adding 1 keeps the same item
                // selected, clamped to the last index.
                this.messages.setSelectedIndex(Math.min(this.messages.getSelectedIndex() + 1, this.messages.getItems().size() - 1));
                this.relayout();
                super.cooldown = 100;
            }

            messageCount = this.messages.getItems().size();
        }
    }

    /**
     * Commands -1025 and -1023 first ask for confirmation; the dialog's consumed clone comes back
     * here and then does the work. Command -101 acts as pressing key -8.
     */
    public final boolean handleCommand(Command2 packet) {
        switch(packet.eventType) {
            case -1025:
                if (!packet.isConsumed()) {
                    Dialogs.showSimpleConfirm("Xóa tất cả thông báo?", packet.cloneConsumed(), 0);
                    return true;
                } else {
                    this.clearList();
                    this.relayout();
                    GameCore.controller.hide(this);
                    return true;
                }
            case -1023:
                if (!packet.isConsumed()) {
                    Dialogs.showSimpleConfirm("Xóa thông báo này?", packet.cloneConsumed(), 0);
                    return true;
                } else {
                    // Removes the item that onKeyPressed stored, not the one selected now.
                    this.messages.removeItem(this.messages.getItems().indexOf(this.focusedItem));
                    this.relayout();
                    messageCount = this.messages.getItems().size();
                    if (this.messages.getItems().isEmpty()) {
                        GameCore.controller.hide(this);
                    }

                    return true;
                }
            case -101:
                this.onKeyPressed(-8);
                return true;
            case -11:
                GameCore.controller.hide(this);
                return true;
            default:
                return false;
        }
    }

    public final boolean handleAlert(Command2 packet) {
        switch(packet.eventType) {
            case 59:
                GameCore.controller.hide(this);
                // Closes this screen before opening the composer with the same edge inset.
                MailComposer.open(packet, screenWidth / 16);
                return true;
            default:
                return false;
        }
    }

    /**
     * An empty list closes the screen. Otherwise the list handles the key first, and any key it
     * rejects records the selected item and goes to menu handling.
     */
    public final boolean onKeyPressed(int key) {
        if (this.messages.getItems().isEmpty()) {
            GameCore.controller.hide(this);
            return true;
        } else if (this.messages.handleKey(key)) {
            return true;
        } else {
            this.focusedItem = this.messages.getSelectedItem();
            return this.handleMenuKey(key);
        }
    }
}
