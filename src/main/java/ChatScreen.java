/*
 * Runs a tabbed chat panel: the first tab, added when the friend list arrives, shows friends, and
 * each later tab is a ChatPanel labeled with a user or conversation name. Input goes to the tab
 * strip or to the active tab's content. Incoming messages pass through handleIncoming; while no
 * active instance exists they are queued in the shared mainLog and counted once per distinct
 * sender, and flushPending later replays them through deliverMessage. Per-conversation logs live
 * in the static logList, which loadFromStore must fill before logFor or restoreMessages run, and
 * which saveToStore writes to numbered record stores and then clears. Timestamps are packed into
 * longs by parseTimestamp and shown by formatTime.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChatScreen extends GameView {
    /**
     * Panel size in pixels; x and y hold its top-left corner.
     */
    int panelWidth;
    int panelHeight;
    private FriendListScreen friendScreen = new FriendListScreen(this);

    ItemList itemList = new ItemList();
    private String friendsLabel = "Bạn bè";
    private String chatLabel = "Trò chuyện";
    /**
     * Rows of text that fit below the top bar and tab strip; static, so every instance shares and
     * overwrites it.
     */
    static int visibleRows;
    /**
     * True for an embedded screen; false for the popup built by toggleChat, which paints its own
     * backdrop, clip and rounded border.
     */
    private boolean inlineMode;
    /**
     * Frames left while the notice holds still; -1 means it has not yet reached its resting place.
     */
    private int countdown;
    /**
     * Current top y of the sliding notice.
     */
    private int scrollPos;
    /**
     * Pixels per frame for the notice: Integer.MAX_VALUE means no notice is shown, a positive
     * value slides it down and a negative one slides it back up.
     */
    private int scrollSpeed = Integer.MAX_VALUE;
    /**
     * Preview of the last message that arrived for a tab that is not selected.
     */
    private RichTextItem notice;
    /**
     * Receives pointer actions; chosen on each action 20 and kept for the actions that follow.
     */
    private Cell activeTarget;

    /**
     * Comma-terminated list of senders already counted in pendingCount, such as "a,b,".
     */
    private static String knownSenders = "";
    /**
     * All per-conversation logs; null until loadFromStore runs and again after saveToStore.
     */
    private static ObjectList logList;
    /**
     * Log named "*****" that collects messages arriving while no active instance exists.
     */
    private static MessageLog mainLog;
    /**
     * Number of distinct senders with queued messages.
     */
    public static byte pendingCount;
    /**
     * Screen that receives messages directly; set by flushPending and toggleChat.
     */
    private static ChatScreen instance;

    /**
     * Store names are this prefix plus an index counted from 0, such as $$$chatRMS0.
     */
    private static String storePrefix = "$$$chatRMS";

    public ChatScreen(int x, int y, int w, int h) {
        rightCommand = new Command2(-11);

        inlineMode = true;
        leftLabel = "Menu";
        rightLabel = "Thoát";
        centerLabel = "";

        this.x = x;
        this.y = y;
        panelWidth = w;
        panelHeight = h;
        // Any previous instance is removed from GameCore before this one is pushed, so only one
        // stays on the stack; the constructor does not set instance itself.
        if (instance != null) {
            GameCore.instance.removeScreen(instance);
            instance = null;
        }
        GameCore.instance.pushScreen(this);

        // Example: height 200, topBarY 20 and line height 15 give (200 - 20 - 45 - 15) / 15 = 8
        // rows.
        visibleRows = (panelHeight - topBarY - AnimatedIcon.lineHeight() * 3 - 15) / AnimatedIcon.lineHeight();

        // The tab strip spans the panel width and one and a half lines of height.
        itemList.setBounds(x, y, panelWidth, (AnimatedIcon.lineHeight() * 3) >> 1);
        for (int i = 0; i < itemList.getCount(); i++) {
            ((WrapperItem) itemList.getItem(i)).layoutContent();
        }
    }

    public final void loadFriends() {
        friendScreen.requestPage(0, "-1");
    }

    public final void paintBackground(Graphics g) {
        // Popup mode draws the inherited backdrop first and clips to the panel plus a one-pixel
        // border.
        if (!inlineMode) {
            super.paintBackground(g);
            g.setClip(x - 1, y - 1, panelWidth + 2, panelHeight + 2);
        }

        g.setColor(0xffffb4);
        g.fillRect(x, y, panelWidth, panelHeight);

        if (itemList.getCount() > 0) {
            ((MenuItem) ((WrapperItem) itemList.getActiveItem()).content).paint(g);
        }

        // Slide the new-message notice in, hold it, then slide it back out.
        if (scrollSpeed != Integer.MAX_VALUE) {
            // Once the notice reaches two pixels below the top bar it is clamped there; the first
            // arrival starts a 50-frame hold, and when the hold runs out the speed turns negative.
            scrollPos += scrollSpeed;
            if (scrollPos >= y + topBarY + 2) {
                scrollPos = y + topBarY + 2;
                if (countdown == -1) {
                    countdown = 50;
                    scrollSpeed = 0;
                } else {
                    --countdown;
                }
                if (countdown == 0) {
                    // Example: a notice 40 pixels high at that width returns at -(40 * 3 / 10) - 1
                    // = -13 pixels per frame.
                    scrollSpeed = -notice.measureHeight((panelWidth << 1) / 3) * 3 / 10 - 1;
                }
            } else if (scrollPos < y + topBarY - notice.getHeight() - 1) {
                // The notice has fully left above the top bar, so the sentinel stops the
                // animation.
                scrollSpeed = Integer.MAX_VALUE;
            }

            notice.setLocation((notice).x, scrollPos);
            notice.paint(g);
        }

        // The top bar is drawn after the notice so the notice seems to slide out from beneath it.
        g.setColor(0xab0000);
        g.fillRect(x, y, panelWidth, topBarY + 1);
        g.setColor(0xcc0000);
        g.drawLine(x, y + topBarY + 1, x + panelWidth, y + topBarY + 1);

        // With no tabs yet the bar shows the chat label centered; otherwise the tab strip is drawn
        // over it.
        if (itemList.getCount() == 0) {
            g.setColor(0xffff00);
            AnimatedIcon.drawText(chatLabel, x + (panelWidth >> 1), y + (topBarY >> 1), 3, g);
        } else {
            itemList.paint(g);
        }

        if (!inlineMode) {
            g.setColor(0);
            g.drawRoundRect(x - 1, y - 1, panelWidth + 1, panelHeight + 1, 8, 8);
            g.setColor(0xffffff);
            g.drawRoundRect(x, y, panelWidth - 1, panelHeight - 1, 8, 8);
        }

        // The clip resets to the full screen so later painting is not limited to the popup.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Wraps a panel as a tab. A chat panel becomes the active tab; the friend list is appended
     * without changing the selection and only unfocuses the current tab.
     */
    private void addEntry(MenuItem item, String title) {
        WrapperItem wrapped = new WrapperItem(title, item, this);
        wrapped.init();

        if (item instanceof FriendListScreen) {
            MenuItem sel = (MenuItem) itemList.getActiveItem();
            if (sel != null)
                sel.setFocused(false);

            itemList.addItem(wrapped);
            return;
        }

        itemList.addItem(wrapped);
        itemList.setActiveIndex(itemList.getCount() - 1);
    }

    public final void dispatchInput(byte action, int px, int py) {
        // Drops input until a tab exists.
        if (itemList.getCount() == 0) {
            return;
        }

        // Action 20 picks the receiver: the tab strip if the point lies inside it, else the
        // content of the active tab.
        if (action == 20) {
            if (itemList.contains(px, py)) {
                activeTarget = (this.itemList);
            } else if (itemList.getCount() > 0) {
                activeTarget = (((WrapperItem) itemList.getActiveItem()).content);
            }
        }

        if (activeTarget != null) {
            activeTarget.handleKey(action, px, py);
        }
    }

    public final boolean handleSoftKey(int softKey) {
        // The active tab's content sees the soft key first, then the tab strip; only if neither
        // consumes it does the screen act itself.
        if (itemList.getCount() != 0) {
            MenuItem current = (MenuItem) ((WrapperItem) itemList.getActiveItem()).content;
            if (current.handleKey(softKey)) {
                return true;
            }

            if (itemList.handleKey(softKey)) {
                return true;
            }
        }

        // Soft key -22 closes the active tab, except the first tab, which cannot be closed this
        // way.
        if (softKey == -22 && itemList.getActiveIndex() > 0) {
            closeItem(itemList.getActiveIndex());
            return true;
        }

        // Soft key -21 fills the menu panel kept in backTarget, reusing and clearing it after
        // first use; the key still falls through to handleSoftKeyAction.
        if (softKey == -21) {
	    {
		ListPanel menuPanel;
                if (backTarget == null) {
                    backTarget = menuPanel = new ListPanel(5);
                } else {
                    (menuPanel = ((ListPanel) backTarget)).clearItems();
                }

                if (itemList.getCount() == 0) {
                    menuPanel.addItem(new MenuItem("Bạn bè", new Command2(-1022)));
                } else {
		    WrapperItem wrapped = (WrapperItem) itemList.getActiveItem();
                    // On the friend tab the menu takes the friend list's own entries plus a filter
                    // entry.
                    if (wrapped.content instanceof FriendListScreen) {
                        ObjectList items = ((FriendListScreen) wrapped.content).buildMenu();
			int idx =0;
                        for (; idx < items.size(); idx++) {
                            menuPanel.addItem((MenuItem) items.get(idx));
                        }

                        menuPanel.addItem(new MenuItem("Lọc", new Command2(-1022)));
                    } else {
			{
			    // On a chat tab the emoticon, symbol and clear entries appear only while the input
			    // is open.
			    boolean isOpen = ((ChatPanel)wrapped.content).isInputOpen();
			    if (isOpen) {
				menuPanel.addItem(new MenuItem("Emoticon", new Command2(-15)));
				menuPanel.addItem(new MenuItem("Chèn ký tự", new Command2(-1002)));
				menuPanel.addItem(new MenuItem("Xóa tin nhắn", new Command2(-1026)));
			    }
			}
                        menuPanel.addItem(new MenuItem("Bạn bè", new Command2(-1022)));
                    }
                }

                // The exit entry ends every menu variant.
                menuPanel.addItem(new MenuItem("Thoát", new Command2(-11)));
            }
        }

        return super.handleSoftKeyAction(softKey);
    }

    /**
     * If a typing-stop is still pending, the peer gets a typing-off notice first; the friend row
     * stops blinking and returns to level 1 before the tab is removed.
     */
    private void closeItem(int index) {
        ChatPanel chatPanel;
        WrapperItem item = (WrapperItem) itemList.getItem(index);
	
	if (item.content instanceof ChatPanel) {
            if ((chatPanel = (ChatPanel) item.content).pendingStopTime != -1) {
                chatPanel.sendTypingState(false);
            }

            if (chatPanel.friend != null) {
                chatPanel.friend.blinking = false;
                chatPanel.friend.level = 1;
            }
        }

        item.setFocused(false);
        itemList.removeItem2(index);
    }

    /**
     * Routes one message to a tab. A message from another user flags that friend's row and goes to
     * the tab labeled with the sender, which is created if missing; the saved user's own message
     * goes only to an already open tab labeled with the conversation id. appendMessage decides
     * whether the text extends the last chat-service entry or starts a new one.
     */
    private void deliverMessage(String text, String sender, String conversationId, long timestamp) {
        if (!sender.equals(LoginScreen.savedUsername)) {
            ProgressItem fi;
	    if ((fi = findProgress(sender)) != null) {
		fi.flagged = true;
	    }
	    {
		WrapperItem item;
		if ((item = (findItem(sender, false))) == null) {
		    ChatPanel panel = new ChatPanel(sender, fi, this, logFor(sender));
		    addEntry(panel, sender);
		    if (panel.appendMessage(sender, text, timestamp)) {
			panel.chatService.appendToLast(text);
		    } else {
			panel.chatService.addMessage(sender, conversationId, text, timestamp);
		    }
		} else {
		    ChatPanel panel = (ChatPanel) item.content;
		    if (!panel.appendMessage(sender, text, timestamp)) {
			panel.chatService.addMessage(sender, conversationId, text, timestamp);
		    } else {
			panel.chatService.appendToLast(text);
		    }
		    WrapperItem sel;
		    {
			ProgressItem pi;
			// For a tab that is not selected, the tab's unread count rises, its state level drops
			// to 0, and a notice with sender, time and count is set up to slide in from above the
			// top bar.
			if ((sel = (WrapperItem) itemList.getActiveItem()) != item) {
			    ++panel.pendingCount;
			    if ((pi = item.getState()) != null) {
				pi.level = 0;
			    }
			    {
				notice = new RichTextItem(text);
				notice.setLabelWithExpiry(sender, timestamp);
				notice.labelSuffix = (new StringBuffer().append("(").append(((ChatPanel) item.content).pendingCount).append(")")).toString();
				notice.center(true);
				int height = notice.measureHeight((panelWidth << 1) / 3);
				int width = notice.measureWidth((panelWidth << 1) / 3);
				// The notice is right-aligned, at most two thirds of the panel wide, and starts
				// just above the top bar.
				notice.setBounds(x + panelWidth - width - 2, y + topBarY - height, width, height);
				notice.setFocused(true);
				// Example: a notice 40 pixels high moves down at 40 / 5 + 1 = 9 pixels per frame.
				scrollSpeed = (height / 5 + 1);
				countdown = -1;
				scrollPos = (y + topBarY - (notice.getHeight()));
			    }
			}
		    }
            }

        }
    } else {
	WrapperItem item;
	ChatPanel panel;
	if ((item = (findItem(conversationId, false))) != null) {
	    panel = (ChatPanel) item.content;
	    if (!panel.appendMessage(sender, text, timestamp)) {
		panel.chatService.addMessage(sender, conversationId, text, timestamp);
	    } else {
		panel.chatService.appendToLast(text);
	    }
	}
    }
}

    /**
     * Tabs are matched by label, which holds the friend or conversation name; the first match
     * wins, and select also makes it the active tab.
     */
    private WrapperItem findItem(String label, boolean select) {
        for (int i = 0; i < this.itemList.getCount(); i++) {
            if (((MenuItem) itemList.getItem(i)).label.equals(label)) {
                if (select) {
                    itemList.setActiveIndex(i);
                }
                return (WrapperItem) itemList.getItem(i);
            }
        }

        return null;
    }

    /**
     * Searches the friend list from its end for a row with this label; null when none matches.
     */
    private ProgressItem findProgress(String title) {
	int i;
        ListPanel panel = friendScreen.friendList;
        for (i = panel.getItems().size() - 1; i >= 0; i--) {
            ProgressItem progress = (ProgressItem) panel.getItems().get(i);
            if (progress.label.equals(title)) {
                return progress;
            }
        }

        return null;
    }

    public final boolean handleCommand(Command2 cmd) {
        boolean handled = false;
        // The friend list screen sees each command first; the rest are handled here, and any
        // unmatched id returns false.
        if (friendScreen.handleAction(cmd)) {
            return true;
        }

        switch (cmd.commandId) {
            case -11 :
                GameCore.instance.removeScreen(this);
                handled = true;
                break;

            case -14 :{
		ChatPanel panel;
		String data;
		panel = (ChatPanel)((WrapperItem)itemList.getActiveItem()).content;
                // For -14 the command carries the picked menu item, whose label replaces the input
                // text.
                data = ((MenuItem) cmd.font).label;
                panel.input.setText(data);
                handled = true;
                break;
		}

            case -1028 :{
                ProgressItem prg;
                // Opening a chat needs a tab strip and a selected friend; the friend's existing
                // tab is selected, or a new tab is created with that friend's log.
                if (itemList.getCount() == 0) {
                    handled = true;
                    break;
                }

                if (friendScreen.friendList.getItems().isEmpty()) {
                    handled = true;
                    break;
                }

                prg = (ProgressItem) friendScreen.friendList.getActiveItem();
                WrapperItem item;
		if ((item = (findItem(prg.label, true))) == null) {
                    addEntry((new ChatPanel(prg.label, findProgress(prg.label), this, logFor(prg.label))), prg.label);
                }

                handled = true;
                break;
            }

	    case -1002:{
		ChatPanel panel;
		panel = ((ChatPanel)((WrapperItem)itemList.getActiveItem()).content);
		panel.input.showSymbolMenu();
                handled = true;
                break;
		}

	    case -15:
                RichTextItem.showMenu();
                handled = true;
                break;
	    
            // Command 91 is forwarded unchanged to the packet queue.
            case 91:
                screenManager.flushPackets(cmd, false);
                handled = true;
                break;

	    case 19:{
                String message;
                TextInput input = (TextInput) cmd.font;
                // Only non-blank text is sent: the typing state is stopped and the input cleared
                // first, then a fresh command 19 carries the conversation id in param 100 and the
                // compressed text in param 47.
                if ((message = input.getLabel()).trim().length() > 0) {
                    ChatPanel panel = (ChatPanel) input.listener;
		    panel.pendingStopTime = -1;
                    panel.sendTypingState(false);
                    panel.input.clear();
                    panel.lastSentText = "0";
                    Command2 newCmd = new Command2(19);
                    newCmd.setParam(100, (cmd).getParam(100));
                    newCmd.setParam(47, Tokenizer.compress(message, null));
                    screenManager.flushPackets(newCmd, false);
                }

                handled = true;
                break;
            }
	    
	    case -1026:{
		ChatPanel panel;
		panel = ((ChatPanel)((WrapperItem)itemList.getActiveItem()).content);
		{
			panel.reset();
			handled = true;
			break;
		}
		}

            case 81 :
                // Command 81 comes from the confirm dialog built in handleIncoming and opens the
                // compose dialog with its recipient, title and text.
                MessageScreen.showComposeDialog((cmd).getParam(104), (cmd).getParam(99), (cmd).getParam(13), null);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Returns the log for the id, appending a new empty one when none exists; logList must already
     * be loaded.
     */
    private static MessageLog logFor(String conversationId) {
        for (int i = 0; i < logList.size(); i++) {
            MessageLog log = (MessageLog) logList.get(i);
            if (log.name.equals(conversationId)) {
                return log;
            }
        }

        MessageLog log = new MessageLog(conversationId);
        logList.add(log);
        return log;
    }

    /**
     * Writes each log as one record. When a store is full or a write fails, that store is closed
     * (and, for failures other than full, deleted), the same log is retried in the next numbered
     * store, and the loop gives up once the index reaches 10. Afterwards all static chat state is
     * cleared, so loadFromStore reads again.
     */
    public static void saveToStore() {
        if (logList == null) {
            return;
        }

        int storeIdx = -1;

        RecordStore store = openStore(storePrefix + (++storeIdx));

        boolean ok = true;
        ByteBuffer buffer = null;
        for (int i = 0; i < logList.size(); i++) {
            // ok is false only right after a failed write, so the retry reuses the buffer already
            // built for this log.
            if (ok) {
                buffer = ((MessageLog) logList.get(i)).serialize();
            }

            ok = true;
            if (buffer != null) {
                try {
                    store.addRecord(buffer.data, 0, buffer.getPosition());
                } catch (RecordStoreFullException e) {
                    // Current store is full: retry this log in the next numbered store.
                    ok = false;

                    try {
                        store.closeRecordStore();
                    } catch (Exception e1) {
                    }

                    // Stepping i back makes the loop's increment return to the same log.
                    --i;
                    store = openStore(storePrefix + (++storeIdx));
                    if (storeIdx >= 10) {
                        break;
                    }
                } catch (Exception e) {
                    // Store is unusable: drop it and retry this log in the next numbered store.
                    ok = false;

                    try {
                        store.closeRecordStore();
                    } catch (Exception e1) {
                    }
                    try {
                        RecordStore.deleteRecordStore(storePrefix + storeIdx);
                    } catch (Exception e1) {
                    }

                    --i;
                    // openStore creates the next numbered store.
                    store = openStore(storePrefix + (++storeIdx));
                    if (storeIdx >= 10) {
                        break;
                    }
                }
            }
        }

        try {
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        logList = null;
        pendingCount = 0;
        instance = null;
        knownSenders = "";
    }

    public final boolean handleServerReply(Command2 cmd) {
        // Reply 42 carries the friend list: the friend tab is added on the first reply and
        // reselected on later ones, any message in param 68 is shown, and queued messages are then
        // replayed.
        if ((cmd).commandId == 42) {
            String errorMsg = (cmd).getParam(68);
            friendScreen.onFriendListLoaded(cmd);
            if (itemList.getCount() == 0) {
                addEntry(friendScreen, friendsLabel);
            } else {
                itemList.setActiveIndex(0);
            }

            if (errorMsg != null) {
                Dialog.message(errorMsg);
            }

            flushPending();
            return true;
        } else {
            // Other replies go to the friend list screen first; reply 91 sets the typing indicator
            // on the tab named by param 27.
            if (friendScreen.onServerEvent(cmd)) {
                return true;
            }

            switch (cmd.commandId) {
                case 91: {
                    WrapperItem item;
                    if ((item = findItem(cmd.getParam(27), false)) != null) {
                        ChatPanel panel = (ChatPanel) item.content;
                        panel.setTyping(cmd.getParam(102).equals("0"));
                    }

                    return true;
                }

                default:
                    return false;
            }
        }
    }

    // Packs "HH:MM DD/MM/YYYY" as minute + (hour << 8) + (day << 16) + (month << 24) + (year << 32).
    private static long parseTimestamp(String str) {
        // Fields are split at the first ':', the first space and the first two '/' characters; the
        // day is read from the space onward and trimmed. Example: hour 9 and minute 30 give 30 +
        // (9 << 8) = 2334 in the low bits. A missing separator makes substring or parseLong throw.
        str = str.trim();
        int sep1 = str.indexOf(58);
        int sep2 = str.indexOf(32);
        int sep3 = str.indexOf(47);
        int sep4 = str.indexOf(47, sep3 + 1);

        long hour = Long.parseLong(str.substring(0, sep1).trim());
        long min = Long.parseLong(str.substring(sep1 + 1, sep2).trim());
        long day = Long.parseLong(str.substring(sep2, sep3).trim());
        long month = Long.parseLong(str.substring(sep3 + 1, sep4).trim());
        long year = Long.parseLong(str.substring(sep4 + 1).trim());

        return (hour << 8) + min + (day << 16) + (month << 24) + (year << 32);
    }

    /**
     * Compares against the current time. An older year shows DD/MM/YYYY, an earlier month or day
     * shows DD/MM, and otherwise it shows HH:MM.
     */
    public static String formatTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(5);
        int currentYear = calendar.get(1);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        // Each field is unpacked with the shifts parseTimestamp uses; the year takes 16 bits, the
        // others 8. Calendar field 5 is the day of month and 1 the year; months are zero-based,
        // hence the +1.
        int min = (int) (timestamp & 255L);
        int hour = (int) (timestamp >> 8 & 255L);
        int day = (int) (timestamp >> 16 & 255L);
        int month = (int) (timestamp >> 24 & 255L);
        int year = (int) (timestamp >> 32 & 65535L);
        if (currentYear > year) {
            return new StringBuffer().append(pad2(day)).append("/").append(pad2(month)).append("/").append(year).toString();
        } else {
            return (currentMonth > month || currentDay > day) ? new StringBuffer().append(pad2(day)).append("/").append(pad2(month)).toString() : new StringBuffer().append(pad2(hour)).append(":").append(pad2(min)).toString();
        }
    }

    private static String pad2(int num) {
        // Zero-pads to two digits, so 7 becomes "07"; 10 and above are unchanged.
        return (new StringBuffer().append(num < 10 ? "0" : "").append(num)).toString();
    }

    public static void loadFromStore() {
        // Returns at once while logList is loaded. Each record whose leading name equals the saved
        // user is decoded as a conversation name, a one-byte entry count and that many entries of
        // three strings and a long, then deleted; other users' records stay. A store that throws
        // while being read is deleted after closing.
        if (logList != null) {
            return;
        }

        knownSenders = "";
        logList = new ObjectList();
        mainLog = new MessageLog("*****");

        String[] stores = RecordStore.listRecordStores();

    l0:
        for (int n = -1; ++n < stores.length; ) {
            if (stores[n].startsWith(storePrefix)) {
                RecordStore store;
                if ((store = openStore(stores[n])) == null) {
                    continue;
                }

                try {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

                    while (enumeration.hasNextElement()) {
                        int recId = enumeration.nextRecordId();
                        byte[] data;
                        if ((data = store.getRecord(recId)) != null) {
                            ByteBuffer buffer = new ByteBuffer(data);

                            if (buffer.readString((byte) 1).equals(LoginScreen.savedUsername)) {
                                MessageLog log = new MessageLog();

                                log.name = buffer.readString((byte) 1);
                                int count = buffer.readByte();

                                for (; --count >= 0; ) {
                                    log.messages.add(new CachedEntry(buffer.readString((byte) 1), buffer.readString((byte) 1), buffer.readString((byte) 0), buffer.readLong()));
                                }

                                logList.add(log);
                                store.deleteRecord(recId);
                            }
                        }
                    }

                    // Success skips the deletion below; the finally block closes the store on both
                    // paths.
                    continue l0;
                } catch (Exception e) {
                } finally {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }

                }

                // Reading failed: drop the broken store.
                try {
                    RecordStore.deleteRecordStore(stores[n]);
                } catch (Exception e) {
                }
            }
        }

        // A stored log with mainLog's name replaces the fresh empty one.
        for (int i = 0; i < logList.size(); i++) {
            MessageLog log = (MessageLog) logList.get(i);
            if (log.name.equals(mainLog.name)) {
                mainLog = log;
            }
        }

        // Each distinct sender in the queued log raises pendingCount once, using knownSenders to
        // skip repeats; three messages from two senders add 2.
        if (mainLog.messages.size() > 0) {
            for (int i = 0; i < mainLog.messages.size(); i++) {
                CachedEntry entry = (CachedEntry) mainLog.messages.get(i);
                if (knownSenders.indexOf(new StringBuffer().append(entry.name).append(",").toString()) == -1) {
                    ++pendingCount;
                    knownSenders = (new StringBuffer().append(knownSenders).append(entry.name).append(",")).toString();
                }
            }
        } else if (!logList.contains(mainLog)) {
            // An empty mainLog is added to logList so saveToStore includes it.
            logList.add(mainLog);
        }
    }

    static void restoreMessages(String conversationId, ChatPanel panel) {
        // Copies the messages of the last log with this id into the panel; does nothing when none
        // matches.
        for (int i = logList.size(); --i >= 0; ) {
            MessageLog log = (MessageLog) logList.get(i);
            if (log.name.equals(conversationId)) {
                panel.addMessages(log.messages);
                return;
            }
        }
    }

    private static RecordStore openStore(String name) {
        RecordStore store;
        // Opens an existing store or creates it. Full and not-found errors go straight to
        // creation; any other store error first deletes the store. Returns null only when creation
        // fails.
        try {
            store = RecordStore.openRecordStore(name, false);
            return store;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException ignored) {
            }
        }

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            store = null;
        }

        return store;
    }

    public static void toggleChat() {
        // Creates the popup instance with a margin of screenWidth / 16 on each side, 15 pixels on
        // a 240-pixel-wide screen, and requests the friend list; an existing instance is removed
        // and pushed again to move it to the top, then queued messages are replayed.
        if (instance == null) {
            int margin = screenWidth / 16;
            instance = (new ChatScreen(margin, margin, screenWidth - (margin << 1), barY - (margin << 1)));
            instance.inlineMode = false;
            instance.friendScreen.loadAvatars = false;
            instance.loadFriends();
        } else {
            GameCore.instance.removeScreen(instance);
            GameCore.instance.pushScreen(instance);
            instance.flushPending();
        }
    }

    public final void onExit() {
        // onExit sets active, which handleIncoming requires for direct delivery.
        active = true;
    }

    public final void onEnter() {
        // In inline mode entering clears instance and closes every tab but the first, working from
        // the end so indices stay valid.
        active = false;
        if (!inlineMode) {
            return;
        }

        instance = null;

        for (int i = itemList.getCount() - 1; i >= 1; i--) {
            closeItem(i);
        }
    }

    public static void handleIncoming(Command2 cmd) {
        // Without an active instance the message is decoded into mainLog, coinsFlashCounter is set
        // to 100, and pendingCount rises only for a sender not yet in knownSenders. With one, a
        // message carrying param 68 clears the friend's flag and offers, through a confirm dialog,
        // to send the text as command 81; otherwise the text goes straight to deliverMessage.
        if (instance == null || !instance.active) {
            ++pendingCount;
            coinsFlashCounter = 100;
            String sender = (cmd).getParam(27);
            String conversationId = (cmd).getParam(100);
            String msg = Tokenizer.decompress((cmd).getParam(47), "");
            long timestamp = parseTimestamp((cmd).getParam(98));
            if (knownSenders.indexOf((new StringBuffer().append(sender).append(",")).toString()) != -1) {
                --pendingCount;
            } else {
                knownSenders = (new StringBuffer().append(knownSenders).append(sender).append(",")).toString();
            }

            mainLog.addMessage(sender, conversationId, msg, timestamp);
        } else {
            String echoedSender;
            if ((echoedSender = (cmd).getParam(68)) != null) {
                ProgressItem progress;
		String convId;
		Command2 dialog;
		
                if ((progress = instance.findProgress((cmd).getParam(100))) != null) {
                    progress.flagged = false;
                }

                convId = (cmd).getParam(100);
                (dialog = new Command2(81)).setParam(104, convId);
                dialog.setParam(99, "Chát");
                dialog.setParam(13, Tokenizer.decompress((cmd).getParam(47), ""));
                Dialog.confirm(new StringBuffer().append(echoedSender).append(", gửi thư?").toString(), dialog, 0);
            } else {
                instance.deliverMessage(Tokenizer.decompress((cmd).getParam(47), ""), (cmd).getParam(27), (cmd).getParam(100), parseTimestamp((cmd).getParam(98)));
            }
        }
    }

    private void flushPending() {
        // Makes this the receiving instance and replays queued messages in order, then clears the
        // queue and the count; knownSenders is cleared even when nothing is queued.
        instance = this;

        knownSenders = "";
        if (pendingCount == 0) {
            return;
        }

        for (int i = 0; i < mainLog.messages.size(); i++) {
            CachedEntry entry = (CachedEntry) mainLog.messages.get(i);
            deliverMessage(entry.extra, entry.name, entry.value, entry.timestamp);
        }

        pendingCount = 0;
        mainLog.messages.clear();
    }
}
