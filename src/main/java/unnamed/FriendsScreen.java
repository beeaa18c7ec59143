/*
 * Shows the user's friends, fetched page by page from the server with a filter, offset and page
 * size. A response of type 42 is a chain of commands: its head carries the paging counters and
 * each chained command becomes a ListItem in pending. refresh copies pending into the displayed
 * PagedList, applies the online-only filter and links items to open chat windows. handleCommand
 * turns menu and list actions (filter tabs, add, accept, remove, paging) into requests, and
 * handleResponse updates the list from the replies. paint periodically compares the visible items,
 * loading images only for newly shown ones and clearing details of items scrolled away.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;

public final class FriendsScreen extends com.zalvano.core.MenuItem {

    /**
     * Displayed list, filled only by refresh from pending.
     */
    PagedList list;
    /**
     * Sent as attribute 102; the tab menu uses "-1", "1", "0" and "2".
     */
    private String filter = "-1";
    /**
     * Menu order differs from index order: index 0 maps to filter -1, 2 to 1, 1 to 0 and 3 to 2.
     */
    private String[] tabNames = {"Tất cả bạn bè", "Lời mời", "Bằng hữu", "Đã mời"};
    private String subtitle = "";
    private FriendChatScreen chatScreen;
    /**
     * offset, total and pageSize come from the last page response.
     */
    private int offset;
    private int total;
    private int pageSize;
    /**
     * Sent as the page size of each request and used as the step for going back a page.
     */
    private int maxPerPage = 1000;
    /**
     * Gates the visible-item comparison in paint.
     */
    public boolean active = true;
    private boolean wideScreen;
    /**
     * Items that were visible at the last comparison in paint.
     */
    private ObjectList friends = new ObjectList(10);
    /**
     * First and last visible objects at the last comparison, compared by identity.
     */
    private Object lastList;
    private Object lastSelection;
    /**
     * Time before which paint skips the comparison; input pushes it forward.
     */
    private long nextRefresh;
    boolean loaded = false;
    boolean onlineOnly = false;
    /**
     * All items of the last page response, including offline ones, so refresh can filter again
     * without a request.
     */
    private ObjectList pending = new ObjectList(10);
    /**
     * Item that accept, remove and status commands act on.
     */
    ListItem selected;

    public FriendsScreen(FriendChatScreen screen) {
        this.chatScreen = screen;
        list = new PagedList(new ObjectList(5));
        wideScreen = GameSettings.screenWidth >= 240;
    }

    // Load one page
    public final void loadPage(int offset, String letter, String message) {
        // The reply arrives through handleResponse case 42; the notice is shown meanwhile.
        Command2 request = new Command2(42);
        request.setAttribute(102, letter);
        request.setAttribute(95, offset + "");
        request.setAttribute(75, maxPerPage + "");
        ImageManager.connection.send(request);
        Dialogs.showNotice(message);
    }

    @Override
    public final void setActive(boolean value) {
        super.setActive(value);
        if (value) {
            this.chatScreen.leftLabel = "Thoát";
        }
        this.chatScreen.subtitle = subtitle;
    }

    public final boolean handleCommand(Command2 command) {
        switch (command.eventType) {
            case -1022:
                // Builds the filter menu; each entry carries command 42 with a different attribute
                // 102, and a fifth entry issues -1031 with a label chosen by onlineOnly.
                PagedList tabs = new PagedList(4);
                Command2 tabCommand = new Command2(42);
                tabCommand.setAttribute(95, "0");
                tabCommand.setAttribute(75, this.maxPerPage + "");
                tabCommand.setAttribute(102, "-1");
                // Entries take tabCommand.copy() before attribute 102 is overwritten for the next
                // tab; only the last entry takes tabCommand itself.
                tabs.addItem(new MenuItem(this.tabNames[0], tabCommand.copy()).build());
                tabCommand.setAttribute(102, "1");
                tabs.addItem(new MenuItem(this.tabNames[2], tabCommand.copy()).build());
                tabCommand.setAttribute(102, "0");
                tabs.addItem(new MenuItem(this.tabNames[1], tabCommand.copy()).build());
                tabCommand.setAttribute(102, "2");
                tabs.addItem(new MenuItem(this.tabNames[3], tabCommand).build());
                tabs.addItem(new MenuItem((this.onlineOnly ? "Hiện tất cả" : "Ẩn offline"), new Command2(-1031)).build());
                tabs.style = 3;
                Dialogs.createAction(tabs, null, null, "Hủy", null, "Chọn", null);
                return true;
            case -1019:
                // The name box is bound to command 60, which case 60 handles on submit.
                Command2 addCmd = new Command2(60);
                VietnameseTextBox tb = new VietnameseTextBox(null, "Tên tài khoản", addCmd, 0, 32, 0, false);
                tb.style = 33;
                Dialogs.createLabel(tb, "Gửi", "Hủy");
                return true;
            case 60:
                String targetName = ((VietnameseTextBox) command.source).getText();
                // A nonzero checkLength result rejects the name and shows the length and character
                // rules.
                if (StringUtil.checkLength(targetName) != 0) {
                    Dialogs.showMessage("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự, chỉ được sử dụng ký tự a-z, A-Z, 0-9, và dấu gạch dưới, KHÔNG phân biệt chữ hoa chữ thường");
                    return false;
                }
                // The submitted command itself carries the name as attribute 16 and is sent.
                command.setAttribute(16, targetName);
                sendRequest(command);
                Dialogs.showNotice("Đang gửi yêu cầu");
                return true;
            case 78:
                // With an empty list the command is consumed; otherwise it is tagged with the
                // selected item's status and returns false so other handlers continue.
                if (this.list.getItems().isEmpty()) {
                    return true;
                }
                command.setAttribute(102, "" + this.selected.status);
                command.source = this.selected;
                return false;
            case -1024:
                // Confirming issues command 41, handled below.
                Dialogs.showSimpleConfirm("Xóa người bạn này?", new Command2(41), 0);
                return true;
            case -1021:
                // Records the clicked item; status other than 1 sends command 78 for it, status 1
                // goes to the chat screen as -1028.
                this.selected = (ListItem) command.source;
                if (((ListItem) command.source).status != 1) {
                    Command2 g = new Command2(78);
                    g.consume();
                    g.source = command.source;
                    return GameCore.network.send(g);
                }
                return this.chatScreen.onCommand(new Command2(-1028));
            case -1008:
                // Stays put only when one page holds everything from offset 0; otherwise wraps,
                // e.g. offset 1000, pageSize 200, total 1200 gives (1200) % 1200 = 0.
                if (offset + pageSize == total && offset == 0) {
                    return true;
                } else {
                    this.loadPage((offset + pageSize) % total, this.filter, "Trang tiếp");
                    return true;
                }
            case -1006:
                if (offset == 0) {
                    return true;
                }
                // Steps back maxPerPage, floored at 0: offset 1500 gives 500, offset 400 gives 0.
                loadPage(Math.max(offset - maxPerPage, 0), filter, "Trang trước");
                return true;
            case -1005:
                this.loadPage(this.offset, this.filter, "Đang cập nhật danh sách");
                return true;
            case 40:
                // Accept and remove both use the selected item's title as attribute 16.
                Command2 acceptCmd = new Command2(40);
                acceptCmd.setAttribute(16, this.selected.title);
                sendRequest(acceptCmd);
                return true;
            case 41:
                if (this.list.getItems().isEmpty()) {
                    Dialogs.showMessage("Không có bạn bè");
                    return true;
                } else {
                    Command2 rejectCmd = new Command2(41);
                    rejectCmd.setAttribute(16, this.selected.title);
                    sendRequest(rejectCmd);
                    return true;
                }
            case 42:
                // Filter entries from the tab menu are sent unchanged.
                sendRequest(command);
                return true;
            default:
                return false;
        }
    }

    public final void refresh() {
        // Rebuilds the displayed list from pending, resetting each item.
        this.list.clearItems();
        GameCore.network.flush();
        this.list.setHeight(GameSettings.screenHeight);
        this.subtitle = null;
        int size = this.pending.size();
        for (int i = 0; i < size; i++) {
            ListItem fl = (ListItem) this.pending.get(i);
            fl.reset();
            if (!this.onlineOnly || fl.online) {
                this.list.addItem(fl);
                // If a chat window is opened we need to update the status
                for (int j = 1; j < this.chatScreen.chatWindows.getCount(); j++) {

                    FramedItem fi = (FramedItem) this.chatScreen.chatWindows.getItems().get(j);

                    if (fi.title.equals(fl.title)) {
                        ChatScreen cs = (ChatScreen) fi.content;
                        // The open chat gets the current item as host, and its unread count marks
                        // the item.
                        cs.host = fl;
                        if (cs.unreadCount > 0) {
                            fl.hasUnread = true;
                        }
                        break;
                    }
                }
            }
        }
        this.list.rebuild();
        layout();
    }

    public final boolean handleResponse(Command2 command) {
        switch (command.eventType) {
            case 60:
                GameCore.network.flush();
                Dialogs.showMessage(command.getAttribute(68));
                return true;
            case 40:
                GameCore.network.flush();
                // Attribute 11 equal to "0" counts as success; the last item with that title is
                // marked status 1.
                if (command.getAttribute(11).equals("0")) {
                    String title2 = command.getAttribute(16);
                    for (int i = this.list.getItems().size() - 1; i >= 0; i--) {
                        ListItem li = (ListItem) this.list.getItems().get(i);
                        if (li.title.equals(title2)) {
                            li.status = 1;
                            break;
                        }
                    }
                }
                Dialogs.showMessage(command.getAttribute(68));
                return true;

            case 41:
                GameCore.network.flush();
                Dialogs.showMessage(command.getAttribute(68));
                if (command.getAttribute(11).equals("0")) {
                    String title2 = command.getAttribute(16);
                    // Runs backward so removing index i does not skip items; every match leaves
                    // both list and pending.
                    for (int i = this.list.getItems().size() - 1; i >= 0; i--) {
                        com.zalvano.core.MenuItem tf = (com.zalvano.core.MenuItem) this.list.getItems().get(i);
                        if (tf.title.equals(title2)) {
                            this.list.removeItem(i);
                            this.pending.remove(tf);
                            this.list.setBounds(this.x, this.y, this.list.preferredWidth(this.width), this.height);
                            this.list.setActive(true);
                        }
                    }
                }
                return true;
            case 42:
                // Drops the old page before the counters and items of this response are read.
                this.pending.clear();

                this.loaded = false;

                Command2 m = command;

                this.pending.removeAllElements();

                this.loaded = true;

                // 101 - total number of items
                this.total = Integer.parseInt(m.getAttribute(101));
                // 75 - number of items per page
                this.pageSize = Integer.parseInt(m.getAttribute(75));
                // 95 - offset
                this.offset = Integer.parseInt(m.getAttribute(95));

                // Each following command holds one list item:
                // 104 - title
                // 77 - online status 0 = offline, 1 = online
                // 86 - key
                if (m.next != null) {
                    // The filter is only updated when the response holds items.
                    this.filter = m.getAttribute(102);
                    // Fails on a non-numeric filter
                    Integer.parseInt(this.filter);

                    // All items share this one -1021 command.
                    Command2 gotoFriendCmd = new Command2(-1021);

                    for (Command2 item = m.next; item != null; item = item.next) {
                        // Attribute 96 defaults to ""; an item is online when attribute 77 is "1".
                        ListItem fli = new ListItem(item.getAttribute(104), StringUtil.orDefault(item.getAttribute(96), ""),
                                item.getAttribute(77).equals("1"), gotoFriendCmd, item.getAttribute(102), item.getAttribute(105), item.getAttribute(79),
                                item.getAttribute(70));
                        fli.key = item.getAttribute(86);

                        this.pending.add(fli);

                    }


                }
                this.refresh();
                return true;
            case 78: {
                String name = command.getAttribute(104);
                // Status 4 is reported when the name is not in the displayed list; returning false
                // lets other handlers see the command.
                int status = 4;
                for (int i = 0; i < this.list.getItems().size(); i++) {
                    if (name.equals(this.list.getItem(i).title)) {
                        status = ((ListItem) this.list.getItem(i)).status;
                        break;
                    }
                }
                command.setAttribute(102, "" + status);
                return false;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (this.active && wideScreen) {
            if (nextRefresh < GameCore.currentTime()) {

                Object current = list.getFirstVisible();
                Object lastSel = list.getLastVisible();
                // Compares only when the first or last visible item changed since the last pass.
                if (lastList != current || lastSelection != lastSel) {
                    lastList = list.getFirstVisible();
                    lastSelection = list.getLastVisible();

                    ObjectList old = this.friends;

                    // newFriends is trimmed below into the load list, while friends keeps the full
                    // visible set; each comes from its own call.
                    ObjectList newFriends = FriendsScreen.this.list.getVisibleItems();
                    this.friends = FriendsScreen.this.list.getVisibleItems();
                    int newSize = newFriends.size();
                    /*
                     * Remove old items which already exists on visible friends
                     */
                    while (--newSize >= 0) {
                        ListItem fg = (ListItem) newFriends.get(newSize);
                        // Not new visible
                        if (old.contains(fg)) {
                            newFriends.removeAt(newSize);
                            continue;

                        }
                        int oldSize = old.size();
                        while (--oldSize >= 0) {
                            ListItem oldfg = (ListItem) old.get(oldSize);
                            // A different object with an old item's key passes its detail to the
                            // old object and leaves the load list; with a null detail it stays to
                            // be loaded.
                            if (fg.key.equals(oldfg.key)) {
                                if (fg.detail != null) {
                                    oldfg.setDetail(fg.detail);
                                    newFriends.removeAt(newSize);
                                }
                                break;
                            }
                        }
                    }

                    int oldSize = old.size();
                    /*
                     * Clear the details of items that are no longer visible
                     */
                    while (--oldSize >= 0) {
                        com.zalvano.core.MenuItem fg = (com.zalvano.core.MenuItem) old.get(oldSize);
                        // Previous visible not in current visible list
                        if (!FriendsScreen.this.friends.contains(fg)) {
                            fg.detail = null;
                        }
                    }

                    // Only items left after the trimming are passed to loadImageList.
                    if (newFriends.size() > 0) {

                        Runtime.getRuntime().gc();
                        ImageManager.loadImageList(newFriends);
                        ImageManager.connection.send((Command2) null);
                    }

                }
                // Comparisons run at most every 2000 ms; key input sets the time 500 or 1000 ms
                // ahead, so they wait until input pauses.
                nextRefresh = GameCore.currentTime() + 2000L;
            }
        }
        this.list.paint(g);
    }

    public final boolean handleKey(byte type, int x, int y) {
        nextRefresh = GameCore.currentTime() + 500L;
        if (this.list.handleKey(type, x, y)) {
            return true;
        }
        return false;
    }

    public final boolean handleKeyCode(int key) {
        nextRefresh = GameCore.currentTime() + 1000L;
        if (this.list.handleKeyCode(key)) {
            return true;
        }

        // Key -20 asks to remove the selected friend
        if (key == -20 && !this.list.getItems().isEmpty()) {
            this.selected = (ListItem) this.list.getCurrent();
            return this.handleCommand(new Command2(-1024));
        }

        return false;
    }

    // Force layout
    public final void layout() {
        // Sizes the list to this item's bounds and activates it.
        this.list.setHeight(height);
        this.list.setBounds(this.x, this.y, this.list.preferredWidth(this.width), this.height);
        this.list.setActive(true);
    }

    private static void sendRequest(Command2 command) {
        ImageManager.connection.send(command);
        Dialogs.showNotice("Đang gửi yêu cầu");

    }
}
