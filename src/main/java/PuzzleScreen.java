/*
 * Keeps a row of cards in cmdItems and lets the player select, mark, reorder and swap them by keys
 * or touch. Keys go through selectPrevious, selectNext, startSort and confirmAction, while touch
 * goes through findItemAt, dropItem and handleTouch, which share selectedIndex, autoFill and the
 * press point. What a confirm or a drop does depends on the command that findActiveMenu picks from
 * the host RoomScreen. Each card's layer byte splits the row into groups, and moves and swaps tie
 * layers to positions rather than to cards. Strings from commands reorder or fill the lists, and
 * paintExtra lays the row out on every paint.
 */
import javax.microedition.lcdui.Graphics;

// Màn hình hàng thẻ: chọn, sắp xếp, đổi chỗ, kéo thả và hiển thị combo.
final class PuzzleScreen extends SpeechBubble
{
    private int selectedIndex;  // chỉ số thẻ đang chọn
	public boolean sortMode;    // đang di chuyển thẻ để sắp xếp
    boolean swapPending;        // đang chờ chọn thẻ để đổi chỗ
    private String savedTitle;  // tiêu đề lưu lại trước khi đổi chế độ
    private boolean autoFill;   // đã chạm trúng một thẻ
    private RoomScreen  host;
    private boolean titleOverridden; // thời gian được nạp từ dữ liệu lệnh
    private int pressX;    // toạ độ x lúc chạm vào thẻ
    private int pressY;    // toạ độ y lúc chạm vào thẻ
    /**
     * paintExtra reads this value to size the row and only then recounts it in the same pass, so
     * each frame's width uses the gaps found in the previous frame.
     */
    private int groupGap;  // tổng khoảng cách thêm giữa các nhóm thẻ
    static int rowY;       // toạ độ y của hàng thẻ
	String helpText;
    private MessageBox[] comboLabels = new MessageBox[3];
    int  comboTimer;    // số khung hình còn hiện combo

	PuzzleScreen(Command2 parent, RoomScreen host)
	{
		super(parent);
		this.host=host;
	}
    // -------------------------------------------------------------------------
    final void attach(ObjectList lac, int kind)
    {
		// Kind 50 cards go to leftItems and kind 52 cards to rightItems; any other kind joins the
		// row and moves the selection to its last card.
		switch (kind)
		{
		case 50:
			leftItems.addAll(lac);
			break;
		case 52:
			rightItems.addAll(lac);
			break;
		default:
			cmdItems.addAll(lac);
			selectedIndex = cmdItems.size() - 1;
			break;
		}
    }
    // Danh sách các thẻ đang được đánh dấu
    final ObjectList getMarkedItems()
    {
        // Collects the cards in state 2 in row order; swapSelected and moveChain rely on that
        // order.
        ObjectList lac = new ObjectList(8);
        for (int lacTab=0, lacTabLen=cmdItems.size(); lacTab < lacTabLen; lacTab++)
        {
            CardSprite lf=(CardSprite) cmdItems.get(lacTab);
            if (lf.state == 2)
                lac.add(lf);
        }
        return lac;
    }
    // Di chuyển thẻ; khi đưa về đầu/cuối hàng thì các thẻ giữ nguyên lớp theo vị trí
    private void moveItem(int from, int target)
    {
        // Moving to the front from index 2 or more rotates the card there instead of swapping it.
        // Each card first takes the layer of its right neighbour, so after the shift every
        // position keeps its layer: with layers 1,1,2 and from = 2, the moved card gets layer 1
        // and the layers still read 1,1,2.
        if ((target == 0) && (from > 1))
        {
            byte rowB = ((CardSprite) cmdItems.get(0)).layer;
            for (int cur = 0; cur < from; cur++)
            {
                ((CardSprite) cmdItems.get(cur)).layer = ((CardSprite) cmdItems.get(cur+1)).layer;
            }
            cmdItems.insert(cmdItems.removeAt(from), 0);
            ((CardSprite) cmdItems.get(0)).layer = rowB;
        }
        else if ((from < target-1) && (target == cmdItems.size()-1))
        {
            // Mirror rotation towards the end, as when selectPrevious wraps in a row of three or
            // more cards; cards at adjacent indices fall through to a plain swap.
            byte rowB = ((CardSprite) cmdItems.get(target)).layer;
            int cur = target;
            while (--cur >= from)
            {
                ((CardSprite) cmdItems.get(cur+1)).layer = ((CardSprite) cmdItems.get(cur)).layer;
            }
            cmdItems.add(cmdItems.removeAt(from));
            ((CardSprite) cmdItems.get(target)).layer = rowB;
        }
        else if (from != target)
        {
            swapItems(from, target);
        }
        // The selection follows the moved card, so repeated left or right keys keep carrying it
        // along.
        selectedIndex = target;
    }

    // Đổi chỗ hai thẻ đang được đánh dấu
    final void swapSelected()
    {
        ObjectList lac;
        // Acts only when exactly two cards are marked; afterwards every mark is cleared and swap
        // or sort mode ends with the saved title restored.
        if ((lac = getMarkedItems()).size() == 2)
        {
            swapItems(cmdItems.indexOf(lac.get(0)), cmdItems.indexOf(lac.get(1)));
            clearMarks();
            resetState();
        }
    }

    // Hoán đổi hai thẻ, mỗi vị trí giữ lại lớp của nó
    private void swapItems(int i, int i1)
    {
        CardSprite lf=(CardSprite) cmdItems.get(i);
        // The layers are exchanged before the cards, so each position keeps its layer: a layer 1
        // card at index 0 swapped with a layer 2 card at index 3 ends at index 3 with layer 2.
        byte rowB = lf.layer;
        CardSprite lf1=(CardSprite) cmdItems.get(i1);
        lf.layer = lf1.layer;
        lf1.layer = rowB;
        cmdItems.swap(i, i1);
    }
    // Chọn thẻ trước (hoặc dời thẻ sang trái khi đang sắp xếp)
    final void selectPrevious()
    {
        if (cmdItems.size() > 0)
        {
            if (sortMode)
            {
                // In sort mode the selected card itself moves, wrapping from the first slot to the
                // last.
                moveItem(selectedIndex, selectedIndex <= 0 ? cmdItems.size()-1 : selectedIndex-1);
            }
            else
            {
				// Wraps 0 round to the last index; any other index steps back by one.
				selectedIndex = (selectedIndex == 0 ? cmdItems.size() :selectedIndex) -1;
            }
        }
    }
    // Chọn thẻ tiếp theo (hoặc dời thẻ sang phải khi đang sắp xếp)
    final void selectNext()
    {
        if (cmdItems.size() > 0)
        {
            if (sortMode)
            {
                moveItem(selectedIndex, selectedIndex >= cmdItems.size()-1 ? 0 : selectedIndex+1);
            }
            else
            {
                selectedIndex++;
                if (selectedIndex == cmdItems.size())
                    selectedIndex = 0;
            }
        }
    }

    // Lấy thẻ đang chọn
    final CardSprite getSelectedItem()
    {
        // No bounds check; callers rely on selectedIndex pointing into a non-empty row.
        return (CardSprite) cmdItems.get(selectedIndex);
    }
    // Thoát chế độ đổi chỗ/sắp xếp và trả lại tiêu đề cũ
    private void resetState()
    {
        swapPending = false;
        sortMode = false;
        // Restores the title that startSort or confirmAction saved when the mode began.
        this.host.centerLabel = savedTitle;
    }

    // Bỏ đánh dấu thẻ hoặc bắt đầu sắp xếp
    final void startSort()
    {
        if (this.cmdItems.size() > 0)
        {
            CardSprite cardSprite=(CardSprite) this.cmdItems.get(this.selectedIndex);
            // A marked card that is not kind 49 is unmarked, and any pending swap is ended.
            // Otherwise a pending swap is ended with every mark cleared, or a card in state 0
            // enters sort mode as state 1; a card already in state 1 is left as it is.
            if ((cardSprite.state == 2) && (cardSprite.kind != 49))
            {
                cardSprite.state = 0;
                if (this.swapPending)
                    resetState();
            }
            else
            {
                if (this.swapPending)
                {
                    clearMarks();
                    resetState();
                }
                else if (cardSprite.state == 0)
                {
                    cardSprite.state = 1;
                    this.sortMode = true;
                    this.savedTitle = this.host.centerLabel;
                    this.host.centerLabel = "Sắp xếp";
                }
            }
        }
    }

	// Tìm lệnh đang bật trong lệnh hiện tại rồi lệnh trước đó
    private Command2 findActiveMenu()
    {
        // Checks leftCommand first and then rightCommand, so the left command wins when both have
        // an accepted id; the second pass reads rightCommand again, and null comes back when
        // neither matches.
        Command2 cmd = this.host.leftCommand;
        for (int i=0;i<2;i++)
        {
            if (cmd != null)
            {
                switch (cmd.commandId)
                {
                case 21:
                case 36:
                case 37:
                case 44:
                case 80:
                    return cmd;
                }
            }
            cmd = this.host.rightCommand;
        }
        return null;
    }
    // Xác nhận thẻ đang chọn theo lệnh đang bật
    final void confirmAction()
    {
        if (cmdItems.size() > 0)
        {
            // Confirming while sorting puts the moving card back to state 0 and leaves sort mode.
            if (sortMode)
            {
                ((CardSprite)(cmdItems.get(selectedIndex))).state = 0;
                resetState();
                return;
            }

            CardSprite cardSprite =(CardSprite) cmdItems.get(selectedIndex);
            // Only kind 48 cards react, and the command picked by findActiveMenu decides what
            // happens before the card is marked.
            if (cardSprite.kind == 48)
            {
                Command2 cmdExecute;
                if ((cmdExecute=findActiveMenu()) != null)
                {
                    switch (cmdExecute.commandId)
                    {
                    case 21:
                    {
                        int marked;
                        // With two cards already marked nothing happens; with one, this card
                        // becomes the second and swap mode starts with its own title.
                        if ((marked = getMarkedItems().size()) >= 2)
                            return;
                        if (marked == 1)
                        {
                            swapPending = true;
                            savedTitle = host.centerLabel;
                            host.centerLabel = "Đổi chỗ";
                        }
                        break;
                    }
                    case 36:
                    {
                        String scroll, sender;
                        // indexOf(44) looks for the comma character. When both parameters hold
                        // single values and the first starts with BO, every card is unmarked
                        // first, so this card ends up as the only mark.
                        if ((scroll=cmdExecute.getParam(44)) != null && scroll.indexOf(44) == -1
                                && scroll.startsWith("BO") && (sender=cmdExecute.getParam(33)) != null
                                && sender.indexOf(44) == -1)
                        {
                            for (int lacTab=cmdItems.size();--lacTab>=0;)
                            {
                                ((CardSprite)(cmdItems.get(lacTab))).state = 0;
                            }
                        }
                        break;
                    }
                    case 37:
                    case 80:
                        // These commands are handed to the host, and the card is not marked.
                        host.handleCommand(cmdExecute);
                        return;
                    default:
                        break;
                    }
                }
                // Reached for ids 21, 36 and 44, and also when no command is active.
                cardSprite.state = 2;
            }
        }
    }
    // Lấy thẻ theo mã khỏi danh sách và gán lớp
    final CardSprite createItem(int id, byte layer)
    {
        // Resets the selection, removes the card whose id matches and gives it the layer; the
        // returned card is no longer in the row.
        selectedIndex = 0;
        // CardSprite.template is one shared static object that is filled with the wanted id and
        // passed as the search key to remove, indexOf and indexOfFrom.
        CardSprite template = CardSprite.template;
        CardSprite.template.typeId = id;
        template.id = id;
        CardSprite lf;
        lf = (CardSprite)cmdItems.remove(CardSprite.template);
        lf.layer=layer;
        lf.dirty = false;
        return lf;
    }

    // Xoá cờ của mọi thẻ trừ thẻ đã cho
    final void deselectOthers(CardSprite card)
    {
        // Only the dirty flag changes here; marks are left untouched.
        int n = cmdItems.size();
        while (--n>=0)
        {
            CardSprite item=(CardSprite)cmdItems.get(n);
            if (item != card)
                item.dirty = false;
        }
    }

    // Xử lý khi nhả thẻ sau khi chạm/kéo
    final void handleTouch(CardSprite card, int x, int y)
    {
        card.dirty = false;
        int lfTabLen=Math.abs(pressX - x);
        int lfTabLen2=Math.abs(pressY - y);
        // Chỉ chạm, không kéo
        if ((lfTabLen < 5) && (lfTabLen2 < 5))
        {
            // A tap that moved less than 5 px on both axes from the point stored by findItemAt
            // acts as a toggle: a marked card goes through startSort, which unmarks it, and any
            // other card goes through confirmAction.
            if (card.state == 2){
                startSort();
            }else{
                confirmAction();
            }
            return;
        }

        // A real drag needs an active command; confirmAction then marks the dragged card before
        // the marked list is read.
        Command2 cmd = findActiveMenu();
        if ((cmd == null))
            return;

        confirmAction();

        // The card's drag offsets are added to the release point before the position tests below.
        y += card.dragOffsetY;
        x += card.dragOffsetX;
        ObjectList lac = getMarkedItems();
        int h = CardSprite.imageHeight;
		int cmdId=cmd.commandId;
		switch (cmdId)
		{
		case 21:
		{
			// The pair is swapped unless the shifted point plus one card height lies at or above
			// the card's row position.
			if (y + h > card.y)
				swapSelected();
			break;
		}
		case 36:
		{
			if (card.kind == 48)
			{
				// A drop counts only after a press on a card that has not moved down (autoFill)
				// and only when the point is high enough: with a card height of 40 and rowY at
				// 200, y + 10 must be at most 200. The host decides whether to accept, and only
				// then do the marked cards fly to the drop point.
				if (autoFill && (y + (h >> 2) <= rowY))
				{
					if (host.submitMove(lac))
					{
						moveChain(lac, card, x, y);
						return;
					}
					break;
				}
				if (!autoFill)
				{
					// A drag on a kind 48 card without autoFill goes through startSort instead.
					startSort();
					return;
				}
			}
			break;
		}
		case 44:
		{
			if (autoFill && (y + (h >> 2) <= rowY))
			{
				// Unlike id 36, this command passes the moves to the host without waiting for a
				// result.
				host.confirmMoves(lac, cmd);
				moveChain(lac, card, x, y);
				return;
			}
			break;
		}
		default:
			break;
		}
    }

    // Đưa các thẻ được đánh dấu tới vị trí thả, lệch nhau 8px mỗi thẻ
    private static void moveChain(ObjectList lac, CardSprite card, int x, int y)
    {
        // Offsets grow by 8 px per step away from the dragged card's place in the marked list; x
        // uses the signed offset and y its absolute value, so the cards fan out below on both
        // sides. With three marked cards and the dragged one at index 1, the targets are (x - 8, y
        // + 8), (x, y) and (x + 8, y + 8).
        for (int lacTab = lac.indexOf(card), lacTab2 = lac.size(); --lacTab2 >= 0; )
        {
            CardSprite lf = (CardSprite) lac.get(lacTab2);
            int offset = (lacTab2 - lacTab) << 3;
			lf.setTarget(x + (offset), y + (offset < 0 ? -offset : offset));
        }
    }

    // Thả thẻ: chèn cạnh thẻ cùng lớp, đánh dấu thẻ khác lớp, hoặc đưa về đầu/cuối hàng
    final void dropItem(CardSprite card, int x, int y)
    {
        // y2 is kept from before the pointer event so that a downward move can be spotted; moving
        // down clears autoFill, which later stops handleTouch from sending a drop.
        int lfTab=card.y2;
		card.handlePointer((byte) 22, x, y);
        if ((lfTab< card.y2))
        {
            autoFill = false;
        }

        int lfTab2=cmdItems.indexOfFrom(card, 0);
        int lfTab3 = card.y2 + CardSprite.imageHeight;
        // There is nothing to place when the card is not in the row or its moved bottom edge is at
        // or above its row position.
        if ((lfTab2<0 || lfTab3 <= card.y))
            return;

        int lfTab4 = card.x2;
        // Looks for a card whose horizontal span holds the moved left edge and whose box of twice
        // the card height holds the moved bottom edge.
        for (int lacTab=cmdItems.size(); --lacTab>=0;)
        {
            CardSprite lf2 = (CardSprite) cmdItems.get(lacTab);
            if ((!(lf2.x > lfTab4 || lf2.y > lfTab3 || lf2.x + CardSprite.imageWidth <= lfTab4 || lf2.y + (CardSprite.imageHeight<<1) <= lfTab3)))
            {
                if ((lf2 != card))
                {
                    if ((lf2.layer == card.layer))
                    {
                        // Removing the card first shifts the indices, so the index of lf2 is read
                        // afterwards and the card goes right after it.
                        cmdItems.removeAt(lfTab2);
                        int index = cmdItems.indexOf(lf2);
                        selectedIndex = index+1;
                        cmdItems.insert(card, index+1);
                        return;
                    }
                    // A drop onto a card of another layer moves nothing: all marks are cleared, a
                    // pending swap ends, and that card becomes the only mark.
                    clearMarks();
                    if (swapPending)
                    {
                        resetState();
                    }

                    lf2.state = 2;
                }

                return;
            }
        }

        // When nothing is hit, a drop past the last card's x sends the selected card to the end
        // and one before the first card's x sends it to the front, both through moveItem so layers
        // stay with their positions.
        CardSprite last = (CardSprite) cmdItems.peek();
        if ((last != null && last.x < lfTab4))
        {
            moveItem(selectedIndex, cmdItems.size()-1);
            return;
        }
        CardSprite lf2 = (CardSprite) cmdItems.first();
        if ((lf2 != null && lf2.x > lfTab4))
        {
            moveItem(selectedIndex, 0);
        }
    }

    // Tìm thẻ dưới điểm chạm
    final CardSprite findItemAt(CardSprite card, int pressX, int touchY)
    {
        ObjectList lf0 = cmdItems;
        // Scans from the end so that the card drawn last, which lies on top, is hit first; the box
        // uses x2 and y2.
        for (int lacTab=cmdItems.size(); --lacTab>=0;)
        {
            CardSprite lf2 = (CardSprite) lf0.get(lacTab);
            if ((lf2.x2 > pressX || lf2.y2 > touchY || lf2.x2 + CardSprite.imageWidth <= pressX || lf2.y2 + CardSprite.imageHeight <= touchY))
                continue;

            autoFill = true;
            selectedIndex = lacTab;
			lf2.handlePointer((byte) 20, pressX, touchY);
            // The press point is stored only when the hit card differs from card, and handleTouch
            // measures the tap distance from it.
            if ((lf2 != card))
            {
                this.pressX = pressX;
                this.pressY = touchY;
            }

            return lf2;
        }

        // On a miss, autoFill and the selection keep their previous values.
        return null;
    }

    // Sắp lại thẻ theo chuỗi dữ liệu: nhóm tách bởi '-', lớp bởi '#', mã thẻ bởi ','
    final void loadLevel(String dataString)
    {
        CardSprite template = CardSprite.template;
        Tokenizer tokens = new Tokenizer(dataString, '-');
        String s;
        while ((s = tokens.nextToken()) != null)
        {
            char rowB=s.charAt(0);
            // Only groups whose first character is '0' reorder the row; substring(3) skips their
            // first three characters.
            if ((rowB=='0'))
            {
                ObjectList lac2=cmdItems;
                CardSprite current=(CardSprite)(lac2.get(selectedIndex));
                // The selected card's id is kept when that card is moving or marked, so it can be
                // selected again once the order changes.
                int lfTab=current.state!=0?current.id:-1;
                ObjectList lac3 = new ObjectList(13);
                Tokenizer layerTokens = new Tokenizer(s.substring(3), '#');
                while (layerTokens.hasMoreTokens())
                {
                    String s1=layerTokens.nextToken();
                    // Each layer part starts with a digit for the layer and one more character
                    // before the ids.
                    byte layer = (byte)(s1.charAt(0)-'0');

                    Tokenizer tk3=new Tokenizer(s1.substring(2), ',');
                    while (tk3.hasMoreTokens()) {
                        String nn=tk3.nextToken();
                        // The last six characters of each id token are dropped before it is
                        // parsed.
                        template.id =template.typeId =Integer.parseInt(nn.substring(0,nn.length()-6));
                        CardSprite card;
                        if ((card=(CardSprite)lac2.remove(template))!=null)
                        {
                            card.layer=layer;
                            lac3.add(card);
                        }
                    }
                }
                // Cards named in the string are appended in that order, cards that are not named
                // stay in front in their old order, and ids with no card are skipped.
                lac2.addAll(lac3);
                if ((lfTab!=-1))
                {
                    template.id=lfTab;
                    selectedIndex=lac2.indexOf(template);
                }
            }
        }
    }

	protected final void parseTiming(String s)
	{
		super.parseTiming(s);
		// Clearing the flag here means it stays set only when applyData raises it after its own
		// parseTiming call.
		titleOverridden = false;
	}

    // Áp dữ liệu lệnh: văn bản, thời gian và các thẻ được chọn
    final void applyData(Command2 src)
    {
        super.applyData(src);
        this.helpText = src.getParam(85);
		String s;
        // Timing from param 12 is applied only while not highlighted, and it switches paintExtra
        // to its other timer position.
        if (!(this.highlighted) && (s = src.getParam(12))!=null)
        {
            this.parseTiming(s);
            this.titleOverridden = true;
        }
        int b1=1;
        String s1;
        // Param 35 makes the listed cards blink; without it, param 52 marks them instead.
        if ((s1=src.getParam(35))==null)
        {
            s1 = src.getParam(52);
            b1=0;
        }
        if ((s1!=null))
        {
            IntList lb1 = CardSprite.parseIntList(s1);
            CardSprite template = CardSprite.template;
            clearMarks();
            // Runs from the end of the id list, so selectedIndex ends on the first listed card.
            for (int lacTab = lb1.size(); --lacTab>=0;)
            {
                template.id=template.typeId=lb1.get(lacTab);
                this.selectedIndex=this.cmdItems.indexOfFrom(template, 0);

                CardSprite lf = (CardSprite)this.cmdItems.get(this.selectedIndex);
                if ((b1!=0))
                    lf.resetBlink();
                else
                    lf.state = 2;
            }
        }
    }

    // Bỏ đánh dấu toàn bộ thẻ
    final void clearMarks()
    {
        // This also returns a card in sort state 1 to state 0.
        for (int n=cmdItems.size(); --n>=0;)
        {
            ((CardSprite)cmdItems.get(n)).state = 0;
        }
    }

	// Nạp danh sách thẻ vào danh sách bên phải
	final void onText(String s)
	{
		// A null string changes nothing; here each id ends at its first '.' instead of six
		// characters before its end.
		if ((s == null))
			return;
		ObjectList xx =new ObjectList(13);
		Tokenizer tokens = new Tokenizer(s.substring(3), '#');
		CardSprite template = CardSprite.template;
		while ((tokens.hasMoreTokens())) {
			String anss = tokens.nextToken();
			byte layer = (byte)(anss.charAt(0)-'0');

			Tokenizer tk3=new Tokenizer(anss.substring(2), ',');

            while (tk3.hasMoreTokens()) {
                String nn=tk3.nextToken();
                int m=nn.indexOf('.');
				template.typeId=template.id = Integer.parseInt(nn.substring(0, m));
				CardSprite f;
                // Lấy thẻ có sẵn, nếu không có thì tạo mới
                if ((f=(CardSprite)cmdItems.remove(template))==null
                        && (f=(CardSprite)rightItems.remove(template))==null)
                {
                    // Reached only when neither the row nor rightItems had the id, and the new
                    // card is kind 48.
                    f=new CardSprite(template.id,layer,(byte) 48,true);
				}
				f.layer=layer;
				f.dirty=false;
				xx.add(f);
            }
		}

		// All parsed cards go to the end of rightItems in string order.
		rightItems.addAll(xx);
        // The row may have lost cards, so the selection moves to its new last index, which is -1
        // for an empty row.
        selectedIndex=cmdItems.size()-1;
	}

    // Chuyển thẻ có mã đã cho về vị trí của nó trong danh sách bên phải của màn khác
    final void onEvent(int format,SpeechBubble fgm)
    {
		// Only id is set on the template here, not typeId.
		CardSprite.template.id=format;
        CardSprite lf;
		lf=(CardSprite)(cmdItems.remove(CardSprite.template));
        if ((lf!=null))
        {
            // The card takes the slot held by its match in the other screen's rightItems, copies
            // that entry's layer and becomes kind 50.
            int  lfTab=fgm.rightItems.indexOf(lf);
            CardSprite removed=(CardSprite)fgm.rightItems.remove(lf);
            fgm.rightItems.insert(lf,lfTab);
			lf.setKind((byte) 50);
            lf.layer = removed.layer;
        }
		// The row may have shrunk, so the selection goes to its last index.
		selectedIndex=cmdItems.size()-1;
    }

    // Vẽ hàng thẻ, nhãn combo và đồng hồ
    protected final void paintExtra(Graphics g)
    {
        lRenderer_.paintColumns(g);
        int h = cmdItems.size()-1;
        int step;
        int w;
        // Thu hẹp bước nếu hàng thẻ rộng hơn màn hình
        if ((w=(step=CardSprite.imageWidth+1)* h+groupGap+CardSprite.imageWidth)>= RoomScreen.screenWidth)
        {
            // The row is step * h + groupGap + imageWidth, with step one pixel wider than a card.
            // When that reaches the screen width, step shrinks to leave a 4 px margin and is
            // capped by panelWidth: 12 cards of width 20, a gap of 10 and a 240 px screen give
            // 261, then step 18 and w 228 when panelWidth is at least 18, so x starts at 6.
            w=(step=Math.min((RoomScreen.screenWidth-(4+groupGap+CardSprite.imageWidth))/h, CardSprite.panelWidth))*h+groupGap+CardSprite.imageWidth;
        }
        int x=RoomScreen.screenWidth-w>>1;
        // Cards in state 1 are drawn half of anchorY below the row and marked cards the same
        // distance above it.
        int y=CardSprite.anchorY>>1;
        int lacTab=rowY;
        byte rowB=0;
        groupGap=0;
        for (int base = 0; base <= h; base++)
        {
            CardSprite lf = (CardSprite)cmdItems.get(base);
            // A layer change adds anchorX before the card and to groupGap; rowB starts at 0, so a
            // first card with another layer only updates rowB.
            if ((rowB!=lf.layer))
            {
                rowB=lf.layer;
                if ((base > 0))
                {
                    x+=CardSprite.anchorX;
                    groupGap+=CardSprite.anchorX;
                }
            }

            switch (lf.state)
            {
            case 1:
                lf.setLocation(x, lacTab+y);
                break;
            case 2:
                lf.setLocation(x, lacTab-y);
                break;
            default:
                lf.setLocation(x, lacTab);
                break;
            }

            lf.paint(g);
            x+=step;
        }
		// Hiệu ứng combo
        if ((comboTimer > 0))
        {
            // Counts one per paint: loadComboLabels sets it to 100 and updateItems clears it.
            comboTimer--;
            int labelY = rowY-3;
			MessageBox bm=comboLabels[0];
			// The three labels sit at x = 20, one third and two thirds of the screen width, each
			// with its bottom 3 px above rowY.
			bm.setLocation(20, labelY-bm.getHeight());
			bm.paint(g);
			bm=comboLabels[1];
			bm.setLocation(RoomScreen.screenWidth/3, labelY-bm.getHeight());
			bm.paint(g);
			bm=comboLabels[2];
			bm.setLocation(RoomScreen.screenWidth/3<<1, labelY-bm.getHeight());
			bm.paint(g);
        }
        // h is -1 for an empty row, so the counter is drawn only when a card exists.
        if ((h>=0))
        {
            CardSprite lf2=(CardSprite)cmdItems.get(selectedIndex);
            lf2.paintCounter(g);
        }
        if (highlighted)
        {
            // The timer position depends on whether the timing came from param 12 in applyData.
            if (titleOverridden)
            {
                paintTimer(g,(GameView.barY-6)>>1,CardSprite.imageHeight);
                return;
            }
            paintTimer(g,rowY-12,48);
        }
    }
    // Huỷ lựa chọn đang chờ khi nhận mã tương ứng
    final void onLayout(int id)
    {
        // An id listed in options cancels the pending choice: the highlight, its expiry, the
        // options and the host's marks are all cleared.
        if (this.options.contains(id))
        {
            highlighted = false;
            expireAt=0L;
		this.options.clear();
            host.clearMarks();
        }
    }
    final void updateItems()
    {
        super.updateItems();
        // Hides any combo labels still on screen.
        comboTimer = 0;
    }
	// Nạp nhãn combo dạng "số:tên" phân cách bởi '-'
	final void loadComboLabels(Command2 src)
	{
		// Entries look like count:name and show as name (xcount), so 3:Foo becomes Foo (x3). They
		// fill comboLabels in order, each sized to fit a quarter of the screen width, and the
		// labels then show for 100 paints.
		String s = src.getParam(39);
		Tokenizer tk=new Tokenizer(s,'-');
		int i=0,
		 msgW=RoomScreen.screenWidth>>2;
		MessageBox lff;
		String s1;
		while ((s1=tk.nextToken())!=null)
		{
			int index = s1.indexOf(':');
			lff=new MessageBox();
			lff.setText(s1.substring(index+1)+" (x"+s1.substring(0,index)+')');
			lff.setScrollable(true);
			lff.backgroundColor=16776960;
			lff.setPadding(2,2,2,2);
			lff.setBounds(0,0,lff.measureWidth(msgW),lff.measureHeight(msgW));
			comboLabels[i++]=lff;
		}
		comboTimer = 100;
	}
}
