/*
 * Drives a lobby menu through four levels kept in mode: 0 a grid of service icons, 1 a grid of
 * eight games, 2 a room list grouped under three headers, 3 a grid of tables. handleCommand turns
 * picks into requests sent through showProgress, which also keeps the last request so Refresh can
 * resend it. handleServerReply builds the next level from the reply, a head Command2 whose next
 * chain holds one entry per row. The chosen game, zone, room and server live in RoomScreen's
 * static fields, so later requests and back commands repeat them. Each level goes into
 * currentScreen, buildMenu rebuilds its option menu, layoutMenu places it, and painting and input
 * are forwarded to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Màn hình menu chính: danh mục dịch vụ, danh sách game,
 * khu vực, phòng và bàn chơi.
 */
public final class GameMenuScreen extends GameView {
    /**
     * Static, so -1 means no instance has read it yet; afterwards every instance sees 0 or the
     * stored byte.
     */
    public static byte keyboardType = -1;
    /**
     * The list or grid now shown; layoutMenu, painting, soft keys and pointer input all act on it,
     * and each level replaces it.
     */
    private TouchList currentScreen;
    /**
     * Level set by buildMenu: 0 services, 1 games, 2 rooms, 3 tables; painting, layoutMenu and the
     * reply to 97 check it.
     */
    private byte mode;
    /**
     * Static id of the last service icon picked, so a fresh showServices refocuses that icon; an
     * id not in its table leaves focus on the first icon.
     */
    private static int lastAction;
    /**
     * Title drawn in the top bar; null on the service and game grids, where nothing is drawn.
     */
    private String statusText;
    /**
     * Static labels for service icons 3, 4 and 6, stored from replies to request 97 and reapplied
     * each time the service grid is rebuilt.
     */
    private static String selectedService;
    private static String selectedArea;
    private static String selectedChannel;
    /**
     * Time of the last request 97 on GameCore.getLastTime; it starts at 0, so the first
     * showServices sends one once that clock is past 20000.
     */
    private static long lastRefreshTime;
    /**
     * Last request given to showProgress; Refresh (-1005) passes it to handleCommand again.
     */
    private Command2 pendingRequest;

    /**
     * backTarget is the option menu that buildMenu fills; the keyboard type is read only while the
     * static field still holds -1.
     */
    public GameMenuScreen() {
        backTarget=new ListPanel(10);
        leftLabel = "Menu";
        rightCommand = new Command2(-11);
        if (keyboardType == -1) {
            keyboardType = 0;
            ByteBuffer buf;
            // With no stored record the type stays 0; the record is looked up by the hash of the
            // name.
            if ((buf = RecordStorage.openReader(".keyboardtype".hashCode())) != null) {
                keyboardType = buf.readByte();
            }
        }
    }

    /**
     * Rebuilds the option menu for a level and records the level in mode; every level starts with
     * select (-101), help (-27) and notices (-28), kind 0 then adds exit, kind 1 adds choose zone
     * (27), and kinds 2 and 3 add refresh (-1005) and home (-22).
     */
    private void buildMenu(byte kind) {
        this.mode = kind;
        ((ListPanel)backTarget).clearItems();
        ObjectList list;
        (list = ((ListPanel) backTarget).getItems()).clear();
        list.add(new MenuItem("Chọn", -101));
        list.add(new MenuItem("Gọi trợ giúp", -27));
        list.add(new MenuItem("Thông báo", -28));

        switch (kind) {
            case 0 :
                list.add(new MenuItem("Thoát", MainScreen.closeMessage));
                return;
            case 1 :
                // Index 1 puts choose zone right after the select entry.
                list.insert(new MenuItem("Chọn khu vực", 27), 1);
                return;
            default :
                list.add(new MenuItem("Làm mới", -1005));
                list.add(new MenuItem("Về home", -22));
        }
    }

    public final GameView showServices() {
        // Asks for the service status (97) only when more than 20000 has passed on
        // GameCore.getLastTime since the last ask; the reply fills the labels of icons 3, 4 and 6.
        if (GameCore.getLastTime() > lastRefreshTime + 20000L) {
            screenManager.sendPacket(new Command2(97));
            lastRefreshTime = GameCore.getLastTime();
        }

        statusText = null;
        // Ids of the eight service icons in display order; index 3 (55), 4 (-1030) and 6 (-1001)
        // are the icons whose labels come from the cached static strings.
        int[] ids = new int[] {
            -21, -1015, -1017, 55, -1030, 2, -1001, -102
        };
        ObjectList list = new ObjectList(8);
        Image focus=Resources.getImage("focus");
        int selected = 0;
        // Labels come from menuLabels 0 to 7; the icon whose id equals lastAction is focused, e.g.
        // lastAction -1017 focuses index 2.
        for (int j = 0; j < 8; ++j) {
            LabeledIcon item;
            (item = new LabeledIcon(Resources.menuLabels[j + 0], ids[j], j + 8, "services/")).setIcon(focus);
            list.add(item);
            if (ids[j] == lastAction) {
                selected = j;
            }
        }
        ((LabeledIcon)list.get(3)).setLabel(selectedService, 0);
        ((LabeledIcon)list.get(4)).setLabel(selectedArea, 0);
        ((LabeledIcon)list.get(6)).setLabel(selectedChannel, 0);
        // The grid must exist before buildMenu and layoutMenu, since layoutMenu measures and
        // places currentScreen; focus is set after layout.
        currentScreen = createMenuLayout(list);
        rightLabel = Resources.menuLabels[27];
        // The right soft key sends 58, which first asks to confirm logging out.
        rightCommand = new Command2(58);
        buildMenu((byte)0);
        layoutMenu();
        ((GridList)currentScreen).setActiveIndex(selected);
        return this;
    }

    public final GameView showGameRooms() {
        statusText = null;
        ObjectList list=new ObjectList(8);
        Image focus=Resources.getImage("focus");
        // All eight games share command 73 and take labels 8 to 15; gameIndex is parsed as an int
        // to pick the focused game, so it must already hold a number from 0 to 7.
        for (int j = 0; j < 8; ++j) {
            LabeledIcon item;
            (item = new LabeledIcon(Resources.menuLabels[j + 8], 73, j, "services/games/")).setIcon(focus);
            list.add(item);
        }

        currentScreen = createMenuLayout(list);
        rightLabel = Resources.menuLabels[25];
        // Back (-22) returns to the service grid.
        rightCommand = new Command2(-22);
        buildMenu((byte)1);
        layoutMenu();
        ((GridList)currentScreen).setActiveIndex(Integer.parseInt(RoomScreen.gameIndex));
        return this;
    }

    /**
     * Wraps items in a GridList with the same spacing on both axes and 10-pixel padding on each
     * side.
     */
    private static GridList createMenuLayout(ObjectList items) {
        screenManager.sendPacket(null);
        GridList list=new GridList(items,3);
        int i=screenWidth/17;
        // Small screens use screenWidth/17, e.g. 14 at 240 wide; once either side reaches 480 it
        // is a quarter of the shorter side minus 150, e.g. 82 on 480 by 800.
        if (screenWidth >= 480 || screenHeight >= 480) {
            i=(Math.min(screenWidth,screenHeight)-150)/4;
        }
        list.setPackedPosition(i,i);
        list.setPadding(10, 10, 10, 10);
        return list;
    }

    /**
     * Builds the room list from a 73 reply: three red headers, each followed by the rooms whose
     * entry names that category in parameter 89.
     */
    private GameView showAreas(Command2 multiself) {
        if (RoomScreen.zoneId == null) {
            RoomScreen.zoneId = "0";
        }
        // Game and zone are kept as numeric strings; zone 0 is shown as Khu 1, and a null zone is
        // taken as 0 first.
        statusText = new StringBuffer().append(Resources.menuLabels[8 + Integer.parseInt(RoomScreen.gameIndex)]).append(" - Khu ").append(Integer.parseInt(RoomScreen.zoneId) + 1).toString();
        String[] nameList;
        int[] counts;
        ObjectList list1;
        MenuItem item;
        Command2 multinext;
        nameList = new String[] {
            "PHÒNG BÌNH DÂN", "PHÒNG ĐỊA CHỦ", "PHÒNG TẬP CHƠI"
        };

        // Each slot counts its header plus the rooms inserted so far, so a running sum gives the
        // insert position.
        counts = new int[] {
            1, 1, 1
        };

        ObjectList list = new ObjectList(20);
        for (int i = 0; i < 3; i++) {
            (item = new MenuItem(nameList[i])).setFlags(9);
            item.colors = new int[] {
                0x960000,0x960000
            };
            list.add(item);
        }

        Command2 multi2=new Command2(10);
        multinext=multiself.next;

        while (multinext != null) {
            // Parameter 89 must parse to 0, 1 or 2, since it indexes counts.
            String zoneIdStr = multinext.getParam(89);
            int k=Integer.parseInt(zoneIdStr);

            // insert after the header and the rooms already listed for this category
            int posIdx = 0;
            // Example: with counts 1,1,1 a room in category 1 goes to index 2, just after its
            // header, and counts become 1,2,1; a later room in category 0 goes to index 1, moving
            // header 1 to index 2.
            for (int j = 0; j <= k; ++j) {
                posIdx += counts[j];
            }
            counts[k]++;

            String name = multinext.getParam(88);
            String suffix = Tokenizer.incrementNumber(name);

            // Every room item shares command 10; its lines hold the room name and parameter 89,
            // which case 10 of handleCommand reads back as roomId and serverId, and parameter 87
            // sets its progress bar.
            item = (new MenuItem(17, multi2)).setText(new ColorText(new StringBuffer().append("Phòng ").append(suffix).toString(), 0), 0).addProgress(Integer.parseInt(multinext.getParam(87))).addLine(name).addLine(multinext.getParam(89));
            item.setMargins(0, 0, 0, 10);
            list.insert(item, posIdx);

            multinext = multinext.next;
        }
        list1=list;
        ListPanel mi=new ListPanel(list1);
        mi.setFocused(true);
        mi.setHeight(screenHeight);
        mi.setScrollable(false);
        currentScreen = mi;
        rightLabel = Resources.menuLabels[25];
        // Back (-21) returns to the game grid.
        rightCommand = new Command2(-21);
        GameCore.instance.removeTransients();
        buildMenu((byte)2);
        layoutMenu();
        RoomScreen.seatCount = 0;
        return this;
    }

    /**
     * Handles picks by id and returns false for unknown ids; cases 26, 73 and 27 fall through into
     * each other on purpose.
     */
    public final boolean handleCommand(Command2 command) {
        switch (command.commandId) {
            default :
                return false;
            case -1005 :
                // Resends the last request given to showProgress, so refresh repeats the room or
                // table list request of the current level.
                handleCommand(pendingRequest);
                return true;
            case -1001 :
                // Service picks record lastAction so showServices can refocus that icon later.
                lastAction = command.commandId;
                LoadingScreen.open();
                return true;
            case -22 :
                showServices();
                return true;
            case -21 :
                lastAction = command.commandId;
                showGameRooms();
                return true;
            case -1030 :
                lastAction = command.commandId;
                new ChatScreen(0, 0, screenWidth, barY).loadFriends();
                return true;
            case -1017 :
                lastAction = command.commandId;
                GameCore.instance.setTopScreen(new MenuScreen());
                return true;
            case -1015 :
                lastAction = command.commandId;
                GameCore.instance.setTopScreen(new ServiceMenuScreen());
                return true;
            case -101 :
                // Select acts like soft key -8 on the current list.
                return handleSoftKey(-8);
            case 2 :
                lastAction = command.commandId;
                RankingScreen ranking;
                (ranking = new RankingScreen()).buildRankingList();
                GameCore.instance.setTopScreen(ranking);
                return true;
            // A zone picked in the zone dialog: its label becomes zoneId, font is cleared so case
            // 73 keeps the stored gameIndex, and the id turns into 73 before falling through.
            case 26 :
                RoomScreen.zoneId = command.font.getLabel();
                command.font = null;
                command.commandId = 73;
            case 73 :
                // With a zone known, a pick that carries font updates gameIndex; without font the
                // stored gameIndex is reused.
                if (RoomScreen.zoneId != null) {
                    if (command.font != null) {
                        RoomScreen.gameIndex = command.font.getLabel();
                    }

                    command.setParam(30, RoomScreen.gameIndex);
                    command.setParam(20, RoomScreen.zoneId);
                    showProgress(command, "Đang lấy danh sách phòng chơi");
                    return true;
                }
                // no zone chosen yet: ask for the zone list first
                command = new Command2(27);
            case 27 :
                // currentScreen must be the game grid here, since its focused icon gives
                // gameIndex; level 1's choose zone entry also lands here.
                RoomScreen.gameIndex = ((GridList)currentScreen).getActiveItem().getLabel();
                command.setParam(30, RoomScreen.gameIndex);
                showProgress(command, "Đang lấy danh sách khu vực");
                return true;
            case 10 :
                MenuItem sel;
                // A pick from the room list supplies room and server from the item's lines;
                // without font, as on refresh, the stored pair is sent again.
                if ((sel = command.font) != null) {
                    RoomScreen.roomId = sel.lines[0];
                    RoomScreen.serverId = sel.lines[1];
                }

                command.setParam(30, RoomScreen.gameIndex);
                command.setParam(20, RoomScreen.zoneId);
                command.setParam(88, RoomScreen.roomId);
                command.setParam(89, RoomScreen.serverId);
                showProgress(command, "Đang lấy danh sách bàn chơi.");
                return true;
            case 58 :
                // Logout takes two passes: the first shows a confirm dialog holding a read-only
                // copy, and only that copy, when it comes back, is sent with a progress notice.
                if (!command.isReadOnly()) {
                    Dialog.confirm("Bạn có chắc chắn muốn đăng xuất không ?", command.copyReadOnly(), 0);
                }
                else {
                    showProgress(command, "Đang đăng xuất...");
                }
                return true;
            case 55 :
                lastAction = command.commandId;
                MessageScreen.open();
                return true;
        }
    }

    /**
     * Sends the request, shows a notice and keeps the request for refresh; the answer comes back
     * through handleServerReply.
     */
    private void showProgress(Command2 request,String text) {
        screenManager.sendPacket(request);
        Dialog.notice(text);
        pendingRequest = request;
    }

    /**
     * Each list reply is consumed from its next chain, and clearNext is called once its rows are
     * built.
     */
    public final boolean handleServerReply(Command2 request) {
        switch (request.commandId) {
            default :
                return false;
            case 73 :
                showAreas(request);
                request.clearNext();
                return true;
            case 27 :
                showAreaList(request);
                request.clearNext();
                return true;
            case 10 :
                // Room numbers show from 1, e.g. roomId 4 is shown as Phòng 5.
                statusText = new StringBuffer().append(Resources.menuLabels[8 + Integer.parseInt(RoomScreen.gameIndex)]).append(" - Phòng ").append(Integer.parseInt(RoomScreen.roomId) + 1).toString();

                Image[] images = new Image[] {
                    Resources.getImage("chieu"),Resources.getImage("den"),Resources.getImage("lock"),Resources.getImage("1"),Resources.getImage("2"),Resources.getImage("3"),Resources.getImage("4"),Resources.getImage("b_focus")
                };

                ObjectList list;
                AvatarItem item;
                Command2 multinext;
                list = new ObjectList(60);
                multinext = request.next;

                while (multinext != null) {
                    // Whether parameters 9 and 5 are present, not their values, sets the two
                    // boolean arguments.
                    item=(new AvatarItem(multinext.getParam(4),multinext.getParam(8),multinext.getParam(9) != null,multinext.getParam(5) != null,multinext.getParam(7),multinext.getParam(6)));
                    list.add(item);
                    multinext = multinext.next;

                }

                GridList menu;
                (menu = new GridList(list, 17)).setHeight(screenHeight);
                AvatarItem.activeCount = Resources.focusImage.getWidth() - 1;
                AvatarItem.sharedCount = Resources.focusImage.getHeight();
                // Screens under 480 on both sides use tight padding and set spacing 10 by 5 only
                // at 176 wide or less; larger screens get spacing 10 by 5 and padding 5.
                if (screenWidth < 480 && screenHeight < 480) {
                    menu.setPadding(3, 0, 3, 1);
                    if (screenWidth <= 176) {
                        menu.setPackedPosition(10, 5);
                    }
                }
                else {
                    menu.setPackedPosition(10,5);
                    menu.setPadding(5, 5, 5, 5);
                }
                currentScreen = menu;
                rightLabel = Resources.menuLabels[25];
                // Back (73) repeats the room list request for the stored game and zone.
                rightCommand = new Command2(73);
                GameCore.instance.removeTransients();
                buildMenu((byte)3);
                layoutMenu();
                // Refocuses on seatCount, capped at the last index; showAreas resets it to 0.
                menu.setActiveIndex(Math.min(RoomScreen.seatCount, list.size() - 1));
                request.clearNext();
                return true;
            case 58 :
                // Logout reply: sends command 25 through flushPackets.
                screenManager.flushPackets(new Command2(25), false);
                return true;
            case 97 :
                // Values are stored and shown only while the service grid is up (mode 0); replies
                // at other levels are dropped and the static labels keep their older values.
                if (mode == 0) {
                    selectedService = request.getParam(117);
                    ((LabeledIcon)currentScreen.getItem(3)).setLabel(selectedService, 100);

                    selectedArea = request.getParam(118);
                    ((LabeledIcon)currentScreen.getItem(4)).setLabel(selectedArea, 100);

                    selectedChannel = request.getParam(119);
                    ((LabeledIcon)currentScreen.getItem(6)).setLabel(selectedChannel, 100);
                }
                return true;
        }
    }

    /**
     * Shows the zones from a 27 reply in a dialog; each item takes its own reply entry as command
     * and keeps the zone name from parameter 20 in label, which case 26 of handleCommand reads as
     * zoneId.
     */
    private static void showAreaList(Command2 multi) {
        ObjectList list = new ObjectList(8);
        Command2 multinext=multi.next;

        MenuItem item;
        String nameStr;
        while (multinext != null) {
            nameStr = multinext.getParam(20);
            item=new MenuItem(17, multinext);
            item.addProgress(Integer.parseInt(multinext.getParam(87)));
            item.label = nameStr;
            item.setText(new ColorText(new StringBuffer().append("Khu vực ").append(Tokenizer.incrementNumber(nameStr)).toString(), -1), 0);
            list.add(item);

            multinext=multinext.next;
        }

        ListPanel ms=new ListPanel("Danh sách khu vực",list);
        // Side padding is 20 below 240 wide, else a sixth of the width, e.g. 53 at 320.
        int i=screenWidth<240?20:screenWidth/6;
        ms.setPadding(0,i,0,i);
        Dialog.box(ms, Resources.menuLabels[35], new Command2(-102), "Hủy", null, "Chọn", null);
    }

    /**
     * The current list sees the key first; only if it declines does the base soft key handling
     * run.
     */
    public final boolean handleSoftKey(int k) {
        return (currentScreen!=null&&currentScreen.handleKey(k))?true:handleSoftKeyAction(k);
    }

    /**
     * Draw order matters: list over background, top bar over the list only at levels 2 and 3, then
     * title and counters on top; the title is skipped once MainScreen reports a game loaded.
     */
    public final void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        if (currentScreen != null) {
            currentScreen.paint(graphics);
        }
        if (mode > 1) {
            paintTopBar(graphics);
        }
        if (statusText != null && !MainScreen.isGameLoaded()) {
            graphics.setColor(0xffffff);
            AnimatedIcon.drawText(statusText, screenWidth >> 1, topBarY >> 1, 3, graphics);
        }
        paintCounters(graphics);
    }

    public final void dispatchInput(byte k,int x,int y) {
        if (currentScreen != null) {
            currentScreen.handleKey(k, x, y);
        }
    }

    /**
     * Gives currentScreen bounds down to barY and focuses it; levels 0, 1 and 3 are centred, e.g.
     * width 200 on a 240 screen starts at x 20, with 0 and 1 from the top and 3 below the top bar,
     * while the room list (2) starts at x 0 below the top bar.
     */
    private void layoutMenu() {
        if (mode != 2) {
            int width = currentScreen.measureWidth(screenWidth);
            int height = mode > 1 ? topBarY : 0;
            currentScreen.setBounds(screenWidth - width >> 1, height, width, barY - height);
        }
        else {
            currentScreen.setBounds(0,topBarY,currentScreen.measureWidth(screenWidth), barY - topBarY);
        }
        currentScreen.setFocused(true);
    }

}
