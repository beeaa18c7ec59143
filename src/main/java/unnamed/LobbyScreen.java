/*
 * Lobby screen that stacks four views in one currentPanel: the services grid (mode 0, enterLobby),
 * the game grid (mode 1, command -21), the room list (mode 2, showRooms) and the table grid (mode
 * 3, reply 10). handleCommand turns picks from tiles and menus into requests, and sendAndNotify
 * remembers the last one so "Làm mới" can resend it. handleAction receives the server replies and
 * rebuilds the panel. Each rebuild sets currentPanel, the soft key, nextCommand and the menu mode
 * before calling updateLayout. In room mode, keys -2/-5 and horizontal swipes switch to the
 * neighbouring game.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main lobby screen: game selection, zone list and room list
public final class LobbyScreen extends GameSettings {

    /**
     * -1 means not loaded yet: the first constructor call reads the value from the record store
     * keyed by the hash of ".keyboardtype", falling back to 0.
     */
    public static byte keyboardType = -1;
    private Container currentPanel;
    private byte mode;
    /**
     * The last service tile chosen, so that enterLobby can preselect that tile again.
     */
    private static int lastCommandId;
    private String infoText;
    /**
     * Time of the last 97 request; enterLobby sends another only once GameCore.now() is more than
     * 20000 past it.
     */
    private static long lastRefresh;
    private static String titleText;
    private static String subtitleText;
    private static String footerText;
    /**
     * Number of game slots; slots 4 and 7 are treated as games still in development.
     */
    private static int slotCount = 8;
    /**
     * The last request sent through sendAndNotify, which command -1005 re-runs.
     */
    private Command2 pendingCommand;
    /**
     * Holds the last chosen game id as a string; showRooms uses it when a reply lacks attribute
     * 30.
     */
    public static String lastZone = "0";
    /**
     * Set when a press lands on the panel in room mode; read when the pointer is released to
     * detect a swipe.
     */
    private boolean dragging = false;

    public LobbyScreen() {
        menu = new PagedList(10);
        title = "Menu";
        nextCommand = new Command2(-11);
        if (keyboardType == -1) {
            keyboardType = 0;
            ByteStream ds;
            if ((ds = RecordStore2.load(".keyboardtype".hashCode())) != null) {
                keyboardType = ds.readByte();
            }
        }
    }

    /**
     * Mode 0 ends the menu with the quit entry, mode 1 inserts zone selection just after "Chọn",
     * and modes 2 and 3 add refresh and home entries.
     */
    private void buildMenu(byte mode) {
        this.mode = mode;
        ((PagedList) menu).clear();
        ObjectList items;
        (items = ((PagedList) menu).getItems()).clear();
        items.add(new MenuItem("Chọn", -101));
        items.add(new MenuItem("Gọi trợ giúp", -27));
        if (GameState.savedUser.equals("demo_user")) {
            items.add(new MenuItem("CCU", 100));
        }
        items.add(new MenuItem("Thông báo", -28));
        switch (mode) {
            case 0:
                items.add(new MenuItem("Thoát", MainGameCanvas.quitMessage));
                return;
            case 1:
                items.insert(new MenuItem("Chọn khu vực", 27), 1);
                return;
            default:
                items.add(new MenuItem("Làm mới", -1005));
                items.add(new MenuItem("Về home", -22));
        }
    }

    public final GameSettings enterLobby() {
        if (GameCore.now() > lastRefresh + 20000L) {
            dispatcher.sendPacketOrQueue(new Command2(97));
            lastRefresh = GameCore.now();
        }
        infoText = null;
        // Command ids for the eight service tiles, in the same order as menuTitles 0 to 7.
        int[] ids = {-21, -1015, -1017, 55, -1030, 2, -1001, -102};
        ObjectList items = new ObjectList(8);
        Image focus = ImageManager.getImage("focus");
        int selected = 0;
        for (int i = 0; i < 8; i++) {
            ItemSlot slot = new ItemSlot(ImageManager.menuTitles[i + 0], ids[i], i + 8, "services/");
            Image slotImage = focus;
            ItemSlot slot2 = slot;
            slot.image = slotImage;
            items.add(slot2);
            // Preselects the tile whose id matches the last service chosen, otherwise the first
            // tile.
            if (ids[i] == lastCommandId) selected = i;
        }
        currentPanel = layoutPanel(items);
        leftSoftKey = ImageManager.menuTitles[30];
        nextCommand = new Command2(58);
        buildMenu((byte) 0);
        updateLayout();
        ((MessageList) currentPanel).setSelectedIndex(selected);
        refreshLabels(0);
        return this;
    }

    /**
     * Builds a three-column grid. On screens under 480 in both directions the spacing is width/17
     * (2 below 172 wide); otherwise it is (min side - 150)/4. For example, 240x320 gives 14, and
     * 800x480 gives 82. The top margin is at least the font height plus 4.
     */
    private static MessageList layoutPanel(ObjectList items) {
        dispatcher.sendPacketOrQueue(null);
        MessageList grid = new MessageList(items, 3);
        int unit = screenWidth / 17;
        int cell = screenWidth < 480 && screenHeight < 480 ?
            (screenWidth < 172 ? 2 : unit) :
            (Math.min(screenWidth, screenHeight) - 150) / 4;
        int margin = screenWidth < 172 ? 2 : 10;
        grid.setMargins(Math.max(Bubble.fontHeight() + 4, margin), margin, margin, margin);
        grid.setSpacing(cell, cell);
        return grid;
    }

    private GameSettings showRooms(Command2 msg) {
        // The game id comes from attribute 30 of the reply, or lastZone when it is missing; the
        // zone defaults to "0".
        if ((GameTable.gameId = msg.getAttribute(30)) == null) {
            GameTable.gameId = lastZone;
        }
        if (GameTable.zoneId == null) {
            GameTable.zoneId = "0";
        }
        infoText = ImageManager.menuTitles[8 + Integer.parseInt(GameTable.gameId)] + " - Khu " + (Integer.parseInt(GameTable.zoneId) + 1);
        String[] labels = {"PHÒNG BÌNH DÂN", "PHÒNG SOLO", "PHÒNG ĐẠI GIA", "PHÒNG TẬP CHƠI"};
        // counts[k] is 1 (the header) plus the rooms already placed in category k, so the running
        // sum gives the end of each category group.
        int[] counts = {1, 1, 1, 1};
        ObjectList items = new ObjectList(20);
        for (int i = 0; i < 4; i++) {
            MenuItem header;
            (header = new MenuItem(labels[i])).setFontSize(9);
            header.colors = new int[]{9830400, 9830400};
            items.add(header);
        }
        Command2 tail = new Command2(10);
        MenuItem selectedItem = null;
        for (Command2 room = msg.next; room != null; room = room.next) {
            int parseInt = Integer.parseInt(room.getAttribute(89));
            int unit = 0;
            // Worked case: starting from [H0,H1,H2,H3], a category 0 room goes in at 1, after
            // which counts[0]=2. A category 1 room then goes in at 2+1=3, giving
            // [H0,R,H1,R',H2,H3]. Category values outside 0 to 3 would index past counts.
            for (int i1 = 0; i1 <= parseInt; i1++) {
                unit += counts[i1];
            }
            counts[parseInt]++;
            String roomId = room.getAttribute(88);
            MenuItem roomItem;
            (roomItem = new MenuItem(17, tail)
                .addElement(new TextItem("Phòng " + StringUtil.format(roomId), 0), 0)
                .setId(Integer.parseInt(room.getAttribute(87))).addValue(roomId).addValue(room.getAttribute(89))).setPadding(0, 0, 0, 10);
            items.insert(roomItem, unit);
            // Reselects the room the user was last in when it is still listed.
            if (roomId.equals(GameTable.roomId)) selectedItem = roomItem;
        }
        PagedList list = new PagedList(items);
        if (selectedItem != null) {
            list.setSelectedIndex(list.getItems().indexOf(selectedItem));
        }
        list.refresh(true);
        list.setHeight(screenHeight);
        list.setCircular(false);
        currentPanel = list;
        leftSoftKey = ImageManager.menuTitles[28];
        nextCommand = new Command2(-21);
        GameCore.display.hideNotice();
        buildMenu((byte) 2);
        updateLayout();
        // Resets seatCount so that the next table grid opens on its first cell.
        GameTable.seatCount = 0;
        return this;
    }

    public final boolean handleCommand(Command2 msg) {
        // Service cases record lastCommandId before opening their screen, so that the lobby grid
        // returns to the same tile.
        switch (msg.eventType) {
            case -1030:
                lastCommandId = msg.eventType;
                FriendChatScreen.setExpanded(true);
                return true;
            case -1017:
                lastCommandId = msg.eventType;
                GameCore.display.setScreen(new MenuScreen());
                return true;
            case -1015:
                lastCommandId = msg.eventType;
                GameCore.display.setScreen(new ResultScreen());
                return true;
            case -1005:
                // Refresh resends the last request sent through sendAndNotify.
                handleCommand(pendingCommand);
                return true;
            case -1001:
                lastCommandId = msg.eventType;
                SupportScreen.open();
                return true;
            case -101:
                // "Chọn" in the menu acts like the select key.
                return handleKey(-8);
            case -22:
                enterLobby();
                return true;
            case -21:
                lastCommandId = msg.eventType;
                this.infoText = null;
                ObjectList items = new ObjectList(slotCount);
                Image focus = ImageManager.getImage("focus");
                for (int i = 0; i < slotCount; ++i) {
                    // Playable games send 73 to fetch rooms; slots 4 and 7 send -102 instead.
                    if (i != 7 && i != 4) {
                        ItemSlot slot = new ItemSlot(ImageManager.menuTitles[i + 8], 73, i, "services/games/");
                        Image slotImage = focus;
                        ItemSlot slot2 = slot;
                        slot.image = slotImage;
                        items.add(slot2);
                    }
                    else {
                        ItemSlot slot = new ItemSlot(ImageManager.menuTitles[i + 8], -102, i, "services/games/");
                        Image slotImage = focus;
                        ItemSlot slot2 = slot;
                        slot.image = slotImage;
                        items.add(slot2);
                    }
                }
                this.currentPanel = layoutPanel(items);
                this.leftSoftKey = ImageManager.menuTitles[28];
                this.nextCommand = new Command2(-22);
                this.buildMenu((byte)1);
                this.updateLayout();
                ((MessageList)this.currentPanel).setSelectedIndex(Integer.parseInt(GameTable.gameId));
                return true;
            case 2:
                lastCommandId = msg.eventType;
                CommandDispatcher screen;
                (screen = new CommandDispatcher()).init();
                GameCore.display.setScreen(screen);
                return true;
            case 10:
                MenuItem item;
                // When the command comes from a room item, the room id and category are recorded
                // before the table list is requested with all four ids.
                if ((item = msg.source) != null) {
                    GameTable.roomId = item.values[0];
                    GameTable.tableId = item.values[1];
                }
                msg.setAttribute(30, GameTable.gameId);
                msg.setAttribute(20, GameTable.zoneId);
                msg.setAttribute(88, GameTable.roomId);
                msg.setAttribute(89, GameTable.tableId);
                this.sendAndNotify(msg, "Đang lấy danh sách bàn chơi.");
                return true;
            case 26:
                // A zone picked in the zone dialog sets zoneId and then falls through as a room
                // request; source is cleared so that gameId is left as it was.
                GameTable.zoneId = msg.source.getValue();
                msg.source = null;
                msg.eventType = 73;
            case 73:
                // With a zone known, the game id comes from the chosen tile, if any, and rooms are
                // requested. Without a zone, the request becomes a 27 zone-list request.
                if (GameTable.zoneId != null) {
                    if (msg.source != null) {
                        LobbyScreen.lastZone = GameTable.gameId = msg.source.getValue();
                    }
                    msg.setAttribute(30, GameTable.gameId);
                    msg.setAttribute(20, GameTable.zoneId);
                    this.sendAndNotify(msg, "Đang lấy danh sách phòng chơi");
                    return true;
                }
                msg = new Command2(27);
            case 27:
                // Reads the game id from the tile selected in the grid, so this case relies on
                // currentPanel being a MessageList.
                LobbyScreen.lastZone = GameTable.gameId = ((MessageList)this.currentPanel).getSelectedItem().getValue();
                msg.setAttribute(30, GameTable.gameId);
                this.sendAndNotify(msg, "Đang lấy danh sách khu vực");
                return true;
            case 55:
                lastCommandId = msg.eventType;
                MailComposer.open(null, 0);
                return true;
            case 100:
                dispatcher.sendPacketOrQueue(msg);
                Dialogs.showNotice("Đang gửi yêu cầu");
                return true;
        }
        return false;
    }

    private void sendAndNotify(Command2 command, String text) {
        dispatcher.sendPacketOrQueue(command);
        Dialogs.showNotice(text);
        // Kept so that refresh (-1005) can send it again.
        this.pendingCommand = command;
    }

    /**
     * Tiles 3, 4 and 6 of the services grid show the texts received in reply 97.
     */
    private void refreshLabels(int i) {
        ((ItemSlot)this.currentPanel.getChild(3)).setLabel(LobbyScreen.titleText, i);
        ((ItemSlot)this.currentPanel.getChild(4)).setLabel(LobbyScreen.subtitleText, i);
        ((ItemSlot)this.currentPanel.getChild(6)).setLabel(LobbyScreen.footerText, i);
    }

    public final boolean handleAction(Command2 msg) {
        switch (msg.eventType) {
            // Table-list reply: the table id, and attribute 125 when present, go into RankBadge's
            // shared packet before the grid is built.
            case 10:
                Command2 msg2 = msg;
                LobbyScreen lobby = this;
                RankBadge.sharedPacket.setAttribute(89, GameTable.tableId);
                String text;
                if ((text = msg2.getAttribute(125)) != null) {
                    RankBadge.sharedPacket.setAttribute(125, text);
                }
                // The table images are loaded only once; lockImage acts as the marker that the set
                // is loaded.
                if (ImageManager.lockImage == null) {
                    ImageManager.chieuImage = ImageManager.getImage("chieu");
                    ImageManager.denImage = ImageManager.getImage("den");
                    ImageManager.lockImage = ImageManager.getImage("lock");
                    ImageManager.digit1Image = ImageManager.getImage("1");
                    ImageManager.digit2Image = ImageManager.getImage("2");
                    ImageManager.digit3Image = ImageManager.getImage("3");
                    ImageManager.digit4Image = ImageManager.getImage("4");
                    ImageManager.focusImage = ImageManager.getImage("b_focus");
                }
                lobby.infoText = ImageManager.menuTitles[8 + Integer.parseInt(GameTable.gameId)] + " - Phòng " + (Integer.parseInt(GameTable.roomId) + 1);
                ObjectList items = new ObjectList(60);
                // One RankBadge per table record that follows the reply header.
                for (Command2 room = msg2.next; room != null; room = room.next) {
                    items.add(new RankBadge(room.getAttribute(4), room.getAttribute(8), room.getAttribute(9) != null, room.getAttribute(5) != null, room.getAttribute(7), room.getAttribute(6)));
                }
                MessageList grid;
                (grid = new MessageList(items, 17)).setHeight(screenHeight);
                // Each badge is sized from the focus image, one pixel narrower than that image.
                RankBadge.widthHint = ImageManager.focusImage.getWidth() - 1;
                RankBadge.heightHint = ImageManager.focusImage.getHeight();
                if (screenWidth < 480 && screenHeight < 480) {
                    grid.setMargins(2, 0, 3, 1);
                }
                else {
                    grid.setSpacing(10, 5);
                    grid.setMargins(5, 5, 5, 5);
                }
                lobby.currentPanel = grid;
                lobby.leftSoftKey = ImageManager.menuTitles[28];
                lobby.nextCommand = new Command2(73);
                GameCore.display.hideNotice();
                lobby.buildMenu((byte)3);
                lobby.updateLayout();
                // Selects the remembered seat, clamped to the last cell; an empty list gives -1.
                grid.setSelectedIndex(Math.min(GameTable.seatCount, items.size() - 1));
                msg2.clearNext();
                return true;
            case 97:
                // The texts are stored and shown only while the services grid is up, because only
                // that grid has tiles 3, 4 and 6; in other modes the reply is ignored.
                if (mode == 0) {
                    LobbyScreen.titleText = msg.getAttribute(117);
                    LobbyScreen.subtitleText = msg.getAttribute(118);
                    LobbyScreen.footerText = msg.getAttribute(119);
                    this.refreshLabels(100);
                }
                return true;
            case 100:
                GameCore.display.closeNotice();
                return true;
            case 27:
                showZoneList(msg);
                msg.clearNext();
                return true;
            case 73:
                showRooms(msg);
                msg.clearNext();
                return true;
        }
        return false;
    }

    private static void showZoneList(Command2 msg) {
        ObjectList items = new ObjectList(8);
        for (Command2 zone = msg.next; zone != null; zone = zone.next) {
            String zoneId = zone.getAttribute(20);
            MenuItem zoneItem;
            (zoneItem = new MenuItem(17, zone)).setId(Integer.parseInt(zone.getAttribute(87)));
            zoneItem.label = zoneId;
            zoneItem.addElement(new TextItem("Khu vực " + StringUtil.format(zoneId), -1), 0);
            items.add(zoneItem);
        }
        PagedList list = new PagedList("Danh sách khu vực", items);
        // Side margins are 20 below 240 wide, otherwise a sixth of the width; 480 wide gives 80.
        int i = screenWidth < 240 ? 20 : screenWidth / 6;
        list.setMargins(0, i, 0, i);
        Dialogs.createAction(list, "Chọn", null, "Hủy", null, null, null);
    }

    /**
     * Floats a "+5xp"/"-3xp" bubble from the screen centre toward a point 50 pixels from the top;
     * a zero shows "0xp" with no sign.
     */
    public static void showXp(int i) {
        Bubble bubble;
        (bubble = new Bubble(new StringBuffer().append((i > 0) ? ("+" + i) : ("" + i)).append("xp").toString())).setPosition(screenWidth / 2, screenHeight / 2);
        bubble.setTipPoints(screenWidth / 2, 50);
        bubble.highlighted = true;
        MainGameCanvas.addEffect(bubble);
    }

    public final boolean handleKey(int i) {
        // In room mode, -5 moves to the next game and -2 to the previous one, wrapping modulo
        // slotCount. From game 0, key -2 gives (0-1+8)%8=7, which only shows the in-development
        // message. This needs a zone already chosen.
        if ((i == -2 || i == -5) && this.mode == 2) {
            if (GameTable.zoneId != null) {
                int zone = (Integer.parseInt(GameTable.gameId) + ((i == -5) ? 1 : -1) + LobbyScreen.slotCount) % LobbyScreen.slotCount;
                if (zone == 7 || zone == 4) {
                    Dialogs.showMessage(new StringBuffer().append("Game ").append(ImageManager.menuTitles[zone + 8]).append(" đang phát triển").toString());
                } else {
                    Command2 msg = new Command2(73);
                    LobbyScreen.lastZone = new StringBuffer().append(zone).append("").toString();
                    msg.setAttribute(30, LobbyScreen.lastZone);
                    msg.setAttribute(20, GameTable.zoneId);
                    this.sendAndNotify(msg, "Đang lấy danh sách phòng chơi");
                }
            }
            this.dragging = false;
        }
        // Other keys go to the panel first, then to the default handler.
        if (this.currentPanel != null && this.currentPanel.handleKey(i)) {
            return true;
        }
        return this.handleDefaultKey(i);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.currentPanel != null) {
            this.currentPanel.paint(g);
        }
        // The header is drawn for the room and table views, which updateLayout places below
        // headerHeight.
        if (this.mode > 1) {
            this.drawHeader(g);
        }
        if (this.infoText != null && !MainGameCanvas.isBannerActive()) {
            g.setColor(16777215);
            Bubble.drawText(this.infoText, screenWidth >> 1, headerHeight >> 1, 3, g);
        }
        this.drawOverlay(g);
    }

    public final void handlePointer(byte type, int x, int y) {
        if (this.currentPanel != null && this.currentPanel.contains(x, y)) {
            this.currentPanel.handlePointer(type, x, y);
            // Pointer type 20 starts a possible swipe in room mode; type 21 ends it.
            if (type == 20 && this.mode == 2) {
                this.dragging = true;
                this.dragStartX = x;
                this.dragStartY = y;
            }
        }
        if (type == 21) {
            // A swipe counts when it moves more than 100 horizontally and less than 50 vertically.
            // A swipe to the left goes to the next game: a start at 300 and an end at 150 gives
            // +1.
            if (this.dragging && Math.abs(this.dragStartX - x) > 100 && Math.abs(this.dragStartY - y) < 50 && this.mode == 2 && GameTable.zoneId != null) {
                int zone;
                if ((zone = (Integer.parseInt(GameTable.gameId) + ((this.dragStartX > x) ? 1 : -1) + LobbyScreen.slotCount) % LobbyScreen.slotCount) == 7 || zone == 4) {
                    Dialogs.showMessage(new StringBuffer().append("Game ").append(ImageManager.menuTitles[zone + 8]).append(" đang phát triển").toString());
                    return;
                }
                LobbyScreen.lastZone = new StringBuffer().append(zone).append("").toString();
                Command2 msg;
                (msg = new Command2(73)).setAttribute(30, LobbyScreen.lastZone);
                msg.setAttribute(20, GameTable.zoneId);
                this.sendAndNotify(msg, "Đang lấy danh sách phòng chơi");
            }
            this.dragging = false;
        }
    }

    private void updateLayout() {
        // Views other than the room list are centred horizontally, and the table view is pushed
        // below the header. The room list is left-aligned under the header.
        if (this.mode != 2) {
            int preferredWidth = this.currentPanel.getPreferredWidth(GameSettings.screenWidth);
            int top = (this.mode > 1) ? this.headerHeight : 0;
            this.currentPanel.setBounds(screenWidth - preferredWidth >> 1, top, preferredWidth, totalHeight - top);
        }
        else {
            this.currentPanel.setBounds(0, this.headerHeight, this.currentPanel.getPreferredWidth(GameSettings.screenWidth), GameSettings.totalHeight - this.headerHeight);
        }
        this.currentPanel.refresh(true);
    }

    public final void dispose() {
        this.currentPanel = null;
    }
}
