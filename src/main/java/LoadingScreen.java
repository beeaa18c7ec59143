/*
 * Shows a server-driven hierarchy of section lists, item lists and item details, keeping a stack
 * of stored replies in pendingItems so that going back replays the previous page. open pushes the
 * screen and requests the root section; 52 replies build section lists, 56 replies build item
 * lists, and 61 replies switch to a detail view (menuId 65) with a scrolling header above a
 * MessageBox. Before a list is left, its active index is written into the stored top reply, so a
 * replay restores the selection. commandId holds the id of the page currently shown.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends PagedListScreen {
    private MenuItem header;
    private MessageBox mainMenu; // Message box for the detail view
    /**
     * Detail replies keyed by item id (param 58), filled only by fresh 61 replies; command 65
     * checks it before asking the server.
     */
    private IntHashMap pendingRequests;

    public LoadingScreen() {
        this.pendingRequests = new IntHashMap(8);
        this.rightLabel = Resources.menuLabels[28];
        this.rightCommand = new Command2(-11);
        this.pageLabel = "Loa l\u00e0ng";
        this.leftLabel = "Menu";
        this.list = null;
        // Page size sent as param 75 with every list request.
        this.pageLength = 20;
    }

    // Sends a load request (type 52 or 56) unless the id is -1
    public final void sendRequest(int requestType, int start, int sectionId, String infoText) {
        // A section id of -1 means there is nothing to request, so neither the notice nor a packet
        // is produced.
        if (sectionId == -1) {
            return;
        }
        // Show loading dialog
        Dialog.notice(infoText);
        Command2 cmd;
        // Type 52 carries the id in param 80 plus param 102 set to 1; any other type is sent as 56
        // with the id in param 10, the key the 56 branch of handleServerReply reads the page id
        // from.
        if (requestType == 52) {
            cmd = new Command2(52);
            cmd.setParam(95, start + "");
            cmd.setParam(75, this.pageLength + "");
            cmd.setParam(102, "1");
            cmd.setParam(80, sectionId + "");
        } else {
            cmd = new Command2(56);
            cmd.setParam(95, start + "");
            cmd.setParam(75, this.pageLength + "");
            cmd.setParam(10, sectionId + "");
        }
        this.screenManager.sendPacket(cmd);
    }

    /**
     * Runs before handleServerReply replaces list, so it searches the parent page's entries for
     * the one whose id equals the new commandId and borrows its first text as the title; with no
     * match the default label stays.
     */
    private void updateTitle() {
        pageLabel = "Loa l\u00e0ng";
        if (list != null) {
            for (int i = list.getItems().size(); --i >= 0;) {
                MenuItem item = (MenuItem) list.getItems().get(i);
                if (item.getProgress()[0] == commandId) {
                    pageLabel = ((MenuItem) list.getItems().get(i)).labelText.texts[0];
                    return;
                }
            }
        }
    }

    protected final String buildPageLabel() {
        return "<" + super.buildPageLabel() + ">";
    }

    /**
     * pendingItems works as a stack; clearFirst replaces the top entry, used when a reply belongs
     * to the page already shown, so it is not stacked twice.
     */
    public final void addItems(Command2 serverData, boolean clearFirst) {
        if (clearFirst) {
            pendingItems.pop();
        }
        pendingItems.add(serverData);
    }

    // Shows a single item's detail view from a server response
    private void initFromResponse(Command2 serverData, boolean showLoading) {
        // menuId 65 marks the detail view; with list null, input, painting and layout all switch
        // to the header and MessageBox.
        menuId = 65;
        list = null;
        header = new MenuItem(1, null);
        header.setText(new ColorText(Tokenizer.decompress(serverData.getParam(99), ""), 0), 0);
        header.labelText.scrolling = true;

        // Create MessageBox for the item text
        this.mainMenu = new MessageBox();
        this.mainMenu.setText(Tokenizer.decompress(serverData.getParam(13), ""));
        this.mainMenu.setPadding(2, 2, 2, 6);
        this.mainMenu.measureWidth(screenWidth);
        this.mainMenu.useBottomAnchor(20);
        this.mainMenu.backgroundColor = 16777140;
        ((MessageBox) this.mainMenu).color = 4333835;

        // Only a fresh server reply is cached; a replay from the cache passes false so it is not
        // stored again.
        if (showLoading) {
            this.pendingRequests.put(Integer.parseInt(serverData.getParam(58)), serverData);
        }

        leftLabel = "G\u1ecdi h\u1ed7 tr\u1ee3";
        centerLabel = null;
        layoutComponents();
    }

    // Routes input to list or MessageBox depending on current view mode
    public final void dispatchInput(byte eventType, int touchX, int touchY) {
        // In list views both the list and the parent receive the event; in the detail view the
        // MessageBox takes it instead of the parent.
        if (this.list != null) {
            this.list.handleKey(eventType, touchX, touchY);
        }

        if (this.menuId == 65) {
            this.mainMenu.handleKey(eventType, touchX, touchY);
        } else {
            super.dispatchInput(eventType, touchX, touchY);
        }
    }

    public final boolean handleSoftKey(int keyCode) {
        // Soft keys go to the list, then to the MessageBox in the detail view, then to the parent
        // outside it; handleSoftKeyAction decides only when none consumes the key.
        if (this.list != null && this.list.handleKey(keyCode)) {
            return true;
        }

        // When MessageBox is active (detail view)
        if (this.menuId == 65 && this.mainMenu != null && this.mainMenu.handleKey(keyCode)) {
            return true;
        }

        // Outside the detail view, use generic handling
        if (this.menuId != 65
                && super.handleSoftKey(keyCode)) {
            return true;
        }

        // The detail view still runs the generic handling, which builds its soft menu.
        if (this.menuId == 65) {
            super.handleSoftKey(keyCode);
        }
        return this.handleSoftKeyAction(keyCode);
    }

    public final void onEnter2() {
        // With one or no stored page there is nothing to go back to, so the screen closes, even
        // from a detail view opened on the first page.
        if (pendingItems.size() <= 1) {
            GameCore.instance.removeScreen(this);
            return;
        }

        // In a list view the top entry is the page being shown and is dropped; in the detail view
        // the top is the list the detail came from, so that list gets replayed.
        if (menuId != 65) {
            pendingItems.pop();
        }
        // Resetting commandId makes addItems push the replayed reply unless its section id is
        // itself -1. Example: stack [A, B] viewing B pops B and A, replays A and ends as [A]; a
        // detail opened from B pops B, replays it and ends as [A, B].
        commandId = -1;
        handleServerReply((Command2) pendingItems.pop());
    }

    public final void paintBackground(Graphics g) {
        super.paintBackground(g);

        // Paint the list, or the detail view when no list is shown
        if (list != null) {
            list.paint(g);

        } else if (menuId == 65) {
            mainMenu.paint(g);
            header.paint(g);
        }

        if (menuId != 65) {
            this.paintTopBar(g);
            g.setColor(16777215);
            theme.drawString(pageLabel, screenWidth >> 1, topBarY >> 1, 3, g);
        }
    }

    public static void open() {
        LoadingScreen loadingscreen = new LoadingScreen();
        GameCore.instance.pushScreen(loadingscreen);
        // The current commandId is sent as the root section id, then reset to -1 so the first
        // reply is pushed rather than replacing an entry.
        loadingscreen.sendRequest(52, 0, loadingscreen.commandId,
                "\u0110ang t\u1ea3i d\u1eef li\u1ec7u ");
        loadingscreen.commandId = -1;
    }

    public final boolean handleCommand(Command2 cmd) {
        Command2 previous;
        switch (cmd.commandId) {
            case -10:
                GameCore.instance.removeScreen(this);
                return true;

            case 52:
            case 56:
                // The id to open is the first progress value of cmd.font; the request always
                // starts at offset 0.
                int path = cmd.font.getProgress()[0];
                sendRequest(cmd.commandId, 0, path, "\u0110ang t\u1ea3i d\u1eef li\u1ec7u ");

                // Save list state on the previous page's request
                previous = (Command2) pendingItems.peek();
                if (previous != null) {
                    previous.setParam(98, list.getActiveIndex() + "");
                }
                return true;

            case 65:
                // Check if item is in pendingRequests cache
                Command2 cachedResponse = (Command2) pendingRequests.get(list.getActiveItem().getProgress()[0]);
                if (cachedResponse != null) {
                    initFromResponse(cachedResponse, false);
                    return true;
                }

                // Not in cache, send server request
                Command2 request = new Command2(65);
                request.setParam(58, list.getActiveItem().getProgress()[0] + "");
                this.screenManager.sendPacket(request);

                // Save list state on the previous page's request
                previous = (Command2) pendingItems.peek();
                if (previous != null) {
                    previous.setParam(98, list.getActiveIndex() + "");
                }

                Dialog.notice("\u0110ang t\u1ea3i d\u1eef li\u1ec7u ");
                return true;

            default:
                return super.handleCommand(cmd);
        }
    }

    public final boolean handleServerReply(Command2 response) {
        switch (response.commandId) {
            case 52:
                Command2 reply = response;
                LoadingScreen screen = this;

                // The section id comes from the first entry; a reply with no entries gets -1, so
                // it is pushed as a new page (or replaces the first one) and shows an empty list.
                String uniqueSection = reply.next == null ? "-1" : reply.next.getParam(80);
                int newSection = Integer.parseInt(uniqueSection);
                screen.addItems(reply, screen.commandId == newSection);
                screen.commandId = newSection;
                // A stored reply carries its title in param 99; a fresh reply without one takes it
                // from the parent's entry, and writing it back lets a later replay skip the parent
                // lookup.
                screen.pageLabel = reply.getParam(99);
                if (screen.pageLabel == null) {
                    screen.updateTitle();
                    reply.setParam(99, screen.pageLabel);
                }
                screen.list = new ListPanel(new ObjectList(10));
                screen.loadPaging(reply);
                String progress = reply.getParam(98);
                // The first entry's param 59 decides what every entry opens: "0" makes them
                // request item lists (56), any other value sub-sections (52); all entries share
                // one command object.
                String modeFlag = reply.next == null ? "0" : reply.next.getParam(59);
                int targetPage = modeFlag.equals("0") ? 56 : 52;
                Command2 itemCommand = new Command2(targetPage);
                for (Command2 entry = reply.next; entry != null; entry = entry.next) {
                    MenuItem menu = (new MenuItem(2, itemCommand))
                            .setText(
                                    new ColorText(
                                            ProgressItem.truncateText(
                                                    Tokenizer.decompress(entry.getParam(99),
                                                            "portal.example"),
                                                    screen.screenWidth - 8),
                                            0),
                                    0)
                            .setText(new ColorText(Tokenizer.decompress(entry.getParam(63), "portal.example"), 0), 1);
                    // The entry id from param 58 becomes the item's first progress value, which
                    // updateTitle and command 65 look up.
                    menu.addProgress(Integer.parseInt(entry.getParam(58)));
                    Resources.loadImage(entry.getParam(86), menu);
                    screen.list.addItem(menu);
                }

                if (progress != null) {
                    screen.list.setActiveIndex(Integer.parseInt(progress));
                }

                screen.screenManager.sendPacket(null);
                screen.list.setScrollOffset(barY);
                // menuId 52 marks a section list view.
                screen.menuId = 52;
                screen.leftLabel = "Menu";
                screen.centerLabel = screen.buildPageLabel();
                screen.layoutComponents();
                GameCore.instance.removeOverlays();
                return true;

            case 56:
                Command2 itemsReply = response;
                LoadingScreen itemsScreen = this;
                String uniqueId;
                int request;
                uniqueId = itemsReply.getParam(10);
                request = Integer.parseInt(uniqueId);
                // Create copy with next pointer for addItems
                Command2 responseCopy = itemsReply.copy();
                responseCopy.next = itemsReply.next;
                itemsScreen.addItems(responseCopy, itemsScreen.commandId == request);
                itemsScreen.commandId = request;
                itemsScreen.loadPaging(itemsReply);
                itemsScreen.pageLabel = itemsReply.getParam(99);
                if (itemsScreen.pageLabel == null) {
                    itemsScreen.updateTitle();
                    responseCopy.setParam(99, itemsScreen.pageLabel);
                }
                itemsScreen.list = new ListPanel(new ObjectList(10));
                String selectedParam = itemsReply.getParam(98);
                Command2 cmd = new Command2(65);
                for (Command2 itemData = itemsReply.next; itemData != null; itemData = itemData.next) {
                    int flags = 2;
                    if ("1".equals(itemData.getParam(26))) {
                        flags |= 1024;
                    }

                    MenuItem menu = (new MenuItem(flags, cmd))
                            .setText(
                                    new ColorText(
                                            ProgressItem.truncateText(
                                                    Tokenizer.decompress(itemData.getParam(99), "L\u1ed7i"),
                                                    itemsScreen.screenWidth - 8),
                                            0),
                                    0)
                            .setText(new ColorText(itemData.getParam(98), 0), 1);
                    itemsScreen.list.addItem(menu);
                    menu.addProgress(Integer.parseInt(itemData.getParam(58)));
                }

                itemsScreen.setIndex(selectedParam);
                // menuId 61 marks an item-list view, whose entries raise command 65.
                itemsScreen.menuId = 61;
                itemsScreen.leftLabel = "Menu";
                itemsScreen.centerLabel = itemsScreen.buildPageLabel();
                itemsScreen.layoutComponents();
                itemsScreen.list.setScrollOffset(screenHeight);
                // Clear the next field on the original response
                response.clearNext();
                GameCore.instance.removeOverlays();
                return true;

            case 61:
                // A fresh detail is shown and cached but not pushed to pendingItems, so going back
                // replays the list below it.
                initFromResponse(response, true);
                GameCore.instance.removeOverlays();
                return true;

            default:
                return false;
        }
    }

    // Positions the list or MessageBox based on current view mode
    private void layoutComponents() {
        if (menuId == 65) {
            // Header height is measured at screen width; the MessageBox fills from below the
            // header down to the bottom bar.
            mainMenu.setBounds(0, this.header.measureHeight(this.screenWidth), this.screenWidth, this.screenHeight - this.header.measureHeight(this.screenWidth) - this.barHeight);
            this.header.setBounds(0, 0, this.screenWidth, this.header.measureHeight(this.screenWidth));
        } else {
            // List views sit between the top bar and the bottom bar.
            list.setBounds(0, topBarY, list.measureWidth(screenWidth), screenHeight - topBarY - barHeight);
            list.setFocused(true);
        }
    }

    public final void refresh() {
        if (menuId == 65) {
            // The detail view gets a single command as its back target instead of a menu.
            backTarget = new Command2(-27);
            return;
        }

        ListPanel list = new ListPanel(2);

        // This entry, raising -1021, is only offered when the list has rows and is inserted at
        // index 0 so it stays first.
        if (!this.list.getItems().isEmpty()) {
            list.insertItem(new MenuItem("\u0110\u1ecdc",
                    new Command2(-1021)), 0);
        }

        list.addItem(new MenuItem("L\u00e0m m\u1edbi", new Command2(-1005)));
        // Command -10 reaches handleCommand, which removes this screen.
        list.addItem(new MenuItem("Tho\u00e1t",
                new Command2(-10)));
        backTarget = list;
    }
}
