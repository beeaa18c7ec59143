/*
 * Keeps a row of pieces in panels and lets the player select, reorder, mark and drop them, with
 * selectedIndex2 as the cursor that most methods read or move. A piece's state is 0 when resting,
 * 1 while picked up for reordering and 2 when marked. paintOverlay lays the row out around baseY,
 * lowering state 1 and raising state 2. Touch input runs through findAt on press, moveItemTo while
 * dragging and handleDrop on release, where the event type from findCommand decides whether marked
 * pieces are swapped, sent or submitted through GameTable. Attribute strings in incoming messages
 * rebuild groups, marks and info boxes.
 */
package unnamed;

import com.zalvano.core.GameSettings;
import javax.microedition.lcdui.Graphics;

public final class TilePuzzleScreen extends DialogueBubble {
    String levelName;
    /**
     * Three info boxes filled by loadMessages and drawn by paintOverlay while messageTimer is
     * positive.
     */
    private MessageBox[] messages2 = new MessageBox[3];
    /**
     * Set when findAt hits a piece and cleared when a drag moves the piece downward; drops above
     * baseY count only while it is set.
     */
    private boolean hitPending;
    private GameTable game;
    /**
     * Status text to put back on GameTable when the reorder or swap mode ends.
     */
    private String savedStatus;
    /**
     * Sum of the group gaps added during the last paint, used to centre the next frame's row.
     */
    private int columnOffset;
    /**
     * Press point stored by findAt, which handleDrop compares against to tell a tap from a drag.
     */
    private int touchX;
    private int touchY;
    boolean skipPreset = false;
    private int selectedIndex2;
    /**
     * True while a piece is picked up (state 1), so selectPrevious and selectNext move that piece
     * instead of the cursor.
     */
    public boolean moving;
    /**
     * True after one piece is marked and a second is awaited for a swap.
     */
    boolean pending;
    /**
     * Chooses where the timer is drawn; loadFrom sets it and setTimer clears it.
     */
    private boolean hasTitle;
    int messageTimer;
    public static int baseY;

    public TilePuzzleScreen(GameTable game) {
        this.game = game;
    }

    TilePuzzleScreen(final Message message, final GameTable gameTable) {
        super(message);
        this.game = gameTable;
    }

    /**
     * Action 50 appends to items and action 52 to buttons. Any other value appends to panels and
     * puts the cursor on the last panel.
     */
    final void applyAction(final ObjectList objectList, final int action) {
        switch (action) {
            case 50: {
                this.items.addAll(objectList);
                break;
            }
            case 52: {
                this.buttons.addAll(objectList);
                break;
            }
            default: {
                this.panels.addAll(objectList);
                this.selectedIndex2 = this.panels.size() - 1;
                break;
            }
        }
    }

    final ObjectList collectSelected() {
        final ObjectList list;
        // Returns a fresh list of the marked (state 2) panels in row order, leaving panels
        // unchanged.
        final ObjectList list2 = list = new ObjectList(8);
        for (int size = this.panels.size(), i = 0; i < size; ++i) {
            final Piece piece;
            if ((piece = (Piece) this.panels.get(i)).state == 2) {
                list2.add(piece);
            }
        }
        return list;
    }

    /**
     * Moves the piece at n to index n2 while group bytes stay with positions rather than pieces,
     * so the row's group layout is unchanged. A wrap to the front (n2 == 0, n > 1) or to the end
     * rotates the row; any other move is a swap. Example: A, B, C in groups 1, 1, 2 with
     * moveItem(2, 0) become C 1, A 1, B 2.
     */
    private void moveItem(final int n, final int n2) {
        if (n2 == 0 && n > 1) {
            final byte group = ((Piece) this.panels.get(0)).group;
            // Each piece in 0..n-1 first takes the group of the slot it is about to move into.
            for (int i = 0; i < n; ++i) {
                ((Piece) this.panels.get(i)).group = ((Piece) this.panels.get(i + 1)).group;
            }
            this.panels.insert(this.panels.removeAt(n), 0);
            ((Piece) this.panels.get(0)).group = group;
        } else if (n < n2 - 1 && n2 == this.panels.size() - 1) {
            // Mirror case for a move to the last index: pieces n+1..n2 take the groups of the
            // slots to their left before the piece at n is appended.
            final byte group2 = ((Piece) this.panels.get(n2)).group;
            int j = n2;
            while (--j >= n) {
                ((Piece) this.panels.get(j + 1)).group = ((Piece) this.panels.get(j)).group;
            }
            this.panels.add(this.panels.removeAt(n));
            ((Piece) this.panels.get(n2)).group = group2;
        } else if (n != n2) {
            this.swapEntries(n, n2);
        }
        this.selectedIndex2 = n2;
    }

    final void swapPair() {
        final ObjectList collectSelected;
        // Acts only when exactly two pieces are marked; both marks are then cleared and any
        // reorder or swap mode ends.
        if ((collectSelected = this.collectSelected()).size() == 2) {
            this.swapEntries(this.panels.indexOf(collectSelected.get(0)), this.panels.indexOf(collectSelected.get(1)));
            this.clearAllStates();
            this.resetState2();
        }
    }

    /**
     * Swaps the two pieces but leaves their group bytes in place, so each position keeps its
     * group.
     */
    private void swapEntries(final int index, final int n) {
        final Piece piece;
        final byte group2 = (piece = (Piece) this.panels.get(index)).group;
        final Piece piece2 = (Piece) this.panels.get(n);
        piece.group = piece2.group;
        piece2.group = group2;
        this.panels.swap(index, n);
    }

    final void selectPrevious() {
        if (this.panels.size() > 0) {
            int j;
            // While moving, the picked piece steps left and wraps from index 0 to the end.
            // Otherwise only the cursor moves, also wrapping.
            if (this.moving) {
                if (this.selectedIndex2 <= 0) {
                    j = this.panels.size() - 1;
                } else {
                    j = this.selectedIndex2 - 1;
                }
                this.moveItem(this.selectedIndex2, j);
            } else {
                if (this.selectedIndex2 == 0) {
                    j = this.panels.size();
                } else {
                    j = this.selectedIndex2;
                }
                this.selectedIndex2 = j - 1;
            }
        }
    }

    final void selectNext() {
        if (this.panels.size() > 0) {
            int i;
            int j;
            if (this.moving) {
                i = this.selectedIndex2;
                if (this.selectedIndex2 >= this.panels.size() - 1) {
                    j = 0;
                } else {
                    j = this.selectedIndex2 + 1;
                }
                this.moveItem(i, j);
            } else {
                ++this.selectedIndex2;
                if (this.selectedIndex2 == this.panels.size()) {
                    this.selectedIndex2 = 0;
                }
            }
        }
    }

    final Piece getSelected() {
        return (Piece) this.panels.get(this.selectedIndex2);
    }

    /**
     * Leaves both modes and restores the status text saved when a mode began.
     */
    private void resetState2() {
        this.pending = false;
        this.moving = false;
        this.game.statusText = this.savedStatus;
    }

    /**
     * Acts on the cursor piece. A marked piece that is not kind 49 is unmarked. Otherwise a
     * pending swap is cancelled with all marks cleared. Otherwise a resting piece is picked up,
     * and the status text is replaced until resetState2 runs.
     */
    final void onPress() {
        if (this.panels.size() > 0) {
            final Piece piece;
            if ((piece = (Piece) this.panels.get(this.selectedIndex2)).state == 2 && piece.kind != 49) {
                piece.state = 0;
                if (this.pending) {
                    this.resetState2();
                }
            } else if (this.pending) {
                this.clearAllStates();
                this.resetState2();
            } else if (piece.state == 0) {
                piece.state = 1;
                this.moving = true;
                this.savedStatus = this.game.statusText;
                this.game.statusText = "S\u1eafp x\u1ebfp";
            }
        }
    }

    // Looks at the last and the previous message for one that accepts a play.
    private Message findCommand() {
        Message message = this.game.lastMessage;
        // lastMessage is checked before game.previous, so it wins when both match; null entries
        // are skipped.
        for (int i = 0; i < 2; ++i, message = this.game.previous) {
            if (message != null) {
                switch (message.eventType) {
                    case 21:
                    case 36:
                    case 37:
                    case 44:
                    case 80: {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    final void onRelease() {
        if (this.panels.size() > 0) {
            // A release while moving puts the piece down and ends the mode.
            if (this.moving) {
                ((Piece) this.panels.get(this.selectedIndex2)).state = 0;
                this.resetState2();
            } else if (((Piece) this.panels.get(this.selectedIndex2)).kind == 48) {
                // For a kind-48 piece the command decides. Events 80 and 37 go to GameTable and
                // nothing is marked. Event 21 refuses a third mark and enters swap mode on the
                // second. Event 36 with a "BO" prefix first clears every mark. In every other
                // path, including when there is no command, the cursor piece ends up marked.
                final Message command;
                if ((command = this.findCommand()) != null) {
                    switch (command.eventType) {
                        case 80:
                        case 37: {
                            this.game.handleCommand(command);
                            return;
                        }
                        case 21: {
                            final int size;
                            if ((size = this.collectSelected().size()) >= 2) {
                                return;
                            }
                            if (size == 1) {
                                this.pending = true;
                                this.savedStatus = this.game.statusText;
                                this.game.statusText = "\u0110\u1ed5i ch\u1ed7";
                            }
                            break;
                        }
                        case 36: {
                            final String attribute;
                            final String attribute2;
                            // indexOf(44) looks for a comma, so each attribute must hold a single
                            // value.
                            if ((attribute = command.getAttribute(44)) != null && attribute.indexOf(44) == -1 && attribute.startsWith("BO")
                                    && (attribute2 = command.getAttribute(33)) != null && attribute2.indexOf(44) == -1) {
                                int n = this.panels.size();
                                while (--n >= 0) {
                                    ((Piece) this.panels.get(n)).state = 0;
                                }
                            }
                            break;
                        }
                    }
                }
                ((Piece) this.panels.get(this.selectedIndex2)).state = 2;
            }
        }
    }

    final void handleDrop(final Piece piece, final int n, final int n2) {
        piece.dragging = false;
        // A release close to the press point counts as a tap.
        if (Math.abs(this.touchX - n) < 5 && Math.abs(this.touchY - n2) < 5) {
            // A tap on a marked piece unmarks it through onPress; any other tap goes through
            // onRelease.
            if (piece.state == 2) {
                this.onPress();
                return;
            }
            this.onRelease();
            return;
        }
        final Message command;
        if ((command = this.findCommand()) != null) {
            // onRelease runs first so the cursor piece's mark is updated before the marked set is
            // collected.
            this.onRelease();
            final int n3 = n + piece.offsetX;
            final int n4 = n2 + piece.offsetY;
            final ObjectList collectSelected = this.collectSelected();
            final int pieceHeight = Piece.pieceHeight;
            switch (command.eventType) {
                case 21: {
                    // Event 21 swaps the marked pair only when n4 + pieceHeight passes piece.top.
                    if (n4 + pieceHeight > piece.top) {
                        this.swapPair();
                    }
                    break;
                }
                case 36: {
                    if (piece.kind == 48) {
                        // A drop counts when n4 plus a quarter of the piece height is at most
                        // baseY. Example: with height 40 and baseY 200, n4 190 qualifies (190 + 10
                        // = 200) and n4 191 does not.
                        if (this.hitPending && n4 + (pieceHeight >> 2) <= TilePuzzleScreen.baseY) {
                            // The pieces are fanned out only if GameTable accepts the selection.
                            if (this.game.sendSelection(collectSelected)) {
                                arrangeGroup(collectSelected, piece, n3, n4);
                                return;
                            }
                            break;
                        }
                        if (!this.hitPending) {
                            this.onPress();
                            return;
                        }
                    }
                    break;
                }
                case 44: {
                    if (this.hitPending && n4 + (pieceHeight >> 2) <= TilePuzzleScreen.baseY) {
                        // Event 44 submits together with the command itself and always fans the
                        // pieces out.
                        this.game.submitSelection(collectSelected, command);
                        arrangeGroup(collectSelected, piece, n3, n4);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fans the list out around the dragged piece: each piece moves 8 px sideways per index of
     * distance and is lowered by the same amount. Example: three pieces, the dragged one at index
     * 1, point (100, 50) give (92, 58), (100, 50) and (108, 58).
     */
    private static void arrangeGroup(final ObjectList list, final Piece piece, final int n, final int n2) {
        final int index = list.indexOf(piece);
        int n3 = list.size();
        while (--n3 >= 0) {
            final Piece piece2 = (Piece) list.get(n3);
            final int n4 = n3 - index << 3;
            piece2.nudge(n + n4, n2 + ((n4 < 0) ? (-n4) : n4));
        }
    }

    /**
     * Drag step. Once piece.y + pieceHeight exceeds piece.top, looks for a panel covering x whose
     * top lies within two piece heights above that bottom edge. If that panel is in the same
     * group, the dragged piece is reinserted right after it and becomes the cursor. If it is in
     * another group, all marks and any swap mode are cleared and that panel is marked. If no panel
     * is hit, the cursor piece moves to the end when the last panel lies left of x, or to the
     * front when the first lies right of it.
     */
    final void moveItemTo(final Piece piece, final int n, final int n2) {
        final int y = piece.y;
        piece.handlePointer((byte) 22, n, n2);
        // Moving down cancels the hit, so handleDrop will not accept this drag as a drop above
        // baseY.
        if (y < piece.y) {
            this.hitPending = false;
        }
        final int indexOfFrom = this.panels.indexOfFrom(piece, 0);
        final int bottom = piece.y + Piece.pieceHeight;
        if (indexOfFrom >= 0 && bottom > piece.top) {
            final int x = piece.x;
            int size = this.panels.size();
            final int reach = Piece.pieceHeight << 1;
            while (--size >= 0) {
                final Piece piece2;
                if ((piece2 = (Piece) this.panels.get(size)).left <= x && piece2.top <= bottom && piece2.left + Piece.pieceWidth > x && piece2.top + reach > bottom) {
                    if (piece2 != piece) {
                        if (piece2.group == piece.group) {
                            this.panels.removeAt(indexOfFrom);
                            // The index is looked up after the removal, so it is the slot just
                            // after piece2 in the shortened list.
                            final int indexOf = this.panels.indexOf(piece2) + 1;
                            this.selectedIndex2 = indexOf;
                            this.panels.insert(piece, indexOf);
                            return;
                        }
                        this.clearAllStates();
                        if (this.pending) {
                            this.resetState2();
                        }
                        piece2.state = 2;
                    }
                    return;
                }
            }
            final Piece piece3;
            if ((piece3 = (Piece) this.panels.last()) != null && piece3.left < x) {
                this.moveItem(this.selectedIndex2, this.panels.size() - 1);
                return;
            }
            final Piece piece4;
            if ((piece4 = (Piece) this.panels.first()) != null && piece4.left > x) {
                this.moveItem(this.selectedIndex2, 0);
            }
        }
    }

    /**
     * Hit-tests from the last panel back, opposite to the painting order, so the piece drawn on
     * top wins. On a hit, that piece becomes the cursor, hitPending is set and the piece receives
     * pointer event 20. The press point is stored only when the hit differs from the given piece.
     * Returns null on a miss.
     */
    final Piece findAt(final Piece piece, final int n, final int n2) {
        int i = this.panels.size();
        while (--i >= 0) {
            final Piece piece2;
            if ((piece2 = (Piece) this.panels.get(i)).x <= n && piece2.y <= n2 && piece2.x + Piece.pieceWidth > n && piece2.y + Piece.pieceHeight > n2) {
                this.hitPending = true;
                this.selectedIndex2 = i;
                piece2.handlePointer((byte) 20, n, n2);
                if (piece2 != piece) {
                    this.touchX = n;
                    this.touchY = n2;
                }
                return piece2;
            }
        }
        return null;
    }

    final void clearPendingExcept(final Piece piece) {
        int i = this.panels.size();
        while (--i >= 0) {
            final Piece piece2;
            if ((piece2 = (Piece) this.panels.get(i)) != piece) {
                piece2.dragging = false;
            }
        }
    }

    final boolean allPlaced() {
        int i = this.panels.size();
        while (--i >= 0) {
            if (!((Piece) this.panels.get(i)).placed) {
                return false;
            }
        }
        return true;
    }

    final void clearAllStates() {
        int i = this.panels.size();
        while (--i >= 0) {
            ((Piece) this.panels.get(i)).state = 0;
        }
    }

    /**
     * Spacing starts at pieceWidth + 1 and shrinks when the row would fill the screen.
     * columnOffset from the previous frame stands in for the group gaps. Example: screen 240,
     * pieceWidth 20, five pieces and columnOffset 6 give width 21 * 4 + 6 + 20 = 110, so x starts
     * at 65.
     */
    protected final void paintOverlay(final Graphics graphics) {
        this.sequencer.paint(graphics);
        final int n = this.panels.size() - 1;
        int spacing = Piece.pieceWidth + 1;
        int width = spacing * n + this.columnOffset + Piece.pieceWidth;
        if (width >= GameTable.screenWidth) {
            // The shrunk spacing keeps 4 px of margin and is capped at Piece.maxRows. Example: 15
            // pieces, pieceWidth 20, columnOffset 6 and screen 240 give (240 - 30) / 14 = 15.
            spacing = Math.min((GameTable.screenWidth - (4 + this.columnOffset + Piece.pieceWidth)) / n, Piece.maxRows);
            width = spacing * n + this.columnOffset + Piece.pieceWidth;
        }
        int x = GameTable.screenWidth - width >> 1;
        final int halfRow = Piece.rowHeight >> 1;
        final int baseY = TilePuzzleScreen.baseY;
        byte b = 0;
        // Reset here and rebuilt in the loop, so a change in the group layout is centred correctly
        // one frame later.
        this.columnOffset = 0;
        for (int i = 0; i <= n; ++i) {
            final Piece piece = (Piece) this.panels.get(i);
            if (b != piece.group) {
                b = piece.group;
                // an extra gap separates groups
                if (i > 0) {
                    x += Piece.groupGap;
                    this.columnOffset += Piece.groupGap;
                }
            }
            switch (piece.state) {
                case 1: {
                    piece.moveTo(x, baseY + halfRow);
                    break;
                }
                case 2: {
                    piece.moveTo(x, baseY - halfRow);
                    break;
                }
                default: {
                    piece.moveTo(x, baseY);
                    break;
                }
            }
            piece.paint(graphics);
            x += spacing;
        }
        // Counts down once per paint. The three boxes sit 3 px above baseY at x 20, at one third
        // and at two thirds of the screen width.
        if (this.messageTimer > 0) {
            --this.messageTimer;
            final int bottom = TilePuzzleScreen.baseY - 3;
            final MessageBox messageBox = this.messages2[0];
            messageBox.moveTo(20, bottom - messageBox.height);
            messageBox.paint(graphics);
            final MessageBox messageBox3 = this.messages2[1];
            messageBox3.moveTo(GameTable.screenWidth / 3, bottom - messageBox3.height);
            messageBox3.paint(graphics);
            final MessageBox messageBox5 = this.messages2[2];
            messageBox5.moveTo(GameTable.screenWidth / 3 << 1, bottom - messageBox5.height);
            messageBox5.paint(graphics);
        }
        // The cursor piece paints its selection after the row, so it is drawn over the other
        // pieces.
        if (n >= 0) {
            final Piece piece2;
            (piece2 = (Piece) this.panels.get(this.selectedIndex2)).paintSelected(graphics);
        }
        // With hasTitle set the timer is drawn near mid-screen; otherwise it is drawn 12 px above
        // baseY.
        if (this.highlighted) {
            if (this.hasTitle) {
                this.paintTimer(graphics, GameSettings.screenHeight - 6 >> 1, Piece.pieceHeight);
                return;
            }
            this.paintTimer(graphics, TilePuzzleScreen.baseY - 12, 48);
        }
    }

    /**
     * When the message set reports n, the timer highlight is switched off, its expiry is cleared,
     * the set is reset and GameTable clears its pending state.
     */
    final void onStateChanged(final int n) {
        if (this.messages.check(n)) {
            this.highlighted = false;
            this.expireTime = 0L;
            this.messages.reset();
            this.game.clearPending();
        }
    }

    final void updateParticles() {
        super.updateParticles();
        // Also hides the info boxes at once.
        this.messageTimer = 0;
    }

    /**
     * Attribute 39 holds '-'-separated "count:text" entries; for example, "2:Abc" becomes "Abc
     * (x2)". At most three entries fit messages2, and each box is measured against a quarter of
     * the screen width. The boxes stay up for 100 paints.
     */
    final void loadMessages(final Message message) {
        final String s2 = message.getAttribute(39);
        final StringUtil stringUtil = new StringUtil(s2, '-');
        int i = 0;
        final int n = GameTable.screenWidth >> 2;
        String s;
        while ((s = stringUtil.next()) != null) {
            final int index = s.indexOf(58);
            final MessageBox messageBox = new MessageBox();
            messageBox.setText(new StringBuffer().append(s.substring(index + 1)).append(" (x")
                    .append(s.substring(0, index)).append(')').toString());
            messageBox.setFixedWidth(true);
            messageBox.color = 16776960;
            messageBox.setPadding(2, 2, 2, 2);
            messageBox.setBounds(0, 0, messageBox.measureWidth(n), messageBox.measureHeight(n));
            this.messages2[i++] = messageBox;
        }
        this.messageTimer = 100;
    }

    final void loadFrom(final Message message) {
        super.loadFrom(message);
        this.levelName = message.getAttribute(85);
        final String attribute;
        // hasTitle is set after setTimer because the override clears it. A timer is only taken
        // while highlighted is false.
        if (!this.highlighted && (attribute = message.getAttribute(12)) != null) {
            this.setTimer(attribute);
            this.hasTitle = true;
        }
        boolean reveal = true;
        String s;
        // Attribute 35 lists pieces to reveal; without it, attribute 52 lists pieces to mark.
        if ((s = message.getAttribute(35)) == null) {
            s = message.getAttribute(52);
            reveal = false;
        }
        // skipPreset suppresses both. The marks are cleared first, and because the ids are walked
        // from last to first, the cursor ends on the first listed piece.
        if (s != null && !this.skipPreset) {
            final IntList ids = Piece.parseIds(s);
            final Piece probe = Piece.probe;
            this.clearAllStates();
            int n = ids.count();
            while (--n >= 0) {
                // Piece.probe is a shared search key whose key and id are set before every lookup.
                probe.key = probe.id = ids.get(n);
                this.selectedIndex2 = this.panels.indexOfFrom(probe, 0);
                final Piece piece = (Piece) this.panels.get(this.selectedIndex2);
                if (reveal) {
                    piece.reveal();
                    continue;
                }
                piece.state = 2;
            }
        }
    }

    protected final void setTimer(final String s) {
        super.setTimer(s);
        this.hasTitle = false;
    }

    final void clearAllStatesAndHand() {
    }

    final void onTextChanged(final String s) {
        if (s == null) {
            return;
        }
        // Every listed piece ends up in buttons: it is taken from panels, else from buttons, else
        // created as kind 48 with its group.
        final ObjectList list = new ObjectList(13);
        // groups separated by '#', each "<group>:<id.suffix>,<id.suffix>..."
        final StringUtil stringUtil = new StringUtil(s.substring(3), '#');
        final Piece probe = Piece.probe;
        while (stringUtil.hasMore()) {
            final String s2 = stringUtil.next();
            // The group is the first character's digit value ('3' - 48 = 3). Entries start at the
            // third character, and the id is the text before the '.'.
            final byte group = (byte) (s2.charAt(0) - 48);
            final StringUtil stringUtil3 = new StringUtil(s2.substring(2), ',');
            while (stringUtil3.hasMore()) {
                final String s3 = stringUtil3.next();
                final int indexOf = s3.indexOf(46);
                probe.key = probe.id = Integer.parseInt(s3.substring(0, indexOf));
                Piece piece;
                if ((piece = (Piece) this.panels.remove(probe)) == null && (piece = (Piece) this.buttons.remove(probe)) == null) {
                    piece = Piece.create(probe.key, group, (byte) 48, true);
                }
                piece.group = group;
                piece.dragging = false;
                list.add(piece);
            }
        }
        this.buttons.addAll(list);
        this.selectedIndex2 = this.panels.size() - 1;
    }

    /**
     * Moves the panel whose key matches from this row into dialogueBubble.buttons, replacing the
     * matching entry at the same index and taking over its group. Pointer code 50 then goes to the
     * moved piece. The cursor resets to the last panel either way.
     */
    final void onEvent(final int key, final DialogueBubble dialogueBubble) {
        Piece.probe.key = key;
        final Piece piece;
        if ((piece = (Piece) this.panels.remove(Piece.probe)) != null) {
            final int indexOf = dialogueBubble.buttons.indexOf(piece);
            final Piece replaced = (Piece) dialogueBubble.buttons.remove(piece);
            dialogueBubble.buttons.insert(piece, indexOf);
            piece.handleCode((byte) 50);
            piece.group = replaced.group;
        }
        this.selectedIndex2 = this.panels.size() - 1;
    }

    /**
     * Only '-'-separated tokens starting with '0' regroup panels. Each named piece is removed and
     * re-appended in message order with its new group, so unnamed pieces keep their order at the
     * front. Each id drops its last six characters, so "12" followed by six characters yields 12.
     */
    final void loadLayout(final String s) {
        final Piece probe = Piece.probe;
        final StringUtil stringUtil = new StringUtil(s, '-');
        String s1;
        while ((s1 = stringUtil.next()) != null) {
            if (s1.charAt(0) == '0') {
                final ObjectList panels = this.panels;
                final Piece piece = (Piece) panels.get(this.selectedIndex2);
                // remember the selected piece so it can be found again after regrouping
                final int key = piece.state != 0 ? piece.key : -1;
                final ObjectList list = new ObjectList(13);
                final StringUtil stringUtil3 = new StringUtil(s1.substring(3), '#');
                while (stringUtil3.hasMore()) {
                    final String s2 = stringUtil3.next();
                    final byte group = (byte) (s2.charAt(0) - 48);
                    final StringUtil stringUtil5 = new StringUtil(s2.substring(2), ',');
                    while (stringUtil5.hasMore()) {
                        final String substring = stringUtil5.next();
                        probe.key = probe.id = Integer.parseInt(substring.substring(0, substring.length() - 6));
                        final Piece piece3;
                        if ((piece3 = (Piece) panels.remove(probe)) != null) {
                            piece3.group = group;
                            list.add(piece3);
                        }
                    }
                }
                panels.addAll(list);
                // If the cursor piece was resting, the cursor index is kept unchanged even though
                // pieces have moved.
                if (key != -1) {
                    probe.key = key;
                    this.selectedIndex2 = panels.indexOf(probe);
                }
            }
        }
    }

    /**
     * If no panel has id n, a new piece is created at anchorX, or at -pieceWidth when slot is 6,
     * at anchorY minus half a piece height. Otherwise that panel is taken out of the row, given
     * the group, and returned marked as placed and not dragging. The cursor resets to 0 in both
     * cases.
     */
    final Piece createParticle(final int n, final byte group) {
        this.selectedIndex2 = 0;
        final Piece probe = Piece.probe;
        Piece.probe.id = n;
        probe.key = n;
        if (!this.panels.contains(Piece.probe)) {
            return Piece.create(n, this.slot == 6 ? -Piece.pieceWidth : this.anchorX, this.anchorY - (Piece.pieceHeight >> 1));
        }
        final Piece piece;
        (piece = (Piece) this.panels.remove(Piece.probe)).group = group;
        piece.dragging = false;
        piece.placed = true;
        return piece;
    }
}
