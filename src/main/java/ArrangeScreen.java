/*
 * Keeps the player's row of cards in the inherited cards list and lets keys or touch pick, raise,
 * reorder and swap them, while paint lays them out in a line split into groups. Each card's state
 * drives both logic and drawing: 0 rests on baseline, 1 is picked up for moving, and 2 is raised
 * and counted by collectSelected. Key input goes through moveLeft, moveRight, toggleSelected and
 * confirmCard. Touch input runs findCardAt on press, dragCard while moving and handleRelease on
 * release. Entering a mode swaps game.statusText into savedStatus, and showSummary scores three
 * slices of the row for labels that paint shows.
 */
import javax.microedition.lcdui.Graphics;

final class ArrangeScreen extends BaseScreen
{

    /**
     * Set by confirmCard when one card is already raised under command 21; toggleSelected, or a
     * drag onto a card of another group, ends it through resetState.
     */
    boolean swapPending;
    /**
     * Index of the card with the cursor border; paint and currentCard read it without a bounds
     * check, so methods that change cards also reset it.
     */
    private int selectedIndex;
    /**
     * True while a picked-up card (state 1) travels with the left and right keys instead of the
     * cursor.
     */
    public boolean moveMode;
    private GameController game;
    /**
     * Status text restored by resetState, captured each time move mode or swap mode starts.
     */
    private String savedStatus;
    /**
     * Set when load sets a caption itself; paint then draws that caption relative to barY instead
     * of above baseline.
     */
    private boolean hasCaption;
    /**
     * Extra width added between groups in the last paint; the next paint sizes the row with it
     * before recounting it.
     */
    private int groupGap;
    /**
     * Shared y of resting cards; handleRelease only accepts drops whose top plus a quarter card
     * height is at or above it.
     */
    static int baseline;
    String subtitle;
    /**
     * Set when a press hits a card and cleared once a drag moves the card downward, which changes
     * how the release is handled.
     */
    private boolean touched;
    /**
     * Press point, compared with the release point to tell a tap (under 5 pixels on both axes)
     * from a drag.
     */
    private int touchX;
    private int touchY;
    private MessageBox[] summaryLabels = new MessageBox[3];
    /**
     * Frames left to show the summary labels; paint counts it down and onHide clears it.
     */
    private int summaryTimer;

    ArrangeScreen(Localizer localizer, GameController game)
    {
        super(localizer);
        this.game = game;
    }

    /**
     * Routes an incoming list by code: 50 goes to pile, 52 to stock, and anything else is appended
     * to cards with the cursor moved to the last card.
     */
    final void handleKey(ObjectList list, int i)
    {
        switch (i)
        {
            case 50: // '2'
                pile.addAll(list);
                return;

            case 52: // '4'
                stock.addAll(list);
                return;
        }
        cards.addAll(list);
        selectedIndex = cards.size() - 1;
    }

    /**
     * Returns raised cards (state 2) in row order, so the first entry is the leftmost raised card.
     */
    final ObjectList collectSelected()
    {
        ObjectList list = new ObjectList(8);
        int size = cards.size();
        for (int i = 0; i < size; i++)
        {
            Card card;
            if ((card = (Card)cards.get(i)).state == 2)
            {
                list.add(card);
            }
        }

        return list;
    }

    /**
     * Moves the card at from to the slot selectedIndex while each slot keeps its group, so group
     * sizes never change; every branch, including the plain swap, preserves the slot groups.
     */
    private void moveCard(int from, int selectedIndex)
    {
        // Wrapping from the far right onto slot 0; from 1 is only a neighbor and falls through to
        // the swap.
        if (selectedIndex == 0 && from > 1)
        {
            byte group = ((Card) cards.get(0)).group;
            for (int k = 0; k < from; k++)
            {
                ((Card) cards.get(k)).group = ((Card) cards.get(k + 1)).group;
            }

            // Groups were shifted left first, so after this rotation each slot keeps its old
            // group; with from 3, order A,B,C,D becomes D,A,B,C.
            cards.insert(cards.removeAt(from), 0);
            ((Card) cards.get(0)).group = group;
        }
        else if (from < selectedIndex - 1 && selectedIndex == cards.size() - 1)
        {
            byte group = ((Card) cards.get(selectedIndex)).group;
            int k = selectedIndex;
            while (--k >= from)
            {
                ((Card) cards.get(k + 1)).group = ((Card) cards.get(k)).group;
            }

            cards.add(cards.removeAt(from));
            ((Card) cards.get(selectedIndex)).group = group;
        }
        else if (from != selectedIndex)
        {
            // A neighbor move is a swap, which also trades the group bytes.
            swapCards(from, selectedIndex);
        }
        // The cursor follows the moved card.
        this.selectedIndex = selectedIndex;
    }

    /**
     * Acts only when exactly two cards are raised: swaps them, lowers every card and leaves move
     * and swap mode.
     */
    final void swapSelected()
    {
        ObjectList list;
        if ((list = collectSelected()).size() == 2)
        {
            swapCards(cards.indexOf(list.get(0)), cards.indexOf(list.get(1)));
            clearSelections();
            resetState();
        }
    }

    /**
     * Trades the group bytes before the positions, so the groups stay with their slots and only
     * the cards change places.
     */
    private void swapCards(int first, int second)
    {
        Card card;
        byte group = (card = ((Card)cards.get(first))).group;
        Card other = (Card)cards.get(second);
        card.group = other.group;
        other.group = group;
        cards.swap(first, second);
    }

    /**
     * In move mode the picked card moves one slot left, wrapping from 0 to the end; otherwise only
     * the cursor moves, also wrapping. An empty row is ignored.
     */
    final void moveLeft()
    {
        if (cards.size() > 0)
        {
            if (moveMode)
            {
                int i = selectedIndex <= 0 ? cards.size() - 1 : selectedIndex - 1;
                moveCard(selectedIndex, i);
                return;
            }
            // With 5 cards and the cursor at 0 this gives 4.
            selectedIndex = (selectedIndex == 0 ? cards.size() : selectedIndex) - 1;
        }
    }

    /**
     * Same as moveLeft but rightward, with the last slot wrapping to 0.
     */
    final void moveRight()
    {
        if (cards.size() > 0)
        {
            if (moveMode)
            {
                int i = selectedIndex >= cards.size() - 1 ? 0 : selectedIndex + 1;
                moveCard(selectedIndex, i);
                return;
            }
            selectedIndex++;
            if (selectedIndex == cards.size())
            {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Reads cards at selectedIndex directly, so the row must not be empty.
     */
    final Card currentCard()
    {
        return (Card)cards.get(selectedIndex);
    }

    /**
     * Leaves both swap and move modes and puts back the status text saved when one of them began.
     */
    private void resetState()
    {
        swapPending = false;
        moveMode = false;
        game.statusText = savedStatus;
    }

    /**
     * A raised card that is not kind 49 is lowered, which also cancels a pending swap. Otherwise a
     * pending swap is cancelled by lowering every card; with no swap pending, a resting card is
     * picked up, move mode starts and the status text is replaced after being saved.
     */
    final void toggleSelected()
    {
        if (cards.size() > 0)
        {
            Card card;
            if ((card = (Card)cards.get(selectedIndex)).state == 2 && card.kind != 49)
            {
                card.state = 0;
                if (swapPending)
                {
                    resetState();
                    return;
                }
            }
            else
            {
                if (swapPending)
                {
                    clearSelections();
                    resetState();
                    return;
                }
                if (card.state == 0)
                {
                    card.state = 1;
                    moveMode = true;
                    savedStatus = game.statusText;
                    game.statusText = "S\u1EAFp x\u1EBFp";
                }
            }
        }
    }

    /**
     * Looks at game.primary and then game.secondary, the only two candidates, and returns the
     * first whose id is 21, 36, 37, 44 or 80, or null.
     */
    private Localizer findCommand()
    {
        Localizer item = ((GameController)game).primary;
        for (int i = 0; i < 2; i++)
        {
            if (item != null)
            {
                switch (item.id)
                {
                    case 21: // '\025'
                    case 36: // '$'
                    case 37: // '%'
                    case 44: // ','
                    case 80: // 'P'
                        return item;
                }
            }
            item = ((GameController)game).secondary;
        }

        return null;
    }

    /**
     * In move mode it drops the picked card back to rest and exits. Otherwise a kind 48 card is
     * handled by the active command and then raised to state 2, unless that command returns first.
     */
    final void confirmCard()
    {
        if (cards.size() > 0)
        {
            if (moveMode)
            {
                ((Card)cards.get(selectedIndex)).state = 0;
                resetState();
                return;
            }
            Card card;
            if ((card = (Card)cards.get(selectedIndex)).kind == 48)
            {
                Localizer item;
                if ((item = findCommand()) != null)
                {
                    switch (item.id)
                    {
                        case 21: // '\025'
                        {
                            int count;
                            // With two or more cards already raised nothing more is raised; with
                            // exactly one, raising this card starts swap mode.
                            if ((count = collectSelected().size()) >= 2)
                            {
                                return;
                            }
                            if (count == 1)
                            {
                                swapPending = true;
                                savedStatus = game.statusText;
                                game.statusText = "\u0110\u1ED5i ch\u1ED7";
                            }
                            break;
                        }

                        case 36: // '$'
                        {
                            String s;
                            String s1;
                            // Command 36 first lowers every card when strings 44 and 33 hold no
                            // comma and string 44 starts with BO, so only this card ends up
                            // raised.
                            if ((s = item.getString(44)) != null && s.indexOf(',') == -1 && s.startsWith("BO") && (s1 = item.getString(33)) != null && s1.indexOf(',') == -1)
                            {
                                int index = cards.size();
                                while (--index >= 0)
                                {
                                    ((Card)cards.get(index)).state = 0;
                                }
                            }
                            break;
                        }

                        // Commands 37 and 80 open another screen and leave the card as it is.
                        case 37: // '%'
                        case 80: // 'P'
                            game.openScreen(item);
                            return;
                    }
                }
                card.state = 2;
            }
        }
    }

    /**
     * Removes the card with this id from the row, using the shared Card.template as search key, so
     * both id and code are set first; the cursor resets to 0.
     */
    final Card obtainCard(int id, byte group)
    {
        selectedIndex = 0;
        Card template = Card.template;
        Card.template.code = id;
        template.id = id;
        Card card;
        (card = (Card)cards.remove(Card.template)).group = group;
        card.highlighted = false;
        return card;
    }

    /**
     * Clears highlighted on every card except the given one.
     */
    final void clearMoveFlags(Card card)
    {
        for (int i = cards.size(); --i >= 0;)
        {
            Card other;
            if ((other = (Card)cards.get(i)) != card)
            {
                other.highlighted = false;
            }
        }

    }

    /**
     * A release within 5 pixels of the press is a tap: a raised card is toggled and any other card
     * is confirmed. Otherwise, with an active command, the card is confirmed and the drop point
     * (release plus the card's grab offset) decides the action.
     */
    final void handleRelease(Card card, int x, int y)
    {
        card.highlighted = false;
        if (Math.abs(touchX - x) < 5 && Math.abs(touchY - y) < 5)
        {
            if (card.state == 2)
            {
                toggleSelected();
                return;
            }
            confirmCard();
            return;
        }
        Localizer item;
        if ((item = findCommand()) != null)
        {
            confirmCard();
            int dropY = y + card.offsetY;
            int dropX = x + card.offsetX;
            ObjectList list = collectSelected();
            int cardHeight = Card.CARD_HEIGHT;
            switch (item.id)
            {
                case 21: // '\025'
                    // Command 21 swaps the raised pair when the dragged card's bottom would lie
                    // below card.top.
                    if (dropY + cardHeight > card.top)
                    {
                        swapSelected();
                    }
                    break;

                case 36: // '$'
                    if (card.kind == 48)
                    {
                        // Command 36 on kind 48 moves the raised group only for an upward drop
                        // that game.canDrop accepts; after a downward drag it just toggles.
                        if (touched && dropY + (cardHeight >> 2) <= baseline)
                        {
                            if (game.canDrop(list))
                            {
                                moveGroup(list, card, dropX, dropY);
                                return;
                            }
                            break;
                        }
                        if (!touched)
                        {
                            toggleSelected();
                            return;
                        }
                    }
                    break;

                case 44: // ','
                    // Command 44 needs the same upward drop but skips canDrop and calls
                    // game.prepareDrop before moving.
                    if (!touched || dropY + (cardHeight >> 2) > baseline)
                    {
                        break;
                    }
                    game.prepareDrop(list);
                    moveGroup(list, card, dropX, dropY);
                    return;
            }
        }
    }


    /**
     * Fans the list out around the grabbed card, shifting each card 8 pixels per place from it
     * sideways and the same amount downward. With the anchor at 1 of 3, offsets -8, 0 and 8 give
     * y+8, y and y+8.
     */
    private static void moveGroup(ObjectList list, Card card, int x, int y)
    {
        int anchor = list.indexOf(card);
        for (int i = list.size(); --i >= 0;)
        {
            Card other = (Card)list.get(i);
            int offset = i - anchor << 3;
            other.moveTo(x + offset, y + (offset < 0 ? -offset : offset));
        }
    }

    /**
     * Moves the card with the pointer, then looks for a row card under its x whose area (one
     * width, two heights from its top) holds the dragged card's bottom. On a card of the same
     * group the dragged card is reinserted just after it; on another group the target is raised
     * instead.
     */
    final void dragCard(Card card, int x, int y)
    {
        int oldY = card.posY;
        card.handlePointer((byte) 22, x, y);
        // A downward move clears touched, so the release is not taken as an upward drop.
        if (oldY < card.posY)
        {
            touched = false;
        }
        int index = cards.indexOf(card, 0);
        int bottom = card.posY + Card.CARD_HEIGHT;
        // Nothing to reorder while the card is outside the row or its bottom is still at or above
        // card.top.
        if (index < 0 || bottom <= card.top)
        {
            return;
        }
        int posX = card.posX;
        int size = cards.size();
        int doubleHeight = Card.CARD_HEIGHT << 1;
        while (--size >= 0)
        {
            Card other;
            if ((other = (Card)cards.get(size)).left <= posX && other.top <= bottom && other.left + Card.CARD_WIDTH > posX && other.top + doubleHeight> bottom)
            {
                if (other != card)
                {
                    // The dragged card is removed before the target's index is looked up, so idx
                    // is counted in the shortened list.
                    if (other.group == card.group)
                    {
                        cards.removeAt(index);
                        int idx = cards.indexOf(other);
                        idx++;
                        selectedIndex = idx;
                        cards.insert(card, idx);
                        return;
                    }
                    clearSelections();
                    if (swapPending)
                    {
                        resetState();
                    }
                    other.state = 2;
                }
                return;
            }
        }
        Card last;
        // With no card hit, dragging past the last card's left edge or before the first card's
        // moves it to that end; this relies on findCardAt having set selectedIndex to the dragged
        // card.
        if ((last = (Card)cards.last()) != null && last.left < posX)
        {
            moveCard(selectedIndex, cards.size() - 1);
            return;
        }
        Card first;
        if ((first = (Card)cards.first())!= null && first.left > posX)
        {
            moveCard(selectedIndex, 0);
        }
        return;
    }

    /**
     * Searches from the last card down, so the card drawn on top wins; the hit becomes selected,
     * gets a press event and sets touched. The press point is recorded only when the hit differs
     * from the passed card.
     */
    final Card findCardAt(Card card, int x, int y)
    {
        for (int i = cards.size(); --i >= 0;)
        {
            Card other;
            if ((other = (Card)cards.get(i)).posX <= x && other.posY <= y && other.posX + Card.CARD_WIDTH > x && other.posY + Card.CARD_HEIGHT > y)
            {
                touched = true;
                selectedIndex = i;
                other.handlePointer((byte) 20, x, y);
                if (other != card)
                {
                    touchX = x;
                    touchY = y;
                }
                return other;
            }
        }

        return null;
    }

    /**
     * Only '-'-separated tokens starting with '0' are used. Each one, after a 3-character prefix,
     * lists '#'-separated groups made of a group digit and, from the third character on,
     * comma-separated entries. Listed cards are pulled out, regrouped and appended in listed order
     * after any unlisted ones, and the cursor returns to a previously raised or picked card.
     */
    final void loadLayout(String s)
    {
        Card template = Card.template;
        Tokenizer tokenizer = new Tokenizer(s, '-');
        while ((s = tokenizer.nextToken()) != null)
        {
            char first;
            if ((first = s.charAt(0)) == '0')
            {
                ObjectList list;
                Card current;
                int previousId = (current = ((Card)(list = cards).get(selectedIndex))).state != 0 ? current.id : -1;
                ObjectList reordered = new ObjectList(13);
                Tokenizer groupTokens = new Tokenizer(s.substring(3), '#');
                while (groupTokens.hasMoreTokens())
                {
                    byte groupId;
                    String group;
                    // A leading '3' gives group 3.
                    groupId = (byte)((group = groupTokens.nextToken()).charAt(0) - 48);
                    Tokenizer idTokens = new Tokenizer(group.substring(2), ',');
                    while (idTokens.hasMoreTokens())
                    {
                        String idText;
                        // the last six characters of each entry are not part of the id
                        template.id = template.code = Integer.parseInt((idText = idTokens.nextToken()).substring(0, idText.length() - 6));
                        Card card;
                        if ((card = (Card)list.remove(template)) != null)
                        {
                            card.group = groupId;
                            reordered.add(card);
                        }
                    }
                }
                list.addAll(reordered);
                if (previousId != -1)
                {
                    template.id = previousId;
                    selectedIndex = list.indexOf(template);
                }
            }
        }
    }

    /**
     * After the base load it takes the subtitle and, if no caption is showing, a caption. String
     * 35 lists cards to flip, and failing that string 52 lists cards to raise; every card is
     * lowered first.
     */
    final void load(Localizer localizer)
    {
        super.load(localizer);
        subtitle = localizer.getString(85);
        hasCaption = false;
        String s;
        if (!captionShown && (s = localizer.getString(12)) != null)
        {
            setCaption(s);
            hasCaption = true;
        }
        int i = 1;
        String s1;
        if ((s1 = localizer.getString(35)) == null)
        {
            s1 = localizer.getString(52);
            i = 0;
        }
        if (s1 != null)
        {
            IntList ids = Card.parseIds(s1);
            Card template = Card.template;
            clearSelections();
            // The loop runs backwards, so the cursor ends on the first listed card.
            for (int index = ids.size(); --index >= 0;)
            {
                template.id = template.code = ids.get(index);
                selectedIndex = cards.indexOf(template, 0);
                Card card = (Card)cards.get(selectedIndex);
                if (i != 0)
                {
                    card.flip();
                }
                else
                {
                    card.state = 2;
                }
            }
        }
    }

    /**
     * Lowers every card to state 0, ending both raised and picked-up states.
     */
    final void clearSelections()
    {
        for (int i = cards.size(); --i >= 0;)
        {
            ((Card)cards.get(i)).state = 0;
        }

    }

    /**
     * Reads the same group format as loadLayout, except each id ends at its first '.'. Each card
     * is taken from the row, then from stock, or else created as kind 48, and all are appended to
     * stock in listed order; null input is ignored.
     */
    final void loadDeck(String s)
    {
        if (s == null)
        {
            return;
        }
        ObjectList list = new ObjectList(13);
        Tokenizer tokenizer = new Tokenizer(s.substring(3), '#');
        Card template = Card.template;
        while (tokenizer.hasMoreTokens())
        {
            byte groupId;
            String group;
            groupId = (byte)((group = tokenizer.nextToken()).charAt(0) - 48);
            Tokenizer idTokens = new Tokenizer(group.substring(2), ',');
            while (idTokens.hasMoreTokens())
            {
                String idText;
                int indexOf = (idText = idTokens.nextToken()).indexOf('.');
                template.id = template.code = Integer.parseInt(idText.substring(0, indexOf));
                Card card;
                if ((card = (Card)cards.remove(template)) == null && (card = (Card)stock.remove(template)) == null)
                {
                    card = new Card(template.id, groupId, (byte) 48, true);
                }
                card.group = groupId;
                card.highlighted = false;
                list.add(card);
            }
        }

        stock.addAll(list);
        // Cards may have left the row, so the cursor moves to the new last card, or -1 if the row
        // is empty.
        selectedIndex = cards.size() - 1;
    }

    /**
     * Moves the card with this id from the row into source.stock, replacing the matching card
     * there at the same index and taking that card's group after update 50. If the row has no such
     * card nothing moves, but the cursor still resets to the last card.
     */
    final void transferCard(int id, BaseScreen source)
    {
        Card.template.id = id;
        Card card;
        if ((card = (Card)cards.remove(Card.template)) != null)
        {
            int indexOf = source.stock.indexOf(card);
            Card other = (Card)source.stock.remove(card);
            source.stock.insert(card, indexOf);
            card.update((byte) 50);
            card.group = other.group;
        }
        selectedIndex = cards.size() - 1;
    }

    /**
     * Places the cards in a line, shrinking the step until the row fits within screenHeight,
     * centers it and adds Card.GAP at each group change. Each card is offset vertically by its
     * state before drawing, and the summary labels, cursor border and caption are drawn after the
     * cards.
     */
    protected final void paint(Graphics graphics)
    {
        overlay.paint(graphics);
        int lastIndex = cards.size() - 1;
        int cardStep;
        int totalHeight;
        // Uses the previous paint's groupGap; 13 cards take 12 steps of CARD_WIDTH+1 plus the gaps
        // plus one card.
        if ((totalHeight = (cardStep = Card.CARD_WIDTH + 1) * lastIndex + groupGap + Card.CARD_WIDTH) >= GameController.screenHeight)
        {
            int fitStep;
            // The step becomes the space left after a 4-pixel margin divided over lastIndex,
            // capped at Card.MAX_ROWS.
            totalHeight = (cardStep = Math.min(fitStep = (GameController.screenHeight - (4 + groupGap + Card.CARD_WIDTH)) / lastIndex, Card.MAX_ROWS)) * lastIndex + groupGap + Card.CARD_WIDTH;
        }
        int x = GameController.screenHeight - totalHeight >> 1;
        int halfSlot = Card.RAISE_HEIGHT >> 1;
        int baseY = baseline;
        byte lastGroup = 0;
        groupGap = 0;
        for (int index = 0; index <= lastIndex; index++)
        {
            Card card = (Card)cards.get(index);
            // lastGroup starts at 0, and a gap is only added from the second card on.
            if (lastGroup != card.group)
            {
                lastGroup = card.group;
                if (index > 0)
                {
                    x += Card.GAP;
                    groupGap += Card.GAP;
                }
            }
            // A picked-up card sits half a raise below baseline and a raised card half a raise
            // above it.
            switch (card.state)
            {
                case 1: // '\001'
                    card.setPosition(x, baseY + halfSlot);
                    break;

                case 2: // '\002'
                    card.setPosition(x, baseY - halfSlot);
                    break;

                default:
                    card.setPosition(x, baseY);
                    break;
            }
            card.render(graphics);
            x += cardStep;
        }

        if (summaryTimer > 0)
        {
            summaryTimer--;
            MessageBox firstLabel = summaryLabels[0];
            // Labels sit 3 pixels above the row, at x 20, at one third and at two thirds of
            // screenHeight.
            int labelY = baseline - firstLabel.getHeight() - 3;
            firstLabel.setPosition(20, labelY);
            firstLabel.render(graphics);
            MessageBox secondLabel;
            (secondLabel = summaryLabels[1]).setPosition(GameController.screenHeight / 3, labelY);
            secondLabel.render(graphics);
            MessageBox thirdLabel;
            (thirdLabel = summaryLabels[2]).setPosition((GameController.screenHeight / 3) << 1, labelY);
            thirdLabel.render(graphics);
        }
        // The border is drawn only when the row has cards.
        if (lastIndex >= 0)
        {
            Card card;
            (card = (Card)cards.get(selectedIndex)).renderBorder(graphics);
        }
        if (captionShown)
        {
            if (hasCaption)
            {
                drawCaption(graphics, barY - 6 >> 1, Card.CARD_HEIGHT);
                return;
            }
            drawCaption(graphics, baseline - 12, 48);
        }
    }

    /**
     * A key accepted by keys hides the caption, resets its timer and the key filter, and asks the
     * game to refresh.
     */
    final void onKey(int i)
    {
        if (keys.accepts(i))
        {
            captionShown = false;
            startTime = 0L;
            keys.reset();
            game.refresh();
        }
    }

    final void onHide()
    {
        super.onHide();
        summaryTimer = 0;
    }

    /**
     * Scores three slices of the row, cards 0 to 2, 3 to 7 and 8 to 12, and labels each with a
     * rank name and its score. Scores that decrease from front to back show the second message; a
     * valid order shows the first message only for the special rank cases below.
     */
    final void showSummary()
    {
        summaryTimer = 100;
        String[] ss = new String[]
        {
            "R\u00e1c", "R\u00e1c", "R\u00e1c", "D\u00e1ch", "Th\u00fa", "X\u00e1m chi", "S\u1ea3nh",
            "Th\u00f9ng", "C\u1ee7 l\u0169", "T\u1ee9 qu\u00fd", "Th\u00f9ng ph\u00e1 s\u1ea3nh"
        };
        int frontScore = ScoreBoard.scoreHand(ScoreBoard.collectSortedValues(true, cards, 0, 3));
        int middleScore = ScoreBoard.scoreHand(ScoreBoard.collectSortedValues(true, cards, 3, 5));
        int backScore = ScoreBoard.scoreHand(ScoreBoard.collectSortedValues(true, cards, 8, 5));
        // the millions digit of a score is the hand rank
        int frontRank = frontScore / 1000000;
        int middleRank = middleScore / 1000000;
        int backRank = backScore / 1000000;
        // The labels are built on first use and reused afterwards.
        if (summaryLabels[0] == null)
        {
            for (int index = 0; index < 3; index++)
            {
                MessageBox label;
                (label = new MessageBox()).textColor = 0xffff00;
                label.setCentered(true);
                label.setPadding(3, 3, 3, 3);
                summaryLabels[index] = label;
            }

        }
        MessageBox firstLabel;
        (firstLabel = summaryLabels[0]).setText((new StringBuffer()).append(ss[frontRank]).append("\n").append(frontScore).toString());
        // All three labels share the first label's height.
        int height = firstLabel.measureHeight(GameController.lineHeight);
        firstLabel.setBounds(0, 0, firstLabel.measureWidth(GameController.screenHeight), height);
        MessageBox secondLabel;
        (secondLabel = summaryLabels[1]).setText((new StringBuffer()).append(ss[middleRank]).append("\n").append(middleScore).toString());
        secondLabel.setBounds(0, 0, secondLabel.measureWidth(GameController.screenHeight), height);
        MessageBox thirdLabel;
        (thirdLabel = summaryLabels[2]).setText((new StringBuffer()).append(ss[backRank]).append("\n").append(backScore).toString());
        thirdLabel.setBounds(0, 0, thirdLabel.measureWidth(GameController.screenHeight), height);
        // A front score of 2,004,500 becomes 4,500 before the comparison, while front scores of
        // rank 3 or more compare whole.
        if (frontScore < 3000000)
        {
            frontScore %= 1000000;
        }
        if (frontScore <= middleScore && middleScore <= backScore)
        {
            int max;
            // Rank 9 or more in any slice, or ranks 2, 7, 7 or 1, 6, 6 for front, middle and back.
            if ((max = Math.max(Math.max(frontRank, middleRank), backRank)) >= 9 || middleRank == 7 && backRank == 7 && frontRank == 2 || middleRank == 6 && backRank == 6 && frontRank == 1)
            {
                game.showMessage("M\u1eadu binh", summaryTimer);
            }
            return;
        }
        game.showMessage("Binh l\u1ee7ng", summaryTimer);
    }
}
