/*
 * Runs the lobby by swapping one content component between a service grid, a game grid, a room
 * dialog and a table grid of PlayerSeat tiles, and refills a shared options dialog to match. User
 * choices reach runSoftKeyCommand, which stores ids in GameController and sends a request with a
 * toast through showWaiting. The server's reply comes back through handleCommand, keyed by 27
 * (areas), 73 (rooms), 10 (tables) or 58 (logout), which builds the next view. Each builder sets
 * content, soft keys and showTitleBar before calling layoutContent, because layout reads that
 * flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LobbyScreen extends Screen {

    private Content content;
    private boolean showTitleBar;
    /**
     * Static, so it outlives any one LobbyScreen. showServiceMenu reselects the service item whose
     * command matches it.
     */
    private static int lastCommand;
    private String statusText;
    /**
     * The last request sent by showWaiting. The refresh option (-1005) runs it again.
     */
    private Localizer returnTarget;

    /**
     * The options dialog starts empty and each view refills it through buildMenu. The left key
     * sends -11 until a view replaces it.
     */
    public LobbyScreen() {
        pendingTarget = new Dialog(10);
        leftLabel = "Menu";
        leftItem = new Localizer(-11);
    }

    /**
     * Every mode starts with -101, which runSoftKeyCommand turns into key -8 for the current
     * content, followed by -27. Mode 0 appends exit. Mode 1 inserts an area choice (27) at
     * position 1, between those two. Any other mode appends refresh (-1005) and home (-22, back to
     * the service grid).
     */
    private void buildMenu(byte byte0) {
        ((Dialog) pendingTarget).reset();
        ObjectList objectlist;
        (objectlist = ((Dialog) pendingTarget).getItems()).clear();
        objectlist.add(new BaseItem("Chọn", -101));
        objectlist.add(new BaseItem("Gọi trợ giúp", -27));
        switch (byte0) {
            case 0:
                objectlist.add(new BaseItem("Thoát", MainScreen.backId));
                return;

            case 1:
                objectlist.insert(new BaseItem("Chọn khu vực", 27), 1);
                return;

            default:
                objectlist.add(new BaseItem("Làm mới", -1005));
                objectlist.add(new BaseItem("Về home", -22));
                return;
        }
    }

    public final Screen showServiceMenu() {
        // Commands for the eight service items, matched by index with menuLabels 0–7.
        // runSoftKeyCommand has a case for most of them.
        int ai[] = {
                -21, -1015, -1017, 55, -1030, 2, -1001, -102
        };
        ObjectList objectlist = new ObjectList(8);
        statusText = null;
        Image image = GameImages.getImage("focus");
        // Falls back to the first item when lastCommand matches none, for example on first display
        // while it is still 0.
        int i = 0;
        for (int j = 0; j < 8; j++) {
            IconItem menubutton = new IconItem(GameImages.menuLabels[j], ai[j], j + 8, "services/");
            menubutton.icon = image;
            objectlist.add(menubutton);
            if (ai[j] == lastCommand) {
                i = j;
            }
        }

        content = buildListLayout(objectlist);
        rightLabel = GameImages.menuLabels[27];
        // Command 58 asks for confirmation before the logout request goes out.
        leftItem = new Localizer(58);
        showTitleBar = false;
        buildMenu((byte) 0);
        layoutContent();
        ((ListView) content).select(i);
        return this;
    }

    /**
     * Every game tile sends 73 with its index. Selecting one asks for rooms in the current area,
     * or for the area list when no area has been chosen yet. The initial selection parses
     * GameController.gameId, so it must already hold a numeric string.
     */
    public final Screen showGameMenu() {
        ObjectList objectlist = new ObjectList(8);
        statusText = null;
        Image image = GameImages.getImage("focus");
        for (int i = 0; i < 8; i++) {
            IconItem menubutton = new IconItem(GameImages.menuLabels[i + 8], 73, i, "services/games/");
            menubutton.icon = image;
            objectlist.add(menubutton);
        }

        content = buildListLayout(objectlist);
        rightLabel = GameImages.menuLabels[25];
        leftItem = new Localizer(-22);
        showTitleBar = false;
        buildMenu((byte) 1);
        layoutContent();
        ((ListView) content).select(Integer.parseInt(GameController.gameId));
        return this;
    }

    private static ListView buildListLayout(ObjectList objectlist) {
        connection.send((Localizer) null);
        ListView listview = new ListView(objectlist, 3);
        // Cells are square: width/17 normally, or (min(width, height) - 150)/4 when either side
        // reaches 480. A 240-pixel width gives 14, and 480 by 640 gives 82.
        int i = Screen.width / 17;
        if (Screen.width >= 480 || Screen.height >= 480) {
            i = (Math.min(Screen.width, Screen.height) - 150) / 4;
        }
        listview.setCellSize(i, i);
        listview.setPadding(10, 10, 10, 10);
        return listview;
    }

    /**
     * Builds one dialog with three category headers and places each room under the header named by
     * field 89, which must be 0, 1 or 2. Each room keeps its number (88) and category as values,
     * and case 10 of runSoftKeyCommand reads them back as roomId and seatId.
     */
    private Screen showRoomList(Localizer command) {

        if (GameController.areaId == null) {
            GameController.areaId = "0";
        }
        statusText = GameImages.menuLabels[8 + Integer.parseInt(GameController.gameId)] + " - Khu " + (Integer.parseInt(GameController.areaId) + 1);

        String as[] = {
                "PHÒNG BÌNH DÂN", "PHÒNG ĐỊA CHỦ", "PHÒNG TẬP CHƠI"
        };
        // Running size of each category block, header included. The prefix sum up to category j is
        // therefore the index just past block j.
        int ai[] = {
                1, 1, 1
        };
        ObjectList objectlist = new ObjectList(20);
        for (int i = 0; i < 3; i++) {
            BaseItem item1;
            (item1 = new BaseItem(as[i])).setAlign(9);
            item1.colors = new int[] {
                    0x960000, 0x960000
            };
            objectlist.add(item1);
        }

        // One shared message with command 10 backs every room item.
        Localizer command1 = new Localizer(10);
        // insert each room below its category header
        for (Localizer command2 = command.next; command2 != null; command2 = command2.next) {
            int j = Integer.parseInt(command2.getString(89));
            int i1 = 0;
            // Starting from [1,1,1], a category-1 room goes to index 2, making [1,2,1]. A
            // following category-0 room goes to index 1, and a category-2 room then goes to 2+2+1
            // = 5, the end.
            for (int k = 0; k <= j; k++) {
                i1 += ai[k];
            }

            ai[j]++;
            String s = command2.getString(88);
            BaseItem item2;
            (item2 = new BaseItem(17, command1)).addLabel(new TextLabel("Phòng " + Tokenizer.formatNumber(s), 0), 0);
            item2.setValue(Integer.parseInt(command2.getString(87)));
            item2.addValue(s);
            item2.addValue(command2.getString(89));
            item2.setPadding(0, 0, 0, 10);
            objectlist.insert(item2, i1);
        }

        Dialog dialog;
        (dialog = new Dialog(objectlist)).setLoop(true);
        dialog.setMaxHeight(Screen.height);
        dialog.setTitleVisible(false);
        content = dialog;
        rightLabel = GameImages.menuLabels[25];
        leftItem = new Localizer(-21);
        showTitleBar = true;
        Navigator.instance.reload();
        buildMenu((byte) 2);
        layoutContent();
        // Resets the table selection, so the next table grid starts at its first seat.
        GameController.selectedIndex = 0;
        return this;
    }

    /**
     * Some cases fall through. Case 26 records the chosen area, clears the item so gameId keeps
     * its value, and continues as 73. Case 73 with no area swaps in a fresh 27 and drops to 27,
     * which breaks to the code after the switch. That code reads the game from the selected list
     * item and requests the area list, so it relies on content being a ListView.
     */
    public final boolean runSoftKeyCommand(Localizer command) {
        switch (command.command) {
            case -101:
                return runSoftKey(-8);

            case -22:
                showServiceMenu();
                return true;

            case 26:
                GameController.areaId = command.item.getValue();
                command.item = null;
                command.command = 73;

            case 73:
                if (GameController.areaId == null) {
                    command = new Localizer(27);
                } else {
                    if (command.item != null) {
                        GameController.gameId = command.item.getValue();
                    }
                    command.put(30, GameController.gameId);
                    command.put(20, GameController.areaId);
                    showWaiting(command, "Đang lấy danh sách phòng chơi");
                    return true;
                }

            case 27:
                break;

            case 10:
                BaseItem menubutton;
                if ((menubutton = command.item) != null) {
                    // Room items carry the room number and then the category, as set in
                    // showRoomList.
                    GameController.roomId = menubutton.values[0];
                    GameController.seatId = menubutton.values[1];
                }
                command.put(30, GameController.gameId);
                command.put(20, GameController.areaId);
                command.put(88, GameController.roomId);
                command.put(89, GameController.seatId);
                showWaiting(command, "Đang lấy danh sách bàn chơi.");
                return true;

            case -1005:
                // Replays the last recorded request through this same switch, so refresh repeats
                // whichever list was fetched last.
                runSoftKeyCommand(returnTarget);
                return true;

            case -1017:
                lastCommand = command.command;
                FriendsScreen friendsscreen;
                Navigator.instance.show(friendsscreen = new FriendsScreen());
                return true;

            case 2:
                lastCommand = command.command;
                HelpScreen helpscreen;
                (helpscreen = new HelpScreen()).load();
                Navigator.instance.show(helpscreen);
                return true;

            default:
                return false;

            case -1030:
                lastCommand = command.command;
                Navigator2 navigator = new Navigator2(0, 0, width, barY);
                navigator.show();
                return true;

            case 58:
                // The first 58 only opens a confirmation carrying this command's target. The
                // confirmed one sends the request and records it for refresh.
                if (!command.isConfirmed()) {
                    Dialogs.showConfirm("Bạn có chắc chắn muốn đăng xuất không ?", command.getTarget(), 0);
                } else {
                    showWaiting(command, "Đang đăng xuất...");
                }
                return true;

            case 55:
                lastCommand = command.command;
                TradeScreen tradescreen;
                Navigator.instance.show(tradescreen = new TradeScreen());
                tradescreen.load();
                return true;

            case -1001:
                lastCommand = command.command;
                ProfileScreen profilescreen;
                Navigator.instance.show(profilescreen = new ProfileScreen());
                profilescreen.load();
                return true;

            case -21:
                lastCommand = command.command;
                showGameMenu();
                return true;

            case -1015:
                lastCommand = command.command;
                ShopScreen shopscreen;
                Navigator.instance.show(shopscreen = new ShopScreen());
                return true;
        }


        GameController.gameId = ((ListView) content).getSelected().getValue();
        command.put(30, GameController.gameId);
        showWaiting(command, "Đang lấy danh sách khu vực");
        return true;
    }

    /**
     * Sends the request, shows a toast and remembers the command, so refresh resends the same
     * object with the fields already put on it.
     */
    private void showWaiting(Localizer command, String s) {
        connection.send(command);
        Dialogs.showToast(s);
        returnTarget = command;
    }

    /**
     * Replies arrive as a head Localizer whose next chain holds one entry per row. Each list
     * builder walks that chain and then calls complete on the head.
     */
    public final boolean handleCommand(Localizer command) {
        switch (command.command) {
            case 10:
                Localizer command1 = command;
                LobbyScreen lobbyscreen = this;
                lobbyscreen.statusText = GameImages.menuLabels[8 + Integer.parseInt(GameController.gameId)] + " - Phòng " + (Integer.parseInt(GameController.roomId) + 1);
                Image aimage[] = new Image[8];
                aimage[0] = GameImages.getImage("chieu");
                aimage[1] = GameImages.getImage("den");
                aimage[2] = GameImages.getImage("lock");
                aimage[3] = GameImages.getImage("1");
                aimage[4] = GameImages.getImage("2");
                aimage[5] = GameImages.getImage("3");
                aimage[6] = GameImages.getImage("4");
                aimage[7] = GameImages.getImage("b_focus");
                ObjectList objectlist = new ObjectList(60);

                for (Localizer command2 = command1.next; command2 != null; command2 = command2.next) {
                    // Fields 9 and 5 count only by presence: any non-null value marks the seat
                    // highlighted or locked.
                    objectlist.add(new PlayerSeat(command2.getString(4), command2.getString(8), command2.getString(9) != null, command2.getString(5) != null, command2.getString(7), command2.getString(6)));
                }

                // With no rows the list is empty, and the clamped selection below becomes -1.
                ListView listview = new ListView(objectlist, 17);
                listview.setMaxHeight(Screen.height);
                // The slot size is read from focusBorder, so GameImages.loadIcons must have run
                // first. The width is one pixel narrower than the border.
                PlayerSeat.slotWidth = GameImages.focusBorder.getWidth() - 1;
                PlayerSeat.slotHeight = GameImages.focusBorder.getHeight();

                // Large screens and screens 176 pixels wide or less get cell size 10 by 5. The
                // padding differs between large screens and all others.
                if (Screen.width >= 480 || Screen.height >= 480) {
                    listview.setCellSize(10, 5);
                    listview.setPadding(5, 5, 5, 5);
                } else {
                    listview.setPadding(3, 0, 3, 1);
                    if (Screen.width <= 176) {
                        listview.setCellSize(10, 5);
                    }
                }
                lobbyscreen.content = listview;
                lobbyscreen.rightLabel = GameImages.menuLabels[25];
                lobbyscreen.leftItem = new Localizer(73);
                lobbyscreen.showTitleBar = true;
                Navigator.instance.reload();
                lobbyscreen.buildMenu((byte) 3);
                lobbyscreen.layoutContent();
                // The clamp bounds the index by the last item's index.
                listview.select(Math.min(GameController.selectedIndex, objectlist.size() - 1));
                command1.complete();
                return true;

            case 58:
                connection.send(new Localizer(25), false);
                return true;

            case 27:
                showAreaList(command);
                command.complete();
                return true;

            case 73:
                showRoomList(command);
                command.complete();
                return true;
        }
        return false;
    }

    /**
     * Each area item sends command 17 with its own reply entry, keeps field 87 as its value and
     * takes the area id from field 20 as its code. Side padding is 20 below 240 pixels wide, else
     * a sixth of the width, for example 60 at 360.
     */
    private static void showAreaList(Localizer command) {
        ObjectList objectlist = new ObjectList(8);
        for (Localizer command1 = command.next; command1 != null; command1 = command1.next) {
            String s1 = command1.getString(20);
            BaseItem item1;
            (item1 = new BaseItem(17, command1)).setValue(Integer.parseInt(command1.getString(87)));
            item1.code = s1;
            item1.addLabel(new TextLabel("Khu vực " + Tokenizer.formatNumber(s1), -1), 0);
            objectlist.add(item1);
        }

        Dialog dialog;
        (dialog = new Dialog("Danh sách khu vực", objectlist)).setPadding(0, Screen.width < 240 ? 20 : Screen.width / 6, 0, Screen.width < 240 ? 20 : Screen.width / 6);
        Dialogs.showDialog(dialog, GameImages.menuLabels[35], new Localizer(-102), "Hủy", null, "Chọn", null);
    }

    /**
     * Content gets the key first. Only keys it does not consume reach the screen's handleKeyPress.
     */
    public final boolean runSoftKey(int i) {
        if (content != null && content.handleKey(i))
            return true;
        else
            return handleKeyPress(i);
    }

    /**
     * Draw order matters: content goes over the background, then the title bar, then the status
     * text centred at half the header height, so the text lands on top of the header.
     */
    public final void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        if (content != null)
            content.paint(graphics);
        if (showTitleBar)
            paintHeader(graphics);
        if (statusText != null && !MainScreen.isHidden()) {
            graphics.setColor(0xffffff);
            FloatingLabel.draw(statusText, width >> 1, headerY >> 1, 3, graphics);
        }
    }

    public final void handlePointer(byte byte0, int i, int j) {
        if (content != null) {
            content.onPointer(byte0, i, j);
        }
    }

    /**
     * Lists are centred horizontally, so a 180-pixel grid on a 240-pixel screen starts at x = 30.
     * They start below the header only when showTitleBar is set. Dialogs start at headerY from the
     * left edge, and both kinds end at barY.
     */
    private void layoutContent() {
        if (content instanceof ListView) {
            ListView listview = (ListView) content;
            int j;
            j = listview.getPreferredWidth(Screen.width);
            listview.setBounds(width - j >> 1, showTitleBar ? headerY : 0, j, barY - (showTitleBar ? headerY : 0));
        } else {
            Dialog dialog = (Dialog) content;
            int k = Screen.width;
            dialog.setBounds(0, headerY, dialog.getPreferredWidth(k), Screen.barY - headerY);
        }
        content.setLoop(true);
    }

}
