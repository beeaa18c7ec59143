/*
 * Runs the room screen of a card table: up to four seat views, the cards in the middle of the
 * table, a soft-key menu, chat input and a short-lived notice. User input goes from dispatchInput,
 * handleSoftKey and menu items into handleCommand. For most actions handleCommand first opens a
 * dialog carrying a read-only copy of the command, and when that copy comes back it sends the
 * packet through sendRequest. Server packets arrive in handleServerReply. It first routes per-seat
 * data, including the soft-key actions for the local board, then switches on the command id to
 * seat, remove or update players and cards. The soft-key fields and dialogPending are shared by
 * both paths: sendRequest and clearMarks reset them. paintBackground redraws this state on every
 * frame.
 */
import javax.microedition.lcdui.Graphics;

// Man hinh phong choi
public final class RoomScreen extends GameView {
    /**
     * Set by the constructor and kept static, so they hold the values of the last room entered.
     * The -25 info dialog parses gameIndex, zoneId and roomId back into integers.
     */
    public static String zoneId = null;
    public static String gameIndex = "0";
    public static String roomId = "0";

    public static String serverId = "0";
    public static int seatCount = 0;

    // Neo chu thong bao cua tung ghe
    private byte[] seatTypes = {'!', 17, '\n', 6};
    /**
     * Indexed by the seat id from parameter 90 (see seatPlayer). The index also picks the
     * seatTypes entry and the notice position in paintBackground. A null entry is an empty seat.
     * The local board is stored here as well, so loops compare each entry against board to skip
     * the local player.
     */
    private SpeechBubble[] seats = new SpeechBubble[4];

    /**
     * Local player's seat and card area; the constructor places it through the same seatPlayer
     * path as other players.
     */
    private PuzzleScreen board;
    private MessageBox speechBubble;
    /**
     * Remaining paints for the centered notice. showNotice sets it to 20 and paintBackground
     * lowers it by one per paint. onPlayerExit only repeats the notice text while it is still
     * above zero.
     */
    private int messageTimer;

    /**
     * Holds rows of cards shown in the middle of the table. The constructor fills it from
     * parameter 45 and reply 36 adds to it when no seat is named.
     */
    private ListLayout centerLayout;
    /**
     * Taken from parameter 55 whenever a reply carries a soft-key list. submitMove shows it in
     * place of the default rule message when a selection is rejected.
     */
    private String ruleHint;
    /**
     * Taken from parameter 51 whenever cards for the local board change. Command 88 applies it
     * through board.loadLevel.
     */
    private String sortedOrder;
    /**
     * Card under the finger between a press and its release. While it is set, every touch event
     * goes to the drag branch of dispatchInput.
     */
    private CardSprite draggedCard;
    /**
     * Opponent seat hit by the last press. A release opens its player menu only if the release
     * point is still inside it.
     */
    private SpeechBubble touchedSeat;

    /**
     * Shared by all room instances. smileCommand and inputSmileCommand have the same id, so case
     * -15 tells them apart by identity to know whether the picker was opened from the input
     * dialog.
     */
    private static Command2 chatCommand = new Command2(-13);
    private static Command2 smileCommand = new Command2(-15);
    private static Command2 inputSmileCommand = new Command2(-15);
    /**
     * showConfirm rewrites its commandId before each prompt, so one input box serves chat, bet and
     * password entry.
     */
    private static Command2 inputCommand = new Command2(18);
    private static Command2 closeDialogCommand = new Command2(-103);
    private TextInput textInput = new TextInput(null, inputCommand.seal());
    /**
     * Set in case -15 and read in case -14. When true, a chosen smiley is typed into the input box
     * instead of being sent as a chat message.
     */
    private boolean smileForInput = false;

    private String tableLabel;
    private String moneyText;
    /**
     * Inclusive bet range parsed from parameter 42 by applyMovesOrBet. Case 7 rejects typed
     * amounts outside it.
     */
    private long minBet; // cuoc toi thieu
    private long maxBet; // cuoc toi da

    /**
     * Time of the last counted tap, from GameCore.getLastTime. dispatchInput compares it against
     * 400 ms while dragging and 350 ms on an empty press.
     */
    private long lastTapTime;
    /**
     * Compared with the number of occupied seats by isTableFull; reply 87 changes it.
     */
    private byte maxPlayers;

    /**
     * True while a choice or confirm dialog opened by this screen is up. clearMarks closes all
     * screens only in that case. sendRequest and the -103 close command reset it.
     */
    private boolean dialogPending;
    /**
     * Set by setLocked. While true, command 84 only shows a "not available" message.
     */
    private boolean featureDisabled;

    /**
     * Per-seat text drawn by paintBackground at a position chosen by seat index. seatPlayer and
     * clearSeats set entries back to null.
     */
    private String[] seatNotices = new String[4];

    /**
     * The order of steps matters. The card assets are loaded before anything reads
     * CardSprite.imageWidth or imageHeight. The board is built and seated before buildMenu, which
     * reads board.flipped. The local seat is filled in before the center row and the menu are
     * built.
     */
    public RoomScreen(Command2 params) {
        active = true;
        gameIndex = params.getParam(30);
        zoneId = params.getParam(20);
        roomId = params.getParam(88);
        serverId = params.getParam(89);

        // Integer.parseInt throws NumberFormatException if parameter 4 is missing or not numeric,
        // so a malformed room packet stops construction here. Parameters 6 and 7 are parsed in the
        // same way further down.
        seatCount = Integer.parseInt(params.getParam(4));

        // The case -25 dialog later takes the text after the last '-' plus one more character to
        // recover the part after "-B". For a label "K1-P2-B3" it yields "3".
        tableLabel = "K" + Tokenizer.incrementNumber(zoneId) + "-P" + Tokenizer.incrementNumber(roomId) + "-B"
                + Tokenizer.incrementNumber(params.getParam(4));
        moneyText = Tokenizer.formatNumber(params.getParam(7));

        // Byte.parseByte limits the player limit to -128..127; reply 87 reparses it the same way.
        maxPlayers = Byte.parseByte(params.getParam(6)); // so nguoi choi toi da

        CardSprite.loadImages();
        CardSprite.loadConfig(gameIndex);

        // Fonts are looked up by the hash code of a path string, so that exact string is what
        // identifies each font.
        Resources.largeFont = Font.getFont("config/font/finish.hana".hashCode());
        Resources.smallFont = Font.getFont("config/font/money.hana".hashCode());

        board = new PuzzleScreen(params, this);
        // '2': dang choi
        flashing = board.layout != '2';

        // Puts the board at the seat index given by parameter 90 and loads its cards from
        // parameter 38.
        seatPlayer(board, params);

        board.pushSubtext(params.getParam(56));

        centerLayout = new ListLayout(3);
        centerLayout.scrollOffset = 3;
        // Horizontal center of the screen, and half the height of the area above the bottom bar.
        centerLayout.setOrigin(screenWidth >> 1, barY >> 1);

        String cardsId = params.getParam(45); // cac quan bai o giua ban
        // Parameter 45 is a list of card ids. Without it the middle of the table starts empty.
        if (cardsId != null) {
            IntList cardIdsList = CardSprite.parseIntList(cardsId);
            int cardRows = cardIdsList.size();
            ObjectList cardItemsList = new ObjectList(cardRows);
            // Subtraction binds tighter than the shift, so this is (screenWidth - imageWidth) / 2:
            // a 240-pixel screen with 40-pixel cards puts the cards at x = 100.
            int cardStartX = screenWidth - CardSprite.imageWidth >> 1;
            int cardStartY = barY - CardSprite.imageHeight >> 1;
            int i = 0;
            while (i < cardRows) {
                int cardId = cardIdsList.get(i);
                cardItemsList.add(new CardSprite(cardId, cardStartX, cardStartY));
                i++;
            }
            centerLayout.addRow(cardItemsList);
        }

        buildMenu();

        // The input box spans the full screen width, and its height is measured for that width.
        textInput.setBounds(0, 0, screenWidth, textInput.measureHeight(screenWidth));

        speechBubble = new MessageBox();
        speechBubble.color = 0xFFFF00;
    }

    /**
     * Builds the left soft-key menu and installs it as backTarget. The bet item is added only
     * while the local board is flipped, which setHost grants to one seat at a time. setHost calls
     * this again, so the menu follows changes of host.
     */
    private void buildMenu() {
        ListPanel menuPanel = new ListPanel(8);
        menuPanel.addItem(new MenuItem("Smiles", smileCommand));
        menuPanel.addItem(new MenuItem("Chát", chatCommand));

        Command2 messagesCmd = new Command2(-1003);
        menuPanel.addItem(new MenuItem("Tin nhắn", messagesCmd));

        if (board.flipped) {
            Command2 cmd84 = new Command2(84);
            menuPanel.addItem(new MenuItem("Đặt tiền cược", cmd84));
        }

        Command2 inviteCmd = new Command2(-23);
        menuPanel.addItem(new MenuItem("Mời người chơi", inviteCmd));

        Command2 otherCmd = new Command2(-19);
        menuPanel.addItem(new MenuItem("Chức năng khác", otherCmd));

        menuPanel.addItem(new MenuItem("Thông báo", -28));

        Command2 quitCmd = new Command2(49);
        menuPanel.addItem(new MenuItem("Rời bàn", quitCmd));
        leftLabel = "Menu";

        backTarget = menuPanel;
    }

    /**
     * Resets each occupied seat view but keeps it in seats, then clears all seat notices and the
     * center rows. Commands 22 and 66 and reply 89 call this before a new round.
     */
    private void clearSeats() {
        for (int i = 4; --i >= 0;) {
            if (seats[i] != null)
                seats[i].reset();

            seatNotices[i] = null;
        }

        centerLayout.items.clear();
    }

    /**
     * A null message hides the current notice at once. Otherwise the box is limited to the screen
     * width minus 100 and centered horizontally, with its top at mid-screen. On a 240-pixel screen
     * the width limit is 140, and a measured width of 120 places it at x = 60.
     */
    private void showNotice(String msg) {
        if (msg != null) {
            messageTimer = 20;
            speechBubble.setText(msg);
            int speechMaxWidth = screenWidth - 100;
            int speechWidth = speechBubble.measureWidth(speechMaxWidth);
            int speechHeight = speechBubble.measureHeight(speechMaxWidth);
            speechBubble.setBounds((screenWidth - speechWidth) >> 1, screenHeight >> 1, speechWidth, speechHeight);
        } else {
            messageTimer = 0;
        }
    }

    /**
     * Matches a seat by its text, scanning from index 3 down, and returns the first match. A null
     * name matches no seat, so callers must handle a null result.
     */
    private SpeechBubble findSeat(String name) {
        for (int i = 4; --i >= 0;) {
            if (seats[i] != null && seats[i].text.equals(name))
                return seats[i];
        }
        return null;
    }

    /**
     * An empty selection only calls board.confirmAction and reports nothing sent. Otherwise
     * ListLayout.computeSizes checks the cards against parameters 33 and 44 of the current left
     * command; null means the move breaks the rules. A valid result is joined in reverse order, so
     * {5, 9, 12} is sent as "12,9,5" under parameter 37 with command '$', which is id 36, the same
     * id whose handler calls this. Returns true only when a packet was sent.
     */
    final boolean submitMove(ObjectList selectedItems) {
        if (selectedItems.isEmpty()) {
            board.confirmAction();
            return false;
        }
        int[] result = ListLayout.computeSizes(leftCommand.getParam(33), leftCommand.getParam(44), selectedItems);

        if (result == null) {
            showNotice(ruleHint != null ? ruleHint : "không đúng luật");
            return false;
        } else {
            Command2 sendCmd = new Command2('$');
            StringBuffer idStr = new StringBuffer(20);
            int i = result.length;
            while (--i >= 0) {
                idStr.append(result[i]).append(',');
            }
            idStr.deleteCharAt(idStr.length() - 1);
            sendCmd.setParam(37, idStr.toString());
            sendRequest(sendCmd);
            return true;
        }
    }

    /**
     * The seat id from parameter 90 must be 0 to 3, or the array store throws. A player already at
     * that index is replaced without a callback. The seat's placement comes from seatTypes at the
     * same index.
     */
    private void seatPlayer(SpeechBubble player, Command2 request) {
        screenManager.sendPacket(null);

        int seatId = Integer.parseInt(request.getParam(90));
        SpeechBubble seat = player;
        seats[seatId] = seat;

        seat.setPlacement(seatTypes[seatId]);
        seatNotices[seatId] = null;

        // Cards for a newly seated player come in the same packet, under parameter 38.
        loadPieces(request, seat);
    }

    /**
     * Handles a player leaving. If it is the local board, the room closes. After reply 48 it shows
     * the services screen and repeats any visible notice. After reply 49 it opens the game menu,
     * sends it command 10 and waits for the table list. For any other seat it only clears the
     * matching entry, so an unseated seat is ignored.
     */
    private void onPlayerExit(SpeechBubble seat, boolean accept) {
        if (seat == board) {
            Command2 cmd = new Command2('\n');
            GameMenuScreen gameMenu = new GameMenuScreen();
            if (accept) {
                GameCore.instance.setTopScreen(gameMenu.showServices());

                if (messageTimer > 0) {
                    Dialog.message(speechBubble.getText(), cmd);
                }
            } else {
                GameCore.instance.setTopScreen(gameMenu);
                gameMenu.handleCommand(cmd);
                Dialog.notice("Đang lấy danh sách bàn chơi.", new Command2(-21));
            }
            // Passes the board's sort-mode flag to MainScreen while leaving the room.
            MainScreen.setPaused(board.sortMode);
        } else {
            for (int i = 4; --i >= 0;) {
                if (seats[i] == seat)
                    seats[i] = null;
            }
        }
    }

    /**
     * Draw order matters: header, money box, center cards, then for each seat its body, its notice
     * and its cards, so cards cover notices. The notice box is drawn last so it stays on top.
     */
    public final void paintBackground(Graphics g) {
        super.paintBackground(g);

        g.setColor(0xA07E7D);
        AnimatedIcon.drawText(tableLabel, screenWidth >> 2, 0, 17, g);

        int fontH = Resources.numberFont.getLineHeight() + 2;
        int timeWidth = Resources.numberFont.getStringWidth(moneyText);
        g.setColor(0x320400);
        // The box is centered under the table label: with a 240-pixel screen and 30-pixel text, x
        // = 60 - 17 = 43 and width 33, one pixel wider on each side than the text.
        g.fillRoundRect((screenWidth >> 2) - (timeWidth + 4 >> 1), AnimatedIcon.lineHeight(), timeWidth + 3, fontH, 4, 4);
        Resources.numberFont.drawString(moneyText, screenWidth >> 2, AnimatedIcon.lineHeight() + 1, 17, g);

        centerLayout.paintColumns(g);

        for (int i = 4; --i >= 0;) {
            SpeechBubble seat = seats[i];

            if (seat != null)
                seats[i].paint(g);
            if (seatNotices[i] != null) {
                // Seats 0 and 1 center their notice horizontally. Seats 2 and 3 use
                // CardSprite.anchorX on narrow screens or empty seats, otherwise the card width.
                // The next lines flip seat 0 to the bottom (barY minus the offset) and seat 2 to
                // the right edge.
                int titleW = i < 2 ? screenWidth >> 1 : screenWidth < 300 || seat == null ? CardSprite.anchorX : CardSprite.imageWidth;
                int titleH = i < 2 ? CardSprite.imageHeight >> 1 : barY >> 1;
                if (i == 0)
                    titleH = barY - titleH;
                else if (i == 2)
                    titleW = screenWidth - titleW;
                // The anchor is derived from the seat's seatTypes entry by masking and adding bit
                // 2.
                Resources.largeFont.drawString(seatNotices[i], titleW, titleH, seatTypes[i] & 0xd | 2, g);
            }

            if (seat != null)
                seat.paintItems(g);
        }

        // The timer counts paints, not time, so how long a notice stays up depends on the frame
        // rate.
        if (messageTimer > 0) {
            messageTimer--;
            speechBubble.paint(g);
        }
    }

    // 20: nhan, 21: tha; cham nhanh hai lan de doi mat bai hoac mo chat
    public final void dispatchInput(byte eventType, int x, int y) {
        // During a drag, a release hands the card to board.handleTouch and ends the drag. Any
        // other event counts as a quick tap if it comes within 400 ms of the last tap. A quick tap
        // on a different card of kind '0' flips the dragged card between state 2 and 0, then drags
        // the touched card instead. Any quick hit refreshes the tap time and does not move the
        // card. A quick miss clears the tap time and falls through to dropItem.
        if (draggedCard != null) {
            if (eventType == 21) {
                board.handleTouch(draggedCard, x, y);
                draggedCard = null;
            } else {
                long now = GameCore.getLastTime();
                if (now < lastTapTime + 400L) {
                    CardSprite hitItem = board.findItemAt(draggedCard, x, y);
                    if (hitItem != null) {
                        if (hitItem != draggedCard) {
                            if (hitItem.kind == '0') {
                                // State 2 becomes 0, and any other state becomes 2.
                                int sideState = draggedCard.state == 2 ? 0 : 2;
                                draggedCard.state = (byte) sideState;
                                draggedCard.dirty = false;
                                draggedCard = hitItem;
                            }
                        }
                        lastTapTime = now;
                        return;
                    }
                    lastTapTime = 0L;
                }

                board.dropItem(draggedCard, x, y);
            }
        } else {
            // A press that misses every card first checks seats 3, 2 and 1, other than the board.
            // Index 0 is not tested. A hit stores the seat and returns without updating the tap
            // time.
            if (eventType == 20) {
                draggedCard = board.findItemAt(null, x, y);
                if (draggedCard == null) {
                    touchedSeat = null;

                    int i = 4;
                    while (--i > 0) {
                        SpeechBubble seat = seats[i];
                        if (seat != null && seat != board && seat.contains(x, y)) {
                            touchedSeat = seat;
                            return;
                        }
                    }

                    long now = GameCore.getLastTime();
                    // Two presses on empty table within 350 ms open chat input on the right half
                    // of the screen and the smiley picker on the left half.
                    if (now < lastTapTime + 350L) {
                        int midX = screenWidth >> 1;
                        handleCommand(x > midX ? chatCommand : smileCommand);
                    }
                }

                // Every press that reaches here becomes the reference for the next double tap,
                // whether or not it hit a card.
                lastTapTime = GameCore.getLastTime();
            } else if (touchedSeat != null && eventType == 21) {
                if (touchedSeat.contains(x, y)) {
                    String playerId = touchedSeat.text;

                    ObjectList seatOptions = new ObjectList(5);

                    // Kick and ban-chat are offered only to the host, and only against a seat
                    // whose layout is not '2'.
                    if (board.flipped && touchedSeat.layout != '2') {
                        // These character ids equal the numeric cases 48, 8, 60 and 78 in
                        // handleCommand. Each item carries the player name as its value.
                        Command2 kickCmd = new Command2('0');
                        seatOptions.add(new MenuItem("Kick", kickCmd.seal(), playerId));

                        Command2 banCmd = new Command2('\b');
                        MenuItem banChat = new MenuItem("Cấm chát", banCmd.seal(), playerId);
                        seatOptions.add(banChat);
                    }

                    Command2 friendCmd = new Command2('<');
                    seatOptions.add(new MenuItem("Kết bạn", friendCmd.seal(), playerId));

                    Command2 infoCmd = new Command2('N');
                    seatOptions.add(new MenuItem("Xem thông tin", infoCmd.seal(), playerId));

                    ListPanel seatMenu = new ListPanel(playerId, seatOptions);
                    Dialog.box(seatMenu, "Ok", "Hủy");
                }
            }
        }
    }

    /**
     * Funnels most outgoing actions. It attaches board.helpText as parameter 85 when set, then
     * clears the center and right labels and the left command, so the same soft-key action cannot
     * be sent twice. It also resets dialogPending. rightCommand is left as it is; only clearMarks
     * clears it.
     */
    private void sendRequest(Command2 request) {
        if (board.helpText != null) {
            request.setParam(85, board.helpText);
        }
        screenManager.sendPacket(request);
        rightLabel = null;
        centerLabel = null;
        leftCommand = null;
        dialogPending = false;
    }

    /**
     * Lists opponents a command can target. 48 takes seats whose layout is not '2'. 0 and 20 take
     * seats whose layout is '2'. 60, 78 and 8 take every opponent. 45 matches no seat here, so no
     * dialog is shown for it. Each item pairs the read-only command with the seat name, which
     * handleCommand reads back as the chosen value.
     */
    private void showActionList(Command2 actionCmd) {
        ObjectList actionList = new ObjectList(4);
        int commandType = actionCmd.commandId;

        for (int i = 4; --i >= 0;) {
            SpeechBubble seat = seats[i];
            if (seat != null && seat != board && (commandType == 48 && seat.layout != '2'
                    || (commandType == 0 || commandType == 20) && seat.layout == '2' || commandType == 60
                    || commandType == 78 || commandType == 8)) {
                MenuItem menuItem = new MenuItem(seat.text, actionCmd, seat.text);
                actionList.add(menuItem);
            }
        }

        int count = actionList.size();
        String title;
        // For command 20 with two or more targets, an extra "check all" item with a null value is
        // appended, so two eligible opponents give three entries. This dialog sets dialogPending
        // and gets the close command so cancelling resets it.
        if (commandType == 20 && count > 0) {
            if (count > 1) {
                Command2 allCmd = new Command2(20);
                MenuItem menuItem = new MenuItem("Xét hết", allCmd.seal(), null);
                actionList.add(menuItem);
            }

            dialogPending = true;
            ListPanel confirmPanel = new ListPanel("Xét bài", actionList);
            Dialog.box(confirmPanel, "Chọn", null, "Đóng", closeDialogCommand, null, null);
        } else {
            // Any id not listed, including 8 and 78, gets the player-info title.
            if (commandType == 0) {
                title = "Bắt lỗi";
            } else if (commandType == 60) {
                title = "Kết bạn";
            } else if (commandType == 48) {
                title = "Đuổi người chơi";
            } else {
                title = "Xem thông tin";
            }

            if (count > 0) {
                ListPanel infoPanel = new ListPanel(title, actionList);
                Dialog.box(infoPanel, "Chọn", "Đóng");
            }
        }
    }

    /**
     * Parameter 38 is parsed in three levels. Rows are split on '-': the first character is the
     * list type and the payload starts at index 3. Groups are split on '#': a leading digit, then
     * items from index 2. Items are split on ','. Reading an item backwards gives the kind (last
     * char), the selected flag (third from last), the face-up flag (fifth from last) and the id
     * (everything before the sixth from last). For "17.1.0.K" that is kind 'K', not selected,
     * face-up, id 17.
     */
    private void loadPieces(Command2 refCmd, SpeechBubble seat) {
        String pieceData = refCmd.getParam(38);
        if (pieceData == null) {
            return;
        }

        ObjectList newCards = new ObjectList(13);

        // Cards start at the seat named in parameter 92, or at screen center if no seat matches.
        SpeechBubble refPlayer = findSeat(refCmd.getParam(92));
        int startX;
        int startY;
        if (refPlayer != null) {
            startX = refPlayer.x;
            startY = refPlayer.y;
        } else {
            startX = screenWidth - CardSprite.imageWidth >> 1;
            startY = barY - CardSprite.imageHeight >> 1;
        }

        Tokenizer rowTokenizer = new Tokenizer(pieceData, '-');
        while (rowTokenizer.hasMoreTokens()) {
            String rowToken = rowTokenizer.nextToken();
            // The same list is cleared and refilled for every row, and each row is attached under
            // its own list type.
            newCards.clear();

            char listType = rowToken.charAt(0);
            String rowPayload = rowToken.substring(3);
            Tokenizer suitTokenizer = new Tokenizer(rowPayload, '#');

            while (suitTokenizer.hasMoreTokens()) {
                String suitToken = suitTokenizer.nextToken();
                // Subtracting 48 turns an ASCII digit into its number, so '3' gives group 3.
                byte group = (byte) (suitToken.charAt(0) - 48);
                String itemPayload = suitToken.substring(2);
                Tokenizer itemTokenizer = new Tokenizer(itemPayload, ',');

                while (itemTokenizer.hasMoreTokens()) {
                    String item = itemTokenizer.nextToken();

                    // id, sau do cac co o vi tri len-5, len-3 va kieu o ky tu cuoi
                    int itemLen = item.length();
                    char kind = item.charAt(itemLen - 1);

                    int targetIndex = itemLen - 3;
                    boolean selected = item.charAt(targetIndex) == '1';

                    targetIndex -= 2;
                    boolean unwrapped = item.charAt(targetIndex) == '1';

                    targetIndex--;
                    int cardId = Integer.parseInt(item.substring(0, targetIndex));

                    CardSprite card = new CardSprite(cardId, group, (byte) kind, selected);
                    card.setPosition(startX, startY);

                    // Face-up cards are attached as the row. The others are marked dirty and put
                    // in the seat's visual list, then placed so they are centered on the seat.
                    if (unwrapped) {
                        newCards.add(card);
                    } else {
                        card.dirty = true;
                        seat.visualList.add(card);

                        int marginX = seat.x - (CardSprite.imageWidth >> 1);
                        int marginY = seat.y - (CardSprite.imageHeight >> 1);
                        card.setLocation(marginX, marginY);
                    }
                }
            }

            seat.attach(newCards, listType);
        }

        // Only the local board keeps the sort order sent with its cards.
        if (seat == board) {
            sortedOrder = refCmd.getParam(51);
        }
    }

    /**
     * One input box serves several commands. Chat (18) uses input mode 0 and offers Smiles and
     * Chat buttons. Other ids use mode 2 for 85 and mode 1 otherwise, with a single confirm
     * button. When GameCore.isSupported is true, TextInputScreen takes the place of the dialog.
     */
    private void showConfirm(int cmdType) {
        textInput.clear();
        inputCommand.commandId = cmdType;

        if (cmdType == 18) {
            textInput.setInputMode(0);

            if (GameCore.isSupported()) {
                TextInputScreen.show(textInput, "Smiles", inputSmileCommand, "Chát", inputCommand);
                return;
            }
            Dialog.box(textInput, "Smiles", inputSmileCommand, "H\u1ee7y", null, "Ch\u00e1t", null);
            return;
        }

        textInput.setInputMode(cmdType == 85 ? 2 : 1);

        if (GameCore.isSupported()) {
            TextInputScreen.show(textInput, "Xác nhận", null, null, null);
            return;
        }
        Dialog.box(textInput, "Xác nhận", "Hủy");
    }

    // Danh sach muc cuoc "nhan:gia tri"; gia tri bat dau bang 'x' la o nhap tien
    private void applyMovesOrBet(Command2 betRequest) {
        // Parameter 42 holds min, max and then "label:amount" entries separated by '-'. For
        // example, "10-500-Low:50-Other:x" sets the range 10-500 and yields the item "50 (Low)"
        // plus a text input titled "Other". Every entry needs a ':'.
        Command2 betCmd = new Command2(7).seal();

        ObjectList betItems = new ObjectList(5);
        String betData = betRequest.getParam(42);
        Tokenizer tokens = new Tokenizer(betData, '-');

        // The first two tokens must be numbers. Otherwise Long.parseLong throws before any item is
        // built.
        minBet = Long.parseLong(tokens.nextToken());
        maxBet = Long.parseLong(tokens.nextToken());

        String token;
        // Tokenizer.nextToken returns null at the end, which ends the loop.
        while ((token = tokens.nextToken()) != null) {
            int colon = token.indexOf(':');
            String label = token.substring(colon + 1);
            String betText = token.substring(0, token.indexOf(':'));

            MenuItem item;
            if (label.charAt(0) == 'x') {
                TextInput input = new TextInput(betCmd, betText, 1);
                item = input;
            } else {
                String text = betText.length() > 0 ? label + " (" + betText + ")" : label;
                item = new MenuItem(text, betCmd, label);
            }

            item.setFlags(1);
            betItems.add(item);
        }

        // With no entries, the range is still updated but no dialog appears. Screens narrower than
        // 240 pixels get 20-pixel vertical margins, others one sixth of the width: 60 on a
        // 360-pixel screen.
        if (betItems.size() > 0) {
            dialogPending = true;
            String betTitle = "Tiền cược (" + minBet + "-" + maxBet + ")";
            ListPanel betPanel = new ListPanel(betTitle, betItems);

            int marginVertical = screenWidth < 240 ? 20 : screenWidth / 6;
            betPanel.setMargins(0, marginVertical, 0, marginVertical);
            Dialog.box(betPanel, "Ok", null, "H\u1ee7y", closeDialogCommand, null, null);
        }
    }

    /**
     * Counts every occupied seat, the local player included. With maxPlayers 2 and two seats
     * taken, the table is full.
     */
    private boolean isTableFull() {
        int count = 0;
        for (int i = 4; --i >= 0;) {
            if (seats[i] != null)
                count++;
        }
        return count >= maxPlayers;
    }

    /**
     * Returns true when the command was consumed here. Commands that run in two steps use
     * isReadOnly: a fresh command opens a dialog with copyReadOnly(), and the read-only copy that
     * comes back is sent. Cases that end in break (-14 without input, and 18) fall out of the
     * switch into the chat send at the end.
     */
    public final boolean handleCommand(Command2 cmd) {
        switch (cmd.commandId) {
            case -1003:
                ChatScreen.toggleChat();
                return true;

            case -103:
                dialogPending = false;
                return true;

            case -25:
                // Zone and room ids are shown plus one. The table part is cut from tableLabel
                // after the last '-' and one more character.
                Dialog.message("B\u1ea1n \u0111ang ch\u01a1i game " + Resources.gameNames[Integer.parseInt(gameIndex)]
                        + " t\u1ea1i khu v\u1ef1c " + (Integer.parseInt(zoneId) + 1) + " ph\u00f2ng "
                        + (Integer.parseInt(roomId) + 1) + " b\u00e0n "
                        + tableLabel.substring(tableLabel.lastIndexOf('-') + 2)
                        + "\nS\u1ed1 ng\u01b0\u1eddi ch\u01a1i t\u1ed1i \u0111a: " + maxPlayers);
                return true;

            case -23: {
                ListPanel inviteMenu = new ListPanel(2);
                inviteMenu.addItem(new MenuItem("B\u1ea1n b\u00e8", new Command2(33)));
                inviteMenu.addItem(new MenuItem("Ph\u00f2ng ch\u1edd", new Command2(34)));
                // Adding a robot is offered only to the host. All three invite ids go through the
                // full-table check in cases 5, 33 and 34.
                if (board.flipped) {
                    inviteMenu.addItem(new MenuItem("Th\u00eam r\u00f4 b\u00f4t", new Command2(5)));
                }
                Dialog.box(inviteMenu, "Chọn", "Đóng");
                return true;
            }

            case -19: {
                ListPanel otherMenu = new ListPanel(8);
                if (board.flipped) {
                    otherMenu.addItem(new MenuItem("Kick", new Command2(48)));
                    otherMenu.addItem(new MenuItem("\u0110\u1eb7t s\u1ed1 ng\u01b0\u1eddi ch\u01a1i t\u1ed1i \u0111a", new Command2(87)));
                    otherMenu.addItem(new MenuItem("\u0110\u1eb7t m\u1eadt kh\u1ea9u", new Command2(85)));
                    otherMenu.addItem(new MenuItem("Cấm chát", new Command2(8)));
                }
                otherMenu.addItem(new MenuItem("Th\u00f4ng tin b\u00e0n ch\u01a1i", new Command2(-25)));
                otherMenu.addItem(new MenuItem("Kết bạn", new Command2(60)));
                otherMenu.addItem(new MenuItem("Xem thông tin", new Command2(78)));
                otherMenu.addItem(new MenuItem("N\u1ea1p ti\u1ec1n", new Command2(53)));
                Dialog.box(otherMenu, "Chọn", "Đóng");
                return true;
            }

            case -15:
                smileForInput = cmd == inputSmileCommand;
                Dialog.box(RichTextItem.getMenu(), "Chọn", "Th\u00f4i");
                // Returns false, so the caller also sees the command as unhandled.
                return false;

            case -14:
                if (smileForInput) {
                    textInput.insert(cmd.font.getLabel());
                    return true;
                }
                // Without an open input box, the smiley's label is sent as a chat message.
                break;

            case -13:
                showConfirm(18);
                return true;

            case 0:
            case 8:
            case 20:
            case 45:
            case 48:
            case 60: {
                // The first pass asks for a target. For 20, the chosen label (null for "check
                // all") is added as parameter 16 and the packet goes through sendRequest. For the
                // other ids, sendWithValue sends the packet directly, so the soft-key state stays
                // as it is.
                if (!cmd.isReadOnly()) {
                    showActionList(cmd.copyReadOnly());
                } else if (cmd.commandId != 20) {
                    sendWithValue(16, cmd);
                } else {
                    String label = cmd.font.getLabel();
                    if (label != null) {
                        cmd.setParam(16, label);
                    }
                    sendRequest(cmd);
                }
                return true;
            }

            case 22:
            case 66:
                // 22 and 66 clear the table and then fall through to the plain send shared with 3,
                // 28 and 92.
                clearSeats();
            case 3:
            case 28:
            case 92:
                sendRequest(cmd);
                return true;

            case 5:
            case 33:
            case 34:
                // These requests go out directly, not through sendRequest, so the soft-key labels
                // stay and no help text is attached.
                if (isTableFull()) {
                    Dialog.message("Bàn chơi đã đủ người");
                } else {
                    screenManager.sendPacket(cmd);
                    showNotice("Đã gửi yêu cầu...");
                }
                return true;

            case 7: {
                if (!cmd.isReadOnly()) {
                    applyMovesOrBet(cmd);
                    return true;
                }
                // The typed or chosen bet must parse and lie inside the inclusive range. With a
                // range of 10-500, "50" is sent as parameter 34, while "600" or "abc" shows the
                // invalid-money message and returns false.
                String betText = cmd.font.getLabel();

                try {
                    long bet = Long.parseLong(betText);
                    if (bet >= minBet && bet <= maxBet) {
                        cmd.setParam(34, betText);
                        sendRequest(cmd);
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // tien nhap khong phai so
                }

                Dialog.message("Tiền không hợp lệ");
                return false;
            }

            case 18:
                break;

            case 29:
                // Asks first. The confirmed read-only copy falls through into case 21 and sends
                // the selection.
                if (!cmd.isReadOnly()) {
                    dialogPending = true;
                    Dialog.confirm("Bạn có chắc chắn xong không", cmd.copyReadOnly(), closeDialogCommand, 0);
                    return true;
                }
            case 21: {
                StringBuffer selections = new StringBuffer(20);
                // Sends the ids of board.cmdItems in list order, comma separated, under parameter
                // 37, then stops the board's combo timer.
                ObjectList selectedItems = board.cmdItems;
                int rows = selectedItems.size();

                for (int row = 0; row < rows; row++) {
                    CardSprite item = (CardSprite) selectedItems.get(row);
                    selections.append(item.id).append(',');
                }

                int end = selections.length() - 1;
                selections.deleteCharAt(end);
                cmd.setParam(37, selections.toString());
                sendRequest(cmd);
                board.comboTimer = 0;
                return true;
            }

            case 23:
            case 50:
                if (!cmd.isReadOnly()) {
                    // The board's marks are cleared before the confirm dialog opens; the confirmed
                    // copy is sent unchanged.
                    board.clearMarks();
                    String dialogText = cmd.commandId == 23
                            ? "Bạn có chắc chắn muốn báo xâm không ?"
                            : "Bạn có chắc chắn muốn bỏ lượt không ?";
                    Dialog.confirm(dialogText, cmd.copyReadOnly(), closeDialogCommand, 0);
                    dialogPending = true;
                } else {
                    sendRequest(cmd);
                }
                return true;

            case 30: {
                if (!cmd.isReadOnly()) {
                    String cards = cmd.getParam(37);
                    // The card list is copied onto the read-only command explicitly so that it
                    // reaches the send.
                    Command2 confirmCmd = cmd.copyReadOnly();
                    confirmCmd.setParam(37, cards);
                    Dialog.confirm("Bạn có chắc chắc muốn ăn không", confirmCmd, closeDialogCommand, 0);
                    dialogPending = true;
                } else {
                    sendRequest(cmd);
                }
                return true;
            }

            case 36:
                return submitMove(board.getMarkedItems());

            case 37: {
                // Activates the selected card and moves the selection back. Only if every card in
                // board.cmdItems then uses a custom image, which also holds for an empty list, is
                // the command resent as 28 and the marks cleared.
                board.getSelectedItem().activate();
                board.selectPrevious();

                int selected = board.cmdItems.size();
                boolean canSelect = true;

                while (--selected >= 0) {
                    CardSprite item = (CardSprite) board.cmdItems.get(selected);
                    if (!item.usesCustomImage) {
                        canSelect = false;
                        break;
                    }
                }

                if (canSelect) {
                    cmd.commandId = 28;
                    sendRequest(cmd);
                    board.clearMarks();
                }
                return true;
            }

            case 44:
                confirmMoves(board.getMarkedItems(), cmd);
                return true;

            case 49:
                // Leaving mid-game (board layout '2') asks first. The confirmed copy, or any exit
                // outside play, is sent directly and shows a "leaving" notice.
                if (!cmd.isReadOnly() && board.layout == '2') {
                    Dialog.confirm("Bạn sẽ bị xử bỏ cuộc. Bạn có chắc chắn không ?", cmd.copyReadOnly(), 0);
                } else {
                    screenManager.sendPacket(cmd);
                    Dialog.notice("Đang rời bàn");
                }
                return true;

            case 78:
                if (!cmd.isReadOnly()) {
                    showActionList(cmd.copyReadOnly());
                    return true;
                }
                // A read-only 78 is not handled here and returns false.
                return false;

            case 80: {
                // With no chosen item, the candidates from parameter 42 are entries of the form
                // "group:text:id". Only entries whose id matches the selected card are listed,
                // under a non-selectable header each time the group changes. "Pair:A:12" with card
                // 12 selected shows header "Pair" and item "A". Once an item is chosen, its label
                // is sent back as parameter 42.
                if (cmd.font == null) {
                    Command2 selectCmd = new Command2(80);
                    ObjectList list = new ObjectList(5);
                    String lastGroup = null;

                    CardSprite selectedItem = board.getSelectedItem();
                    String candidates = cmd.getParam(42);
                    Tokenizer tokenizer = new Tokenizer(candidates, '-');

                    String candidate;
                    while ((candidate = tokenizer.nextToken()) != null) {
                        int colon = candidate.lastIndexOf(':');
                        int id = Integer.parseInt(candidate.substring(colon + 1));

                        if (id == selectedItem.id) {
                            int separator = candidate.indexOf(':');
                            String group = candidate.substring(0, separator);
                            if (!group.equals(lastGroup)) {
                                MenuItem groupItem = new MenuItem(group, null);
                                groupItem.selectable = false;
                                list.add(groupItem);
                            }
                            lastGroup = group;

                            ItemStrip strip = new ItemStrip(candidate, candidate.substring(separator + 1, colon), selectCmd);
                            list.add(strip);
                        }
                    }

                    if (list.size() > 0) {
                        ListPanel listPanel = new ListPanel(null, list);
                        Dialog.box(listPanel, "Ok", "H\u1ee7y");
                    }
                } else {
                    cmd.setParam(42, ((MenuItem) cmd.font).label);
                    sendRequest(cmd);
                }
                return true;
            }

            case 84:
                if (featureDisabled) {
                    Dialog.message("Tạm thời không thực hiện được chức năng này");
                    return true;
                }
            // Command 84 falls through here when enabled. On the second pass, 85 sends its text as
            // parameter 78 and 84 as parameter 34.
            case 85:
                if (!cmd.isReadOnly()) {
                    showConfirm(cmd.commandId);
                } else {
                    sendWithValue(cmd.commandId == 85 ? 78 : 34, cmd);
                }
                return true;

            case 87:
                if (!cmd.isReadOnly()) {
                    Command2 readOnlyCmd = cmd.copyReadOnly();
                    ListPanel actionMenu = new ListPanel(3);
                    // All three choices share one read-only command, so the chosen label is what
                    // sendWithValue puts into parameter 46.
                    actionMenu.addItem(new MenuItem("2", readOnlyCmd));
                    actionMenu.addItem(new MenuItem("3", readOnlyCmd));
                    actionMenu.addItem(new MenuItem("4", readOnlyCmd));
                    Dialog.box(actionMenu, "Chọn", "Đóng");
                } else {
                    sendWithValue(46, cmd);
                }
                return true;

            case 88:
                // The notice appears even when no sort order has arrived.
                if (sortedOrder != null)
                    board.loadLevel(sortedOrder);
                showNotice("Sắp xếp xong");
                return true;

            case 89:
                confirmOpponent(cmd);
                return true;

            default:
                return false;
        }

        // gui noi dung chat
        String chatMessage = cmd.font.getLabel();
        // An empty message sends nothing. Otherwise the text is compressed into parameter 47,
        // flushed as command 18, and echoed into the local board's history without waiting for the
        // server.
        if (chatMessage.length() > 0) {
            Command2 chatCmd = new Command2(18);
            chatCmd.setParam(47, Tokenizer.compress(chatMessage, null));
            screenManager.flushPackets(chatCmd, false);
            board.pushHistory(chatMessage);
        }
        return true;
    }

    /**
     * Parameter 104 names the seat the reply concerns. A known seat gets onLayout and the reply's
     * parameter 56 as subtext. Without a seat, parameter 56 becomes the screen notice, or hides it
     * when absent. The id is read into cmd before the soft-key parsing, which can overwrite
     * srvResp.commandId, so the switch still sees the original id.
     */
    public final boolean handleServerReply(Command2 srvResp) {
        SpeechBubble targetSeat = findSeat(srvResp.getParam(104));
        int cmd = srvResp.commandId;

        if (targetSeat != null) {
            targetSeat.onLayout(cmd);

            if (targetSeat == board) {
                Command2 update = srvResp;
                String moveList = update.getParam(67);

                // cac lenh phim mem: "1" la lenh chinh, con lai la lenh phu
                if (moveList != null) {
                    // Old soft keys are dropped first, and so is a dialog this screen had opened.
                    clearMarks();
                    Tokenizer mt = new Tokenizer(moveList, '-');
                    while (mt.hasMoreTokens()) {
                        String token = mt.nextToken();
                        char role = token.charAt(0);
                        // Each token has a role at index 0, a command name from index 2 up to the
                        // first ':' at or after index 3, and a label after it. "1:29:Done" gives
                        // role '1', name "29" and label "Done".
                        int sep = token.indexOf(':', 3);

                        if (role == '1') {
                            // Before a new primary action, the board leaves sort mode or cancels a
                            // pending swap.
                            if (board.sortMode) {
                                board.confirmAction();
                            } else if (board.swapPending) {
                                board.startSort();
                            }

                            centerLabel = token.substring(sep + 1);
                            update.commandId = Command2.idOf(token.substring(2, sep));
                            // The primary action reuses the reply object itself, so its parameters
                            // travel with the command when it is sent.
                            leftCommand = update;
                            continue;
                        }

                        // Every secondary token replaces the previous one, so the last secondary
                        // token fills the right soft key.
                        rightLabel = token.substring(sep + 1);
                        rightCommand = update.copy();
                        rightCommand.commandId = Command2.idOf(token.substring(2, sep));
                    }

                    ruleHint = update.getParam(55);
                }
            }

            targetSeat.pushSubtext(srvResp.getParam(56));
        } else {
            showNotice(srvResp.getParam(56));
        }

        switch (cmd) {
            case 3:
                loadPieces(srvResp, targetSeat);
                return true;

            // Two seats are read: the seat named in parameter 92 gets parameter 94 through addTime
            // and an outgoing icon. The seat named in parameter 16 gets parameter 18 and a
            // "+amount" icon, which starts at the first seat or, without one, at the middle of the
            // play area.
            case 4: {
                Command2 invite = srvResp;
                SpeechBubble inviter = findSeat(invite.getParam(92));
                SpeechBubble invited = findSeat(invite.getParam(16));

                if (inviter != null) {
                    String pendingInviter = invite.getParam(94);
                    inviter.addTime(pendingInviter);
                    inviter.drawOut(new AnimatedIcon(pendingInviter));
                    inviter.pushSubtext(invite.getParam(93));
                }

                if (invited != null) {
                    String money = invite.getParam(18);
                    invited.addTime(money);

                    AnimatedIcon bonus;
                    if (inviter != null) {
                        bonus = new AnimatedIcon("+" + money);
                        bonus.setPosition(inviter.x, inviter.y);
                        bonus.setImage(Resources.moneyImage);
                    } else {
                        bonus = new AnimatedIcon("+" + money);
                        bonus.setPosition(screenWidth >> 1, screenHeight - barHeight >> 1);
                        bonus.setImage(Resources.moneyImage);
                    }

                    invited.drawIn(bonus);
                    invited.pushSubtext(invite.getParam(17));
                }

                return true;
            }

            case 7:
                targetSeat.setLabel(srvResp.getParam(34));
                // Falls out to the money update below, which reads parameter 111 for this id.
                break;

            case 18: {
                // Chat text arrives as Base64 of a UTF-8 string, read whole, as the client sends it.
                ByteBuffer buf = new ByteBuffer(Base64.decode(srvResp.getParam(47)));
                // A message from a name with no seat is dropped.
                if (targetSeat != null) {
                    targetSeat.pushHistory(buf.readUtf8(buf.getLimit()));
                }
                return true;
            }

            case 21:
                board.loadComboLabels(srvResp);
                return true;

            case 23:
                // Replies 23 and 29 set the seat state read by the card-face toggle in
                // dispatchInput; 29 also refreshes the items and shows parameter 50.
                targetSeat.state = 0;
                return true;

            case 29:
                targetSeat.state = 2;
                targetSeat.updateItems();
                targetSeat.pushSubtext(srvResp.getParam(50));
                return true;

            case 30:
                showPlayerMenu(srvResp, targetSeat);
                return true;

            case 31:
                setLocked(false);
                return true;

            case 33:
            case 34:
                // Members arrive as a chain linked through next; clearNext is called once the menu
                // has been built from them.
                showSeatMenu(srvResp);
                srvResp.clearNext();
                return true;

            case 35:
                setSeatNotice(srvResp, targetSeat);
                return true;

            case 36: {
                SpeechBubble src = targetSeat;
                Command2 loaded = srvResp;

                String selectedIds = loaded.getParam(38);
                SpeechBubble seat = findSeat(loaded.getParam(16));
                ObjectList cardsList = new ObjectList(8);

                // Same row layout as loadPieces without the outer '-' split. Each id ends at its
                // first '.', so "17.3" gives 17. The source seat builds each card, and the cards
                // go to the seat named in parameter 16, or to a new center row if none matches.
                Tokenizer rowTokenizer = new Tokenizer(selectedIds.substring(3), '#');

                while (rowTokenizer.hasMoreTokens()) {
                    String rowToken = rowTokenizer.nextToken();
                    byte side = (byte) (rowToken.charAt(0) - 48);

                    Tokenizer idTokenizer = new Tokenizer(rowToken.substring(2), ',');

                    String idToken;
                    while ((idToken = idTokenizer.nextToken()) != null) {
                        int dotEnd = idToken.indexOf('.');
                        int id = Integer.parseInt(idToken.substring(0, dotEnd));
                        cardsList.add(src.createItem(id, side));
                    }
                }

                if (seat == null) {
                    centerLayout.addRow(cardsList);
                } else {
                    seat.attach(cardsList, selectedIds.charAt(0));
                }

                if (src == board) {
                    sortedOrder = loaded.getParam(51);
                }

                return true;
            }

            case 44:
                targetSeat.onText(srvResp.getParam(38));
                if (targetSeat == board)
                    sortedOrder = srvResp.getParam(51);
                return true;

            case 47:
            case 95:
                // An add for the local board's own name is left unhandled.
                if (targetSeat == board) {
                    return false;
                }

                // Wraps the reply in a new seat view and seats it at the index from parameter 90.
                seatPlayer(new GameTable(srvResp), srvResp);
                return true;

            case 48: {
                SpeechBubble seat1 = findSeat(srvResp.getParam(16));
                onPlayerExit(seat1, true);
                return true;
            }

            case 49:
                onPlayerExit(targetSeat, false);
                return true;

            case 50:
                if (targetSeat == board) {
                    board.deselectOthers(draggedCard);
                }
                return true;

            case 66:
                // confirmOpponent treats layout '1' as ready, so 66 and 92 set and clear that
                // state for a player.
                targetSeat.layout = '1';
                return true;

            case 69:
                targetSeat.applyData(srvResp);
                return true;

            case 80: {
                Command2 contact = srvResp;
                SpeechBubble giver = findSeat(contact.getParam(16));
                giver.onText(contact.getParam(38));
                // Parameter 16 names the seat that gets the cards, and the seat in parameter 92
                // gets an event with the number from parameter 37 and that seat.
                findSeat(contact.getParam(92)).onEvent(Integer.parseInt(contact.getParam(37)), giver);
                return true;
            }

            case 84:
                // Falls out to the money update, which reads parameter 34 for this id.
                break;

            case 86:
                setHost(targetSeat);
                return true;

            case 87:
                maxPlayers = Byte.parseByte(srvResp.getParam(46));
                return true;

            case 89:
                clearSeats();
                setLocked(true);
                return true;

            case 92:
                targetSeat.layout = '0';
                return true;

            default:
                return false;
        }

        // Only 7 and 84 get here. A missing amount keeps the old money text.
        String amount = srvResp.getParam(cmd == 7 ? 111 : 34);
        if (amount != null) {
            moneyText = Tokenizer.formatNumber(amount);
        }
        return true;
    }

    /**
     * Starts the game only if there is at least one opponent and every opponent has layout '1'.
     * One seat not ready shows a notice. With no opponents, the player is asked whether to open
     * the invite menu (-23).
     */
    private void confirmOpponent(Command2 cmd) {
        int count = 0;
        for (int i = 4; --i >= 0;) {
            SpeechBubble seat = seats[i];
            if (seat != null && seat != board) {
                if (seat.layout != '1') {
                    showNotice("Có người chơi chưa sẵn sàng");
                    return;
                }
                count++;
            }
        }

        if (count == 0) {
            Dialog.confirm("Hiện tại chưa có đối thủ. bạn có muốn mời người chơi không ?", new Command2(-23), 0);
        } else {
            sendRequest(cmd);
        }
    }

    /**
     * Each member in the chain becomes an item "name (money $)" with command 45 and the name as
     * its value.
     */
    private static void showSeatMenu(Command2 cmd) {
        ObjectList list = new ObjectList(8);
        Command2 moveCmd = new Command2(45).seal();

        for (Command2 member = cmd.next; member != null; member = member.next) {
            String name = member.getParam(104);
            String money = member.getParam(70);
            MenuItem menuItem = new MenuItem(name + " (" + money + " $)", moveCmd, name);
            list.add(menuItem);
        }

        if (list.size() > 0) {
            ListPanel menu = new ListPanel(null, list);
            Dialog.box(menu, Resources.menuLabels[35], new Command2(-102), "Hủy", null, "Chọn", null);
        }
    }

    /**
     * Puts the chosen item's label under the given key and sends the packet directly. Unlike
     * sendRequest, it attaches no help text and leaves the soft keys and dialogPending as they
     * are.
     */
    private static void sendWithValue(int key, Command2 cmd) {
        String value = cmd.font.getLabel();
        cmd.setParam(key, value);
        screenManager.sendPacket(cmd);
    }

    private void setSeatNotice(Command2 cmd, SpeechBubble target) {
        int i;
        String notice = cmd.getParam(109);

        if (notice != null) {
            // If the target is not in seats, the loop ends at -1 and the notice is dropped.
            for (i = 4; --i >= 0;) {
                if (seats[i] == target)
                    break;
            }
            if (i >= 0)
                seatNotices[i] = notice;
        }

        notice = cmd.getParam(49);
        if (notice != null) {
            // Parameter 49 replaces the target's cards. The reply is rewritten so loadPieces
            // starts the cards at the target seat and reads parameter 49 as its card data.
            target.cmdItems.clear();

            cmd.setParam(92, target.text);
            cmd.setParam(38, notice);
            loadPieces(cmd, target);
        }
    }

    /**
     * The first pass compares the marked cards with the suggested ids in parameter 52. The same
     * count and every marked id in the list sends command 44 at once. Otherwise the player
     * confirms first. Ids are joined in reverse list order, so marked [7, 3] against suggestion
     * "3,7" is sent as "3,7" without a dialog. With no marks and no suggestions the counts match
     * and an empty list is sent. A read-only command is sent as it is.
     */
    final void confirmMoves(ObjectList items, Command2 cmd) {
        if (!cmd.isReadOnly()) {
            String moves = cmd.getParam(52);
            IntList moveIds = CardSprite.parseIntList(moves);

            boolean allMatch = moveIds.size() == items.size();
            Command2 moveCmd = new Command2(44).seal();

            StringBuffer selectedIds = new StringBuffer(20);
            int i = items.size();

            while (--i >= 0) {
                CardSprite sprite = (CardSprite) items.get(i);
                int id = sprite.id;
                selectedIds.append(id).append(',');

                if (allMatch) {
                    allMatch = moveIds.contains(id);
                }
            }

            int end = selectedIds.length() - 1;
            if (end >= 0) {
                selectedIds.deleteCharAt(end);
            }

            moveCmd.setParam(37, selectedIds.toString());

            if (allMatch) {
                sendRequest(moveCmd);
            } else {
                dialogPending = true;
                Dialog.confirm("Bạn có chắc chắn muốn hạ những quân này không ?", moveCmd, closeDialogCommand, 0);
            }
        } else {
            sendRequest(cmd);
        }
    }

    /**
     * Moves the cards in parameter 37 to the given seat with kind 49 and list type 51. If
     * parameter 92 names a seat, the cards are taken from its leftItems, using CardSprite.template
     * as the lookup key with id and typeId set. Otherwise new cards are made at screen center.
     */
    private void showPlayerMenu(Command2 cmd, SpeechBubble seat) {
        String idStr = cmd.getParam(37);
        IntList ids = CardSprite.parseIntList(idStr);

        SpeechBubble s = findSeat(cmd.getParam(92));

        ObjectList palmedCards;
        if (s == null) {
            palmedCards = new ObjectList(ids.size());
            int nCards = ids.size();

            while (--nCards >= 0) {
                int id = ids.get(nCards);

                CardSprite card = new CardSprite(id);
                card.setPosition(screenWidth >> 1, screenHeight >> 1);

                palmedCards.add(card);
                card.setKind((byte) 49);
            }
        } else {
            IntList palmIds = ids;
            SpeechBubble pSeat = s;
            palmedCards = new ObjectList(palmIds.size());
            CardSprite palmMarker = CardSprite.template;

            int i = palmIds.size();
            while (--i >= 0) {
                palmMarker.id = palmMarker.typeId = palmIds.get(i);

                CardSprite card = (CardSprite) pSeat.leftItems.remove(palmMarker);

                card.setKind((byte) 49);
                palmedCards.add(card);
            }
        }

        seat.attach(palmedCards, 51);

        // When the local board receives them, it stores the new sort order and clears its marks.
        if (seat == board) {
            sortedOrder = cmd.getParam(51);
            board.clearMarks();
        }
    }

    /**
     * Drops all four soft-key fields. Screens are cleared only if this screen opened a dialog, so
     * a dialog opened elsewhere stays.
     */
    final void clearMarks() {
        rightLabel = null;
        centerLabel = null;
        leftCommand = null;
        rightCommand = null;
        if (dialogPending) {
            dialogPending = false;
            GameCore.instance.clearScreens();
        }
    }

    public final boolean handleSoftKey(int keyCode) {
        switch (keyCode) {
            case -20:
            case -5:
                board.selectNext();
                return true;

            case -19:
            case -8:
                // Back first leaves sort mode, then completes a pending swap, and only after that
                // gets default handling.
                if (board.sortMode) {
                    board.confirmAction();
                    return true;
                }
                if (board.swapPending) {
                    board.swapSelected();
                    return true;
                }
                break;

            case -6:
                board.startSort();
                return true;

            case -2:
            case 128:
                board.selectPrevious();
                return true;

            case -1:
                board.confirmAction();
                return true;

            default:
                break;
        }

        // phim ky tu: mo chat va go vao o nhap
        if (keyCode >= 32) {
            // A printable key opens chat input and passes the key into the box, so typing starts a
            // message. Negative codes, and the keys above that break, go to the default soft-key
            // handling.
            handleCommand(chatCommand);
            return textInput.handleKey(keyCode);
        }
        return handleSoftKeyAction(keyCode);
    }

    /**
     * Locking (reply 89) sets every seat to layout '2', resets it, disables command 84 and stops
     * flashing. Unlocking (reply 31) returns seats to layout '0'. Both clear highlights.
     */
    private void setLocked(boolean flag) {
        int i;
        for (i = 4; --i >= 0;) {
            if (seats[i] != null) {
                if (flag) {
                    seats[i].layout = '2';
                    seats[i].reset();
                } else {
                    seats[i].layout = '0';
                }
                seats[i].highlighted = false;
            }
        }
        featureDisabled = flag;
        flashing = !flag;
    }

    /**
     * Exactly one seat holds flipped afterwards. The menu is rebuilt because the bet item depends
     * on board.flipped.
     */
    private void setHost(SpeechBubble seat) {
        for (int i = 4; --i >= 0;) {
            if (seats[i] != null) {
                seats[i].flipped = false;
            }
        }
        seat.flipped = true;
        buildMenu();
    }

    public final void onEnter() {
        // GameCore calls onEnter when this room is left (20 s) and onExit when it is shown (25 s).
        GameCore.setTimeoutMillis(20000L);
    }

    public final void onExit() {
        GameCore.setTimeoutMillis(25000L);
    }
}
