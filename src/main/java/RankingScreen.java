/*
 * Drives the ranking pages: a category list, paged ranking results and a player's game results.
 * buildRankingList offers nine rows that all carry command 71. handleCommand turns the chosen row
 * into a request 71 or 90, and handleServerReply fills the list with ProgressItems for the
 * returned page. Commands 2 and 71 stamp the active row into parameter 98 of the top pendingItems
 * command, and setIndex reads that value back, so a page replayed by onEnter2 keeps its selection.
 * refresh rebuilds the soft-key menu to match menuId.
 */
import javax.microedition.lcdui.Graphics;

public final class RankingScreen extends PagedListScreen {
    /**
     * readOnly changes the left soft key in refreshMenu, makes exit push this screen again, makes
     * onEnter2 simply close the screen, and stops refresh from building a menu.
     */
    private boolean readOnly = false;
    private MessageBox headerPanel = new MessageBox();
    /**
     * When true, refreshMenu leaves leftLabel and backTarget as they are.
     */
    private boolean keepMenu = false;
    /**
     * Category row chosen last; buildRankingList selects it again when the category list is
     * rebuilt.
     */
    private int itemCount;

    public RankingScreen() {
        this.rightLabel = Resources.menuLabels[28];
        this.rightCommand = new Command2(-11);
        // Pages hold 20 rows when more than 500000 bytes are free, otherwise 10; the value goes
        // out as parameter 75 of each request.
        if (Runtime.getRuntime().freeMemory() > 500000L) {
            super.pageLength = 20;
        } else {
            super.pageLength = 10;
        }

    }

    public final void buildRankingList() {
        Command2 rankingCommand = new Command2(71);
        this.pageLabel = "Chiến công";
        this.list.clearItems();
        MenuItem topItem;
        (topItem = new MenuItem("Top đại gia", rankingCommand)).setPadding(0, 0, 0, 5);
        topItem.setFlags(1);
        this.list.addItem(topItem);

        // Eight category rows follow the overall one, labelled from menuLabels[8] to
        // menuLabels[15]; handleCommand maps row n to category n - 1.
        for (int index = 0; index < 8; ++index) {
            MenuItem categoryItem;
            (categoryItem = new MenuItem("Cao thủ: " + Resources.menuLabels[index + 8], rankingCommand)).setFlags(1);
            categoryItem.setPadding(0, 0, 0, 5);
            this.list.addItem(categoryItem);
        }

        this.list.setActiveIndex(this.itemCount);
        // menuId -1 marks the category list, for which refresh offers only view and exit.
        this.menuId = -1;
        this.refreshMenu();
        this.centerLabel = null;
    }

    public final GameView openWith(Command2 reply, boolean readOnly, boolean keepMenu) {
        this.pageLabel = reply.getParam(104);
        this.menuId = reply.commandId;
        this.readOnly = readOnly;
        // Parameter 98 holds the row index that handleCommand stamped before the request went out.
        String selection = reply.getParam(98);
        this.addItems(reply, false);
        this.list.clearItems();

        // Each linked entry after the reply's head becomes one result row.
        for (Command2 entry = reply.next; entry != null; entry = entry.next) {
            this.list.addItem(new GameResultPanel(entry));
        }

        GameView.screenManager.sendPacket(null);
        this.setIndex(selection);
        this.keepMenu = keepMenu;
        this.refreshMenu();
        return this;
    }

    /**
     * Base input handling is skipped on pages whose menuId is 2, the ones openWith builds from
     * reply 2.
     */
    public final void dispatchInput(byte type, int pointerX, int pointerY) {
        this.list.handleKey(type, pointerX, pointerY);
        if (this.menuId != 2) {
            super.dispatchInput(type, pointerX, pointerY);
        }

    }

    public final void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        this.list.paint(graphics);
        this.headerPanel.paint(graphics);
        this.paintTopBar(graphics);
        graphics.setColor(16776960);
        // Anchor 3 combines HCENTER and VCENTER, which centres the page label in the top bar.
        AnimatedIcon.drawText(this.pageLabel, screenWidth >> 1, topBarY >> 1, 3, graphics);
    }

    public final boolean handleSoftKey(int key) {
        if (this.list.handleKey(key)) {
            return true;
        } else {
            // Key -21 rebuilds backTarget before the base action, so the menu matches the current
            // page.
            if (key == -21) {
                this.refresh();
            }

            return this.handleSoftKeyAction(key);
        }
    }

    private void refreshMenu() {
        if (this.menuId == 2) {
            this.centerLabel = null;
        }

        if (!this.keepMenu) {
            // A read-only view, or a pageLabel equal to LoginScreen.savedUsername, gets the
            // support call with command -27 on the left key instead of the menu.
            if (!this.readOnly && !this.pageLabel.equals(LoginScreen.savedUsername)) {
                this.leftLabel = "Menu";
            } else {
                this.leftLabel = "Gọi hỗ trợ";
                this.backTarget = new Command2(-27);
            }
        }

        // The list fills the band between the top bar and the bottom bar at full screen width.
        this.list.measureWidth(screenWidth);
        this.list.setBounds(0, topBarY, screenWidth, barY - topBarY);
        this.list.setFocused(true);
        this.list.setScrollOffset(screenHeight >> 1);
    }

    public final boolean handleCommand(Command2 command) {
        if (super.handleCommand(command)) {
            return true;
        } else {
            switch (command.commandId) {
                case -1021:
                    this.handleSoftKey(-8);
                    return true;
                case -1008:
                    this.nextPage();
                    return true;
                case -1006:
                    this.prevPage();
                    return true;
                case -10:
                    // A read-only view pushes this screen again; otherwise the services menu
                    // replaces the top screen.
                    if (this.readOnly) {
                        GameCore.instance.pushScreen(this);
                    } else {
                        GameCore.instance.setTopScreen((new GameMenuScreen()).showServices());
                    }

                    return true;
                case 2: {
                    // The active row's label goes out as parameter 104, the key openWith reads for
                    // pageLabel, and the active index is stored in the top pending command so its
                    // row can be restored.
                    command.setParam(104, ((MenuItem) this.list.getActiveItem()).label);
                    GameView.screenManager.sendPacket(command);
                    Dialog.notice("Đang tải dữ liệu ");
                    Command2 pending;
                    if ((pending = (Command2) this.pendingItems.peek()) != null) {
                        pending.setParam(98, "" + this.list.getActiveIndex());
                    }

                    return true;
                }
                case 60:
                    command.setParam(16, this.pageLabel);
                    GameView.screenManager.sendPacket(command);
                    Dialog.notice("Đang gửi yêu cầu");
                    return true;
                case 71: {
                    // Saved so buildRankingList can select this row again; for example, row 3
                    // sends request 90 with category 2, whose reply is titled with menuLabels[10].
                    this.itemCount = this.list.getActiveIndex();
                    int selected;
                    // the first row is the overall ranking, the rest are categories
                    if ((selected = this.list.getActiveIndex()) == 0) {
                        this.sendRequest(command.commandId, 0, selected, "Đang tải dữ liệu ");
                    } else {
                        this.sendRequest(90, 0, selected - 1, "Đang tải dữ liệu ");
                    }

                    Command2 pending;
                    if ((pending = (Command2) this.pendingItems.peek()) != null) {
                        pending.setParam(98, "" + this.list.getActiveIndex());
                    }

                    return true;
                }
                case 78:
                    // Attaches a heading row with the page label to the command and returns false,
                    // so other handlers still act on it.
                    command.font = new MenuItem(this.pageLabel);
                    return false;
                case 81:
                    MessageScreen.showComposeDialog(this.pageLabel, (String) null, (String) null, (String) null);
                    return true;
                default:
                    return false;
            }
        }
    }

    public final boolean handleServerReply(Command2 reply) {
        switch (reply.commandId) {
            case 2:
                GameCore.instance.removeOverlays();
                this.openWith(reply, false, false);
                return true;
            case 60:
                GameCore.instance.removeTransients();
                Dialog.message(reply.getParam(68));
                return true;
            case 71:
            case 90:
                GameCore.instance.removeOverlays();
                String categoryParam = reply.getParam(30);
                // A missing parameter 30 means category 8 for the comparison below but index 0 for
                // the title; reply 90 with "2" gives category 2 and the title from menuLabels[10].
                int category = Integer.parseInt(categoryParam == null ? "8" : categoryParam);
                if (reply.commandId == 71) {
                    this.pageLabel = "Top đại gia";
                } else {
                    this.pageLabel = "Cao thủ: " + Resources.menuLabels[8 + Integer.parseInt(categoryParam == null ? "0" : categoryParam)];
                }

                String selection = reply.getParam(98);
                this.menuId = reply.commandId;
                this.list.clearItems();
                this.loadPaging(reply);
                // The flag is true only when the category equals the one shown before this reply;
                // commandId is updated to the new category further down.
                this.addItems(reply, category == this.commandId);
                Command2 viewCommand = new Command2(2);

                for (Command2 entry = reply.next; entry != null; entry = entry.next) {
                    ProgressItem item = new ProgressItem(entry.getParam(104), Tokenizer.decompress(entry.getParam(96), ""), entry.getParam(77).equals("1"), viewCommand, "1", entry.getParam(105), entry.getParam(79), entry.getParam(70));
                    // Row images are loaded only on screens wider than 200 pixels, with the item
                    // passed as the receiver of its image.
                    if (GameView.screenWidth > 200) {
                        Resources.loadImage(entry.getParam(86), item);
                    }

                    this.list.addItem(item);
                }

                this.commandId = category;
                this.setIndex(selection);
                if (GameView.screenWidth > 200) {
                    GameView.screenManager.sendPacket(null);
                }

                this.refreshMenu();
                this.centerLabel = this.buildPageLabel();
                return true;
            case 78:
                // Adds parameter 102 and returns false, so the reply goes on to other handlers.
                reply.setParam(102, "5");
                return false;
            default:
                return false;
        }
    }

    public final void sendRequest(int commandId, int offset, int category, String status) {
        // Nothing is sent for -1 or 2. Parameter 95 carries the row offset and 75 the page length,
        // and 30 carries the category for request 90 only.
        if (commandId != -1 && commandId != 2) {
            Command2 request;
            (request = new Command2(commandId)).setParam(95, offset + "");
            request.setParam(75, super.pageLength + "");
            if (commandId == 90) {
                request.setParam(30, category + "");
            }

            GameView.screenManager.sendPacket(request);
            Dialog.notice(status);
        }
    }

    public final void refresh() {
        // No menu is built for read-only views or for the user's own page; refreshMenu has already
        // set the support command for those.
        if (!this.readOnly && !this.pageLabel.equals(LoginScreen.savedUsername)) {
            ListPanel menu = new ListPanel(4);
            // menuId -1 adds nothing here, so the empty check below adds only View. menuId 2
            // offers friend, profile and mail actions. Other pages get paging, with Previous shown
            // only past the first page.
            if (this.menuId != -1) {
                if (this.menuId != 2) {
                    menu.addItem(new MenuItem("Làm mới", new Command2(-1005)));
                    menu.addItem(new MenuItem("Trang tiếp", new Command2(-1008)));
                    if (this.pageOffset > 0) {
                        menu.addItem(new MenuItem("Trang trước", new Command2(-1006)));
                    }
                } else {
                    menu.addItem(new MenuItem("Thêm bạn", new Command2(60)));
                    menu.addItem(new MenuItem("Xem thông tin", new Command2(78)));
                    menu.addItem(new MenuItem("Gửi thư", new Command2(81)));
                }
            }

            if (menu.getItems().isEmpty()) {
                menu.addItem(new MenuItem("Xem", new Command2(-1021)));
            }

            // Exit is always the last entry.
            menu.addItem(new MenuItem("Thoát", new Command2(-10)));
            menu.setFocused(true);
            this.backTarget = menu;
        }
    }

    public final void onEnter2() {
        if (this.readOnly) {
            GameCore.instance.removeScreen(this);
        } else {
            // One pending entry means the category list is underneath, so it is popped and
            // rebuilt; with none left, the services menu is shown.
            if (this.pendingItems.size() == 1) {
                this.pendingItems.pop();
                this.buildRankingList();
            } else if (this.pendingItems.size() <= 0) {
                GameCore.instance.setTopScreen((new GameMenuScreen()).showServices());
            } else {
                // Setting commandId to -1 makes the replayed reply's category count as changed,
                // unless that category is itself -1.
                this.commandId = -1;
                // drop the current page and reload the previous one
                this.pendingItems.pop();
                // The command now on top is popped and passed to handleServerReply, which rebuilds
                // the list from it as if it had just arrived.
                this.handleServerReply((Command2) this.pendingItems.pop());
            }
        }
    }
}
