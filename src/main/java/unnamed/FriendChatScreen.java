/*
 * Runs the friends-and-chat overlay: a tab strip of framed windows, usually led by the friend
 * list, with one chat window per user, plus a popup that slides out from under the header when a
 * message arrives for a window that is not in front. Incoming messages enter through
 * handleNetMessage. While the screen is active they go to a chat window; otherwise they are
 * buffered in a shared root session and counted once per sender until flushPending replays them.
 * Chat history lives in static sessions. The constructor loads them from record stores that share
 * storePrefix, and saveRecords writes them back and clears them, so the two alternate.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;

public final class FriendChatScreen extends GameSettings {

    /**
     * Number of text rows that fit in the chat area, recomputed by setExpanded from the current
     * height.
     */
    public static int visibleRows;
    private FriendsScreen friendsPanel;
    /**
     * Tab strip of FramedItem windows; the selected one is drawn and gets keys first, and
     * handleKey refuses to close the one at index 0.
     */
    SelectableList chatWindows;
    private String friendsLabel = "Bạn bè";
    private String chatLabel = "Trò chuyện";
    /**
     * Distinct senders with messages buffered while the screen is inactive, deduplicated through
     * seenKeys; flushPending and saveRecords reset it to zero.
     */
    public static byte unreadCount = 0;

    // RMS state
    private static ObjectList sessions;
    // holds messages that arrive while the screen is not active
    private static ChatSession rootSession;
    /**
     * When true, drawing covers the bounds with no outer clip or border; setExpanded(false) clears
     * it, which also insets the bounds by a margin and turns on the rounded border.
     */
    private boolean collapsed = true;
    /**
     * Popup hold counter: -1 means the popup has not yet reached its resting place, then it counts
     * down from 50 to 0 before the popup slides back.
     */
    private int pulseTimer;
    private int scrollY;
    /**
     * Pixels the popup moves per frame; Integer.MAX_VALUE means no popup is showing, 0 means it is
     * resting and a negative value means it is retracting.
     */
    private int scrollSpeed = Integer.MAX_VALUE;
    private SpeechBubble popup;
    /**
     * Receives every pointer event after a gesture starts, either the tab strip or the selected
     * window's content, until the next start picks again.
     */
    private Component touchTarget;
    /**
     * Set only when a gesture starts outside the tab strip, so only those gestures can end in a
     * tab swipe.
     */
    private boolean dragging = false;
    private int dragStartX;
    private int dragStartY;
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Comma-terminated sender names already counted in unreadCount, such as "ann,bob,"; membership
     * is tested with indexOf on the name plus a comma.
     */
    private static String seenKeys = "";
    /**
     * The constructor reads every record store whose name starts with this; saveRecords writes to
     * this prefix followed by 0, 1, 2 and so on.
     */
    private static String storePrefix = "$$$chatRMS";
    /**
     * Most recently constructed screen, used by the static entry points setExpanded and
     * handleNetMessage; saveRecords sets it to null.
     */
    private static FriendChatScreen instance;

    public FriendChatScreen() {
        friendsPanel = new FriendsScreen(this);
        chatWindows = new SelectableList();
        leftLabel = "Menu";
        command = new Message(-11);
        rightLabel = "Thoát";
        nativeTextInput = "";
        active = false;
        // Writes out any sessions still held from a previous screen and leaves sessions null, so
        // the load below always starts from a fresh list.
        saveRecords();
        instance = this;
        if (sessions == null) {
            seenKeys = "";
            sessions = new ObjectList();
            // Buffer for messages received while inactive; replaced below by a stored session of
            // the same name if one is loaded.
            rootSession = new ChatSession("*****");
            String[] storeNames = RecordStore.listRecordStores();
            int i = -1;
            // Walks every record store name; each continue advances to the next name, and when i
            // runs past the array control drops to the root-session step and breaks.
            while (true) {
                i++;
                if (i < storeNames.length) {
                    RecordStore rs;
                    // Only stores with the chat prefix are read; openStore creates a missing one,
                    // so null here means the store could not be opened at all.
                    if (storeNames[i].startsWith(storePrefix)
                            && (rs = openStore(storeNames[i])) != null) {
                        try {
                            try {
                                RecordEnumeration enm = rs.enumerateRecords(null, null, true);
                                while (enm.hasNextElement()) {
                                    int recId = enm.nextRecordId();
                                    byte[] recData;
                                    ByteStream bs;
                                    // A record is taken only when its first string matches the
                                    // logged-in user; records belonging to other users stay in the
                                    // store.
                                    if ((recData = rs.getRecord(recId)) != null
                                            && (bs = new ByteStream(recData))
                                            .readString((byte) 1)
                                            .equals(LoginScreen.savedUser)) {
                                        ChatSession session = new ChatSession();
                                        ChatSession target = session;
                                        session.name = bs.readString((byte) 1);
                                        // The entry count is a single byte, and each entry is
                                        // three strings followed by a long timestamp.
                                        int count = bs.readByte();
                                        while (--count >= 0) {
                                            target.records.add(new ServerInfo(
                                                    bs.readString((byte) 1),
                                                    bs.readString((byte) 1),
                                                    bs.readString((byte) 0),
                                                    bs.readLong()));
                                        }
                                        sessions.add(target);
                                        // The record is deleted once loaded, so the session exists
                                        // only in memory until saveRecords writes it back.
                                        rs.deleteRecord(recId);
                                    }
                                }
                            } catch (Exception e1) {
                                // Any read failure closes and deletes the whole store, including
                                // other users' records, and moves on to the next name.
                                try {
                                    rs.closeRecordStore();
                                } catch (Exception e2) {
                                }
                                try {
                                    RecordStore.deleteRecordStore(storeNames[i]);
                                } catch (Exception e2) {
                                }
                                continue;
                            }
                            continue;
                        } finally {
                            // Runs on both continue paths, so a store that the failure branch
                            // already closed is closed a second time, with the exception ignored.
                            try {
                                rs.closeRecordStore();
                            } catch (Exception e1) {
                            }
                        }
                    }
                    continue;
                }
                // A loaded session with the root session's name replaces the fresh one, so
                // buffered messages survive a restart; if several match, the last one wins.
                boolean rootFound = false;
                for (int i1 = 0; i1 < sessions.size(); i1++) {
                    ChatSession candidate;
                    if ((candidate = (ChatSession) sessions.get(i1)).name.equals(rootSession.name)) {
                        rootSession = candidate;
                        rootFound = true;
                    }
                }
                // Each distinct sender in the stored root records counts once: records from ann,
                // bob and ann add 2 to unreadCount and leave seenKeys as "ann,bob,".
                if (rootSession.records.size() > 0) {
                    for (int j = 0; j < rootSession.records.size(); j++) {
                        ServerInfo rec = (ServerInfo) rootSession.records.get(j);
                        if (seenKeys.indexOf(rec.name + ",") == -1) {
                            unreadCount = (byte) (unreadCount + 1);
                            seenKeys = seenKeys + rec.name + ",";
                        }
                    }
                } else if (!rootFound) {
                    sessions.add(rootSession);
                }
                break;
            }
        }
    }

    /**
     * Paints the background, the selected window and the popup, then the header and tab strip over
     * them, so any part of the popup above the header line stays hidden.
     */
    public final void draw(Graphics graphics) {
        if (!collapsed) {
            super.draw(graphics);
            // The clip extends one pixel beyond the bounds on each side so the outer rounded
            // border drawn at x - 1 is not cut off.
            graphics.setClip(x - 1, y - 1, width + 2, height + 2);
        }
        graphics.setColor(0xffffb4);
        graphics.fillRect(x, y, width, height);

        if (chatWindows.getCount() > 0) {
            MenuItem menuItem;
            (menuItem = ((FramedItem) chatWindows.getSelected()).content).paint(graphics);
        }
        // Advances the popup one step per paint. For a 40-pixel popup it falls 9 px per frame from
        // behind the header and stops headerHeight + 2 below y. It then holds for about 50 frames
        // and rises 13 px per frame until it is fully above the header line, where scrollSpeed
        // returns to the no-popup marker.
        if (scrollSpeed != Integer.MAX_VALUE) {
            scrollY += scrollSpeed;
            if (scrollY >= y + headerHeight + 2) {
                scrollY = y + headerHeight + 2;
                // First frame at rest: start the hold and stop moving.
                if (pulseTimer == -1) {
                    pulseTimer = 50;
                    scrollSpeed = 0;
                } else {
                    pulseTimer--;
                }
                // Hold over: retract at three tenths of the popup height plus one pixel per frame.
                if (pulseTimer == 0) {
                    scrollSpeed = -popup.measureHeight(width * 2 / 3) * 3 / 10 - 1;
                }
            } else if (scrollY < y + headerHeight - popup.height - 1) {
                scrollSpeed = Integer.MAX_VALUE;
            }
            popup.moveTo(popup.x, scrollY);
            popup.paint(graphics);
        }
        graphics.setColor(0xab0000);
        graphics.fillRect(x, y, width, headerHeight + 1);
        graphics.setColor(0xcc0000);
        graphics.drawLine(x, y + headerHeight + 1, x + width, y + headerHeight + 1);

        // With no windows the header shows chatLabel; otherwise the tab strip is painted in its
        // place.
        if (chatWindows.getCount() == 0) {
            graphics.setColor(0xffff00);
            Effect.drawText(chatLabel, x + (width >> 1), y + (headerHeight >> 1), 3, graphics);
        } else {
            chatWindows.paint(graphics);
        }
        if (!collapsed) {
            graphics.setColor(0);
            graphics.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 8, 8);
            graphics.setColor(0xffffff);
            graphics.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        }
        // Restores the full-screen clip so later painting is not confined to this screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Wraps content in a framed tab and appends it. Adding the friend list deactivates the
     * currently selected window and leaves the selection where it is. A chat tab is selected only
     * when focus is true.
     */
    private FramedItem openWindow(MenuItem content, String title, boolean focus) {
        FramedItem window = new FramedItem(title, content, this);
        window.init();
        if (content instanceof FriendsScreen) {
            MenuItem current;
            if ((current = chatWindows.getSelected()) != null) {
                current.setActive(false);
            }
            chatWindows.addItem(window);
        } else {
            chatWindows.addItem(window);
            if (focus) {
                chatWindows.setSelectedIndex(chatWindows.getCount() - 1);
            }
        }
        return window;
    }

    /**
     * Type 20 starts a gesture and picks the target, 21 ends a drag, and every event, including
     * other types, is then forwarded to the current target.
     */
    public final void handlePointer(byte type, int x, int y) {
        if (chatWindows.getCount() == 0) {
            return;
        }
        if (type == 20) {
            if (chatWindows.hitTest(x, y)) {
                touchTarget = chatWindows;
            } else {
                dragging = true;
                touchTarget = ((FramedItem) chatWindows.getSelected()).content;
            }
            dragStartX = x;
            dragStartY = y;
        } else if (type == 21 && dragging) {
            dragging = false;
            // A swipe counts when horizontal travel exceeds 100 px and vertical travel stays under
            // 50 px; starting at x 300 and ending at x 150 sends -5 to the tab strip, and the
            // opposite direction sends -2.
            if (Math.abs(dragStartX - x) > 100 && Math.abs(dragStartY - y) < 50) {
                if (dragStartX > x) {
                    chatWindows.handleKey(-5);
                } else {
                    chatWindows.handleKey(-2);
                }
            }
            dragStartX = -100;
            dragStartY = -100;
        }
        if (touchTarget != null) {
            touchTarget.handlePointer(type, x, y);
        }
    }

    /**
     * Keys go first to the selected window's content, then to the tab strip; only keys both
     * decline reach the close and menu handling here, and the rest falls through to handleSoftKey.
     */
    public final boolean handleKey(int keyCode) {
        PagedList menuItems;
        if (chatWindows.getCount() != 0) {
            if (((FramedItem) chatWindows.getSelected()).content.handleKey(keyCode)) {
                return true;
            }
            if (chatWindows.handleKey(keyCode)) {
                return true;
            }
        }
        // -22 disposes and removes the selected window but never the one at index 0, which is
        // where handleResponse puts the friend list when it opens the first tab.
        if (keyCode == -22 && chatWindows.getSelectedIndex() > 0) {
            int idx = chatWindows.getSelectedIndex();
            FriendChatScreen screen = this;
            FramedItem framedItem;
            (framedItem = (FramedItem) chatWindows.getAt(idx)).dispose();
            screen.chatWindows.removeAt(idx);
            return true;
        }
        // -21 rebuilds the soft menu in place, reusing one PagedList; the menu always ends with
        // the exit item carrying -11, which handleCommand turns into removing the screen.
        if (keyCode == -21) {
            if (menu == null) {
                menu = menuItems = new PagedList(5);
            } else {
                (menuItems = (PagedList) menu).clear();
            }

            if (chatWindows.getCount() == 0) {
                menuItems.add(new MenuItem("Bạn bè", new Message(-1022)));
            } else {
                FramedItem currentWindow;
                // isTextContent selects the friend-list menu, and the content is cast to
                // FriendsScreen; otherwise the content is treated as a ChatScreen.
                if ((currentWindow = (FramedItem) chatWindows.getSelected()).isTextContent()) {
                    FriendsScreen friendsPanel = (FriendsScreen) currentWindow.content;
                    friendsPanel.selected = (ListItem) friendsPanel.list
                            .getSelected();
                    // Relation 3, also used when nothing is selected, limits the menu to the add
                    // and refresh items. Relation 0 offers two items that send 40 or -1024, and
                    // relations 1 and 2 each offer one item that sends -1024.
                    int relation;
                    if (friendsPanel.selected == null) {
                        relation = 3;
                    } else {
                        relation = friendsPanel.selected.relation;
                    }

                    ObjectList contextMenu = new ObjectList(5);
                    Message addFriendMsg = new Message(-1019);
                    contextMenu.add(new MenuItem("Thêm bạn", addFriendMsg));

                    if (relation != 3) {
                        Message viewInfoMsg = new Message(78);
                        viewInfoMsg.consume();
                        contextMenu.add(new MenuItem("Xem thông tin", viewInfoMsg));

                        Message challengeMsg = new Message(-1024);
                        switch (relation) {
                            case 0:
                                contextMenu.add(new MenuItem("Đồng ý", new Message(40)));
                                contextMenu.add(new MenuItem("Từ chối", challengeMsg));
                                break;
                            case 1:
                                contextMenu.add(new MenuItem("Hủy kết bạn", challengeMsg));
                                break;
                            case 2:
                                contextMenu.add(new MenuItem("Hủy lời mời", challengeMsg));
                                break;
                            default:
                                break;
                        }
                    }

                    contextMenu.add(new MenuItem("Làm mới", new Message(-1005)));
                    ObjectList entries = contextMenu;
                    for (int idx = 0; idx < entries.size(); idx++) {
                        menuItems.add((MenuItem) entries.get(idx));
                    }
                    menuItems.add(new MenuItem("Lọc", new Message(-1022)));
                } else {
                    // The emoticon, symbol and clear-messages items appear only while the chat's
                    // input field has focus.
                    if (((ChatScreen) currentWindow.content).isInputFocused()) {
                        menuItems.add(new MenuItem("Emoticon", new Message(-15)));
                        menuItems.add(new MenuItem("Chèn ký tự", new Message(-1002)));
                        menuItems.add(new MenuItem("Xóa tin nhắn", new Message(-1026)));
                    }
                    menuItems.add(new MenuItem("Bạn bè", new Message(-1022)));
                }
            }
            menuItems.add(new MenuItem("Thoát", new Message(-11)));
        }
        return handleSoftKey(keyCode);
    }

    /**
     * Routes one message into its chat window. A message from the logged-in user only updates an
     * open window for the recipient and never opens one or shows a popup. Any other sender gets a
     * window, created unfocused with its stored session if needed, that is marked unread and gets
     * a popup unless silent is set or the window is selected. When ChatScreen.receive returns
     * false, mainController gets the full message; when it returns true, only the text.
     */
    private void receiveMessage(String message, String sender,
            String recipient, long timestamp, boolean silent) {
        FramedItem existingWindow;
        ChatScreen chatScreen;
        if (sender.equals(LoginScreen.savedUser)) {
            if ((existingWindow = findWindow(recipient, false)) != null) {
                if (!(chatScreen = (ChatScreen) existingWindow.content).receive(
                        sender, message, timestamp)) {
                    chatScreen.mainController.receive(sender, recipient, message,
                            timestamp);
                } else {
                    chatScreen.mainController.receive(message);
                }
            }
            return;
        }

        ListItem friendItem = findFriend(sender);
        if ((existingWindow = findWindow(sender, false)) == null) {
            chatScreen = new ChatScreen(sender, friendItem, this,
                    findSession(sender));
            existingWindow = openWindow(chatScreen, sender, false);
            if (!chatScreen.receive(sender, message, timestamp)) {
                chatScreen.mainController.receive(sender, recipient, message,
                        timestamp);
            } else {
                chatScreen.mainController.receive(message);
            }
        } else if (!(chatScreen = (ChatScreen) existingWindow.content).receive(
                sender, message, timestamp)) {
            chatScreen.mainController.receive(sender, recipient, message,
                    timestamp);
        } else {
            chatScreen.mainController.receive(message);
        }
        // Read after any new window was added; openWindow with focus false leaves the selection
        // alone.
        FramedItem selectedWindow = (FramedItem) chatWindows.getSelected();
        ListItem windowItem;
        if ((windowItem = existingWindow.getInnerField()) != null) {
            windowItem.unread = true;
        }
        if (!silent && selectedWindow != existingWindow) {
            popup = new SpeechBubble(message);
            popup.setTitleWithTimeout(sender, timestamp);
            popup.titleSuffix = "("
                    + ((ChatScreen) existingWindow.content).userStatus + ")";
            popup.dismiss(true);
            // The popup wraps to two thirds of this screen's width, sits 2 px from its right edge
            // and starts just above the header bottom so it slides out from behind it; a 40-pixel
            // popup gets a speed of 40 / 5 + 1 = 9.
            int popupHeight = popup.measureHeight((width * 2) / 3);
            int popupWidth = popup.measureWidth((width * 2) / 3);
            popup.setBounds(x + width - popupWidth - 2, y + headerHeight - popupHeight,
                    popupWidth, popupHeight);
            popup.setActive(true);
            scrollSpeed = popupHeight / 5 + 1;
            pulseTimer = -1;
            scrollY = y + headerHeight - popup.height;
        }
    }

    /**
     * Linear search by window name where the first match wins; with select true the match also
     * becomes the selected tab.
     */
    private FramedItem findWindow(String userName, boolean select) {
        for (int i = 0; i < chatWindows.getCount(); i++) {
            if (chatWindows.getAt(i).name.equals(userName)) {
                if (select) {
                    chatWindows.setSelectedIndex(i);
                }
                return (FramedItem) chatWindows.getAt(i);
            }
        }
        return null;
    }

    /**
     * Searches the friend list from the end by name and returns null when the user is not listed;
     * callers pass that null on to ChatScreen.
     */
    private ListItem findFriend(String userName) {
        PagedList list;
        for (int i = (list = friendsPanel.list).getItems().size() - 1; i >= 0; i--) {
            ListItem item;
            if ((item = (ListItem) list.getItems().get(i)).name
                    .equals(userName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The friend panel gets first refusal. The remaining codes act on this screen or on the
     * selected window, and the -1026, -1002 and -14 cases cast that window's content to
     * ChatScreen.
     */
    public final boolean handleCommand(Message message) {
        if (friendsPanel.processCommand(message)) {
            return true;
        }
        switch (message.eventType) {
            case -1031:
                friendsPanel.onlineOnly = !friendsPanel.onlineOnly;
                friendsPanel.refresh();
                return true;
            // -1028 opens or focuses a chat with the friend selected in the list, and does nothing
            // if there are no windows or no friends.
            case -1028:
                if (chatWindows.getCount() == 0) {
                    return true;
                }
                if (friendsPanel.list.getItems().isEmpty()) {
                    return true;
                }
                ListItem selected = (ListItem) friendsPanel.list.getSelected();
                FramedItem window;
                if ((window = findWindow(selected.name, true)) == null) {
                    ChatScreen chatScreen = new ChatScreen(selected.name,
                            findFriend(selected.name), this,
                            findSession(selected.name));
                    openWindow(chatScreen, selected.name, true);
                }
                return true;
            case -1026:
                ((ChatScreen) ((FramedItem) chatWindows.getSelected()).content)
                        .resetChat();
                return true;
            case -1002:
                ((ChatScreen) ((FramedItem) chatWindows.getSelected()).content).inputField
                        .showSymbolMenu();
                return true;
            case -15:
                SpeechBubble.showMenuDialog();
                return true;
            case -14:
                String emoticon = message.source.name;
                ((ChatScreen) ((FramedItem) chatWindows.getSelected()).content).inputField
                        .insertEmoticon(emoticon);
                return true;
            case -11:
                GameCore.instance.removeScreen(this);
                return true;
            // 19 is the send action from a chat's text box. Blank or whitespace-only text is
            // dropped. Otherwise typing state and input are reset and a new message 19 goes out,
            // with attribute 100 copied from the incoming one and the normalized text as attribute
            // 47.
            case 19:
                VietnameseTextBox textBox;
                String localBody;
                if ((localBody = (textBox = (VietnameseTextBox) message.source)
                        .getText()).trim().length() > 0) {
                    ChatScreen activeChat;
                    (activeChat = (ChatScreen) textBox.listener).lastTypeTime = -1L;
                    activeChat.sendTyping(false);
                    activeChat.inputField.clear();
                    activeChat.lastText = "0";
                    Message originalMessage = message;

                    String text = localBody;
                    Message responseMessage;
                    (responseMessage = new Message(19)).setAttribute(100,
                            originalMessage.getAttribute(100));
                    responseMessage.setAttribute(47,
                            StringUtil.normalize(text, null));
                    connection.send(responseMessage, false);
                }
                return true;
            // 81 reads the recipient, title and text that handleNetMessage's error path packs into
            // its Message(81).
            case 81:
                MailComposer.showDialog(message.getAttribute(104),
                        message.getAttribute(99), message.getAttribute(13),
                        null, 2);
                return true;
            case 91:
                connection.send(message, false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the user's session, creating and registering an empty one on first use, so each name
     * appears in sessions at most once through this path.
     */
    private static ChatSession findSession(String userName) {
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession candidate;
            if ((candidate = (ChatSession) sessions.get(i)).name.equals(userName)) {
                return candidate;
            }
        }

        ChatSession session = new ChatSession(userName);
        sessions.add(session);
        return session;
    }

    /**
     * Writes every session as one record, filling store 0 first and moving to the next numbered
     * store when one is full or fails. It then clears all static state so the next constructor
     * reloads from storage.
     */
    public static void saveRecords() {
        if (sessions == null) {
            return;
        }
        int storeIndex = -1;
        ByteStream stream = null;
        RecordStore rs;
        int i = 0;
        // flag false means the previous attempt failed and stream still holds that session's
        // bytes, so the retry writes them without serializing again.
        boolean flag = true;
        for (rs = openStore(storePrefix + ++storeIndex); i < sessions.size();
                i++) {
            if (flag) {
                stream = ((ChatSession) sessions.get(i)).toStream();
            }
            flag = true;
            try {
                // A null stream from toStream writes nothing for that session.
                if (stream != null) {
                    rs.addRecord(stream.data, 0, stream.getPosition());
                }
                continue;
            } catch (RecordStoreFullException ex) {
                // store is full: retry the same session in the next store
                flag = false;
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                rs = openStore(storePrefix + ++storeIndex);
                // Stops once the store index reaches 10, so records go only to stores 0 through 9;
                // store 10 is opened but receives none, and any sessions not yet written stay
                // unwritten.
                if (storeIndex >= 10) {
                    break;
                }
                // Steps i back so the loop's increment retries the same session.
                i--;
                continue;
            } catch (Exception e) {
                // broken store: drop it and retry the same session in the next store
                flag = false;
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
                try {
                    RecordStore.deleteRecordStore(storePrefix + storeIndex);
                } catch (Exception e2) {
                }
                rs = openStore(storePrefix + ++storeIndex);
                if (storeIndex >= 10) {
                    break;
                }
                i--;
                continue;
            }
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e3) {
        }
        // Leaving sessions null is what makes the next constructor run its load.
        sessions = null;
        unreadCount = 0;
        instance = null;
        seenKeys = "";
    }

    /**
     * Event 42 is the friend list reply. It is handed to the friend panel, and the friend tab is
     * opened on first use or selected otherwise. Any error text in attribute 68 is shown, and
     * buffered messages are replayed.
     */
    public final boolean handleResponse(Message message) {
        String errorMsg;
        if (message.eventType == 42) {
            errorMsg = message.getAttribute(68);
            friendsPanel.handleResponse(message);
            if (chatWindows.getCount() == 0) {
                openWindow(friendsPanel, friendsLabel, true);
            } else {
                chatWindows.setSelectedIndex(0);
            }
            if (errorMsg != null) {
                Dialogs.showMessage(errorMsg);
            }
            flushPending();
            return true;
        }
        if (friendsPanel.handleResponse(message)) {
            return true;
        }
        FramedItem window;
        switch (message.eventType) {
            // 91 sets the loading state of the chat named by attribute 27, true exactly when
            // attribute 102 is "0".
            case 91:
                if ((window = findWindow(message.getAttribute(27), false)) != null) {
                    ((ChatScreen) window.content).setLoading(
                            message.getAttribute(102).equals("0"));
                }
                return true;
            default:
                return false;
        }
    }

    // Packs "HH:mm dd/MM/yyyy" as minute | hour << 8 | day << 16 | month << 24 | year << 32
    private static long parseTimestamp(String timeStr) {
        String timeStr2;
        // 58, 32 and 47 are the character codes of colon, space and slash; only the first of each
        // separator is used, and the day substring starts at the space, which trim removes.
        int firstColon = (timeStr2 = timeStr.trim()).indexOf(58);
        int spaceIdx = timeStr2.indexOf(32);
        long timestamp = 0L;
        // The hour goes in from bit 8 and the minute in the low bits, so 9:30 gives (9 << 8) + 30
        // = 2334; a non-numeric piece makes Long.parseLong throw NumberFormatException.
        timestamp += Long.parseLong(timeStr2.substring(0, firstColon)
                .trim()) << 8;
        timestamp += Long.parseLong(timeStr2.substring(firstColon + 1,
                spaceIdx).trim());
        int slash1 = timeStr2.indexOf(47);
        timestamp += Long.parseLong(timeStr2.substring(spaceIdx, slash1).trim()) << 16;
        int slash2 = timeStr2.indexOf(47, slash1 + 1);
        timestamp += Long.parseLong(timeStr2.substring(slash1 + 1, slash2)
                .trim()) << 24;
        timestamp += Long.parseLong(timeStr2.substring(slash2 + 1).trim()) << 32;
        return timestamp;
    }

    /**
     * A year earlier than the current one gives dd/MM/yyyy. Otherwise a day or month that differs
     * from today gives dd/MM and a match gives HH:mm, with no further year check. Calendar fields
     * 5, 1 and 2 are day of month, year and zero-based month, hence the + 1.
     */
    public static String formatTime(long timestamp) {
        // Replaces the shared calendar so the comparison uses the current time.
        calendar = Calendar.getInstance();
        int currentDay = calendar.get(5);
        int currentYear = calendar.get(1);
        int minute = (int) (timestamp & 0xff);
        int hour = (int) (timestamp >> 8 & 0xff);
        int day = (int) (timestamp >> 16 & 0xff);
        int month = (int) (timestamp >> 24 & 0xff);
        int year = (int) (timestamp >> 32 & 0xffff);

        if (currentYear > year) {
            return pad2(day) + "/" + pad2(month) + "/" + year;
        }
        if (currentDay != day || calendar.get(2) + 1 != month) {
            return pad2(day) + "/" + pad2(month);
        }
        return pad2(hour) + ":" + pad2(minute);
    }

    /**
     * Prefixes a zero to values below 10, so 5 becomes "05" and 12 stays "12".
     */
    private static String pad2(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Hands the named user's stored records to the chat screen, searching from the end; does
     * nothing when no session has that name, and relies on sessions being loaded, which holds
     * between construction and saveRecords.
     */
    public static void loadSession(String userName, ChatScreen chatScreen) {
        int i = sessions.size();
        while (--i >= 0) {
            ChatSession candidate;
            if ((candidate = (ChatSession) sessions.get(i)).name.equals(userName)) {
                chatScreen.loadRecords(candidate.records);
                return;
            }
        }
    }

    /**
     * Tries the existing store. If it is missing or full, the name is opened again with creation
     * allowed; any other RecordStoreException deletes the store first so it comes back empty.
     * Returns null when that second open fails.
     */
    private static RecordStore openStore(String storeName) {
        try {
            return RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e0) {
            }
        }
        try {
            return RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The tab strip spans the top at one and a half line heights, 24 px with 16-px lines, and
        // each window then lays out its content for the new bounds.
        chatWindows.setBounds(this.x, this.y, this.width, Effect.getLineHeight() * 3 >> 1);
        for (int i = 0; i < chatWindows.getCount(); i++) {
            ((FramedItem) chatWindows.getAt(i)).layoutContent();
        }
    }

    /**
     * Re-shows the shared instance with new bounds. False insets it by a sixteenth of the screen
     * width on each side, turns off friend-list auto refresh and enables the border. True uses the
     * full width and contentHeight with auto refresh on. The first call loads friend-list page 0;
     * later calls refresh and replay buffered messages.
     */
    public static void setExpanded(boolean expanded) {
        int margin = 0;
        if (!expanded) {
            margin = screenWidth / 16;
            instance.collapsed = false;
            instance.friendsPanel.autoRefresh = false;
        } else {
            instance.collapsed = true;
            instance.friendsPanel.autoRefresh = true;
        }

        GameCore.instance.removeScreen(instance);
        GameCore.instance.showScreen(instance);
        if (!instance.friendsPanel.loaded) {
            instance.friendsPanel.loadPage(0, "-1", "Đang tải dữ liệu ");
        } else {
            instance.friendsPanel.refresh();
            instance.flushPending();
        }
        instance.setBounds(margin, margin, screenWidth - (margin << 1), contentHeight
                - (margin << 1));
        // Height minus the header, three line heights and 15 px, in whole lines: with height 300,
        // header 20 and 16-px lines this is (300 - 20 - 48 - 15) / 16 = 13.
        visibleRows = (instance.height - headerHeight - Effect.getLineHeight() * 3 - 15)
                / Effect.getLineHeight();
    }

    public final void activate() {
        // While active, handleNetMessage delivers messages to windows instead of buffering them.
        active = true;
    }

    public final void deactivate() {
        active = false;
    }

    /**
     * Entry point for incoming chat messages. An active screen shows a delivery error as a dialog
     * or routes the message to a window; an inactive one buffers it in the root session and raises
     * unreadCount once per new sender.
     */
    public static void handleNetMessage(Message message) {
        if (instance.active) {
            String innerText;
            FriendChatScreen screen = instance;
            Message msg = message;
            String errorMsg = msg.getAttribute(68);
            String messageText = StringUtil.orDefault(msg.getAttribute(47), "");
            // Attribute 68 signals a failed delivery. The recipient in attribute 100 is marked
            // offline, and a confirm dialog is given a Message(81) holding the recipient, a title
            // and the text.
            if (errorMsg != null) {
                ListItem item;
                if ((item = screen.findFriend(msg.getAttribute(100))) != null) {
                    item.online = false;
                }
                innerText = msg.getAttribute(100);
                Message confirmMsg;
                (confirmMsg = new Message(81)).setAttribute(104, innerText);
                confirmMsg.setAttribute(99, "Chát");
                confirmMsg.setAttribute(13, messageText);
                Dialogs.showSimpleConfirm(errorMsg, confirmMsg, 0);
                return;
            }
            screen.receiveMessage(
                    messageText,
                    msg.getAttribute(27),
                    msg.getAttribute(100),
                    parseTimestamp(msg.getAttribute(98)), false);
            return;
        }
        // Counts first and undoes it below if the sender was already counted, so three messages
        // from one sender raise unreadCount by 1.
        unreadCount = (byte) (unreadCount + 1);
        alertTimer = 100;
        String sender = message.getAttribute(27);
        String recipient = message.getAttribute(100);
        String text = StringUtil.orDefault(message.getAttribute(47), "");
        long timestamp = parseTimestamp(message.getAttribute(98));
        if (seenKeys.indexOf(sender + ",") != -1) {
            unreadCount = (byte) (unreadCount - 1);
        } else {
            seenKeys = seenKeys + sender + ",";
        }
        rootSession.receive(sender, recipient, text, timestamp);
    }

    /**
     * Replays buffered root-session messages into windows without popups, then empties the buffer.
     * seenKeys is cleared in every case, but when unreadCount is zero the buffer is left
     * untouched.
     */
    private void flushPending() {
        seenKeys = "";
        if (unreadCount == 0) {
            return;
        }
        for (int i = 0; i < rootSession.records.size(); i++) {
            ServerInfo record = (ServerInfo) rootSession.records.get(i);
            receiveMessage(record.host, record.name, record.address,
                    record.timestamp, true);
        }
        unreadCount = 0;
        rootSession.records.clear();
    }
}
