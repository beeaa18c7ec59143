/*
 * A paged shop screen that lists server-supplied items or top-up options and switches to a buy
 * view when an item is picked. Requests leave through connection.send; replies come back to
 * handleNetMessage, which rebuilds the list with loadItems or setupBuyView. loadItems records each
 * page message with pushHistory, and refresh pops entries from items to go back a level. User
 * actions in onMessage mostly run in two passes: a fresh action opens a confirmation holding a
 * consumed copy, and only when that copy returns is the request sent or the SMS started.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.MenuItem;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class ItemShopScreen extends PagedListScreen {

	/**
	 * True while the list holds TopUpItem entries built by setupBuyView; drawScreen then casts the
	 * selection and draws the header texts, and refresh reloads the newest history entry instead
	 * of dropping it.
	 */
	private boolean	buyMode	= false;

	/**
	 * Header texts of the buy view; extraText is created only by setupBuyView for event 12 and is
	 * not set back to null afterwards.
	 */
	private ColoredText nameText, priceText, extraText;

	/**
	 * Item whose labels the header texts show now; drawScreen compares against it so texts are
	 * rebuilt and their scroll reset only when the selection changes.
	 */
	private MenuItem selectedItem2;

	/**
	 * Fields of the card form built in onMessage, read back on the confirmed pass to fill the card
	 * request.
	 */
	private VietnameseTextBox serialField, codeField;

    /**
     * margin is applied on all sides, so e.g. a 240-wide screen with margin 10 gives width 220.
     * Event 52 builds the item list, event 53 lists top-up entries; any other type leaves the list
     * as it is.
     */
    private ItemShopScreen(Command2 list, int margin) {
        this.top = margin;
        left = margin;
        width = screenWidth - top * 2;
        height = screenHeight - margin * 2;
        rightAction = new Command2(-11);
        switch (list.eventType) {
            case 52:
                screenId = Integer.parseInt(list.getAttribute(102));
                loadItems(list);
                break;
            case 53 :
                label = "Nạp tiền";
                Command2 support = list;
                for (Command2 c = support.next; c != null; c = c.next) {
                    itemList.addItem(new TopUpItem(c));
                }
                itemList.setMaxHeight(screenHeight);
                itemList.setItemWidth(width);
                itemList.setBounds(left, top + titleHeight, width, height - titleHeight - softKeyHeight);
                itemList.setSelected(true);
                screenId = -1;
                break;
        }
        rightLabel = ImageManager.menuTitles[31];
        leftLabel = "Chọn";
        leftAction = new Command2(-1021);
    }

    /**
     * Builds the screen from a server message and pushes it onto the core's screen stack.
     */
    public final static void open(Command2 items, int margin) {
        GameCore.instance.pushScreen(new ItemShopScreen(items, margin));
    }

    /**
     * Shows a loading notice and sends an event 52 request with the same attributes 95 and 75 that
     * onMessage uses for page requests.
     */
    public static void requestShop() {
        Dialogs.showNotice("Đang tải dữ liệu ");
        Command2 request = new Command2(52);
        request.setAttribute(102, "2");
        request.setAttribute(80, "0");
        request.setAttribute(95, "0");
        request.setAttribute(75, "1000");
        connection.send(request);
    }

	public final void onPointer(byte action, int x, int y) {
		itemList.handlePointer(action, x, y);
	}

	/**
	 * Keys go to the list first; only keys it leaves unhandled reach the soft-key handling.
	 */
	public final boolean onKeyCode(int keyCode) {
		if (itemList.handleKey(keyCode)) {
			return true;
		}
		return handleSoftKey(keyCode);
	}

    /**
     * Rebuilds the screen as a plain item list: each linked child of the message becomes a
     * MenuItem with two integer values and a second text line, and its image is requested into the
     * item.
     */
    private void loadItems(Command2 loadItems) {
        leftLabel = "Xem";
        buyMode = false;
        label = screenId == 3 ? "Vật phẩm" : "Avatar";
        itemList = new PagedList(new ObjectList(10));
        // Read before pushHistory; attribute 98 is the selection index onMessage writes into the
        // last history entry before leaving a page.
        String pagePosition = loadItems.getAttribute(98);
        pushHistory(loadItems, false);

        // One event 52 command is shared by every row, so any selection reaches onMessage case 52,
        // which tells rows apart through the source's selection.
        Command2 view = new Command2(52);
        for (Command2 c = loadItems.next; c != null; c = c.next) {

            MenuItem menuItem = new MenuItem(StringUtil.clean(c.getAttribute(99), ""), view, 2);
            // parseInt throws NumberFormatException when attribute 58 or 59 is not a decimal
            // integer.
            menuItem.addValue(Integer.parseInt(c.getAttribute(58)));
            menuItem.addValue(Integer.parseInt(c.getAttribute(59)));
            menuItem.setLine(new ColoredText(StringUtil.clean(c.getAttribute(63), ""), 0), 1);
            ImageManager.requestImage(c.getAttribute(86), menuItem);
            itemList.addItem(menuItem);
        }
        connection.send((Command2) null);
        itemList.setItemWidth(width);
        itemList.setBounds(left, top + titleHeight, width, height - titleHeight - softKeyHeight);
        restorePosition(pagePosition);
        itemList.setSelected(true);
        itemList.setMaxHeight(screenHeight);
    }

    /**
     * Rebuilds the screen as a grid of TopUpItem entries whose action has the given type (11 or
     * 12). With font height 12 the grid starts 29 pixels below the title (two lines plus 5); an
     * extraText band takes a further 18 from the bottom, otherwise 1.
     */
    private void setupBuyView(Command2 message, int eventType) {
        leftLabel = "Mua";
        buyMode = true;

        if (eventType == 12) {
            extraText = new ColoredText("", 0).append("", 0);
        }
        nameText = new ColoredText("", 16776960);
        // Five segments; drawScreen fills segment 1 with the price and segment 3 with the
        // duration, keeping the fixed wording in 0, 2 and 4.
        priceText = new ColoredText("Giá: ", 16777215).append("",
                0).append(" - Thời gian: ", 16777215).append("",
                                                16776960).append(" ngày", 16777215);
        nameText.center();
        priceText.center();
        itemList = new MessageList(10);
		itemList.setSpacing(4,4);
		itemList.highlightColor = 16777110;
		itemList.setPadding(4,4,4,4);
		Command2 buyCmd = new Command2(eventType);
		for (Command2 bi = message.next; bi != null; bi = bi.next) {
			TopUpItem item = new TopUpItem(bi.getAttribute(99), bi.eventType,
					bi.getAttribute(63), bi.getAttribute(86),
					bi.getAttribute(14), bi.getAttribute(65), bi
							.getAttribute(58), buyCmd);
			itemList.addItem(item);
		}
		connection.send((Command2) null);
        itemList.setMaxHeight(screenHeight);
        ((MessageList) itemList).layoutGrid(
                left, top + titleHeight + (font.getHeight() << 1) + 5, width,
                height - titleHeight - softKeyHeight - (font.getHeight() << 1) - 5 - (extraText == null ? 1 : (font.getHeight() + 6)), false);
		GameCore.instance.hideNotice();
	}

	/**
	 * Draw order: background and centre image, list, buy-view header and bottom band, soft keys,
	 * then the title after the clip is reset to the whole screen.
	 */
	public final void drawScreen(Graphics g) {
        g.setClip(left, top, width, height - softKeyHeight);
		g.setColor(9505792);
        g.fillRect(left, top + titleHeight, width, height - titleHeight - softKeyHeight);

        g.drawImage(ImageManager.centerImage, screenWidth >> 1, top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        itemList.paintItems(g);

        g.setClip(left, top, width, height - softKeyHeight);
		if (buyMode) {
			TopUpItem item = (TopUpItem) itemList.getSelected();
			// refresh the header texts only when the selection changed
			if (item != selectedItem2) {
				nameText.setText(item.firstLabel(), 16776960, 0);
				priceText.setText(item.getPrice() + "$", 16776960, 1).setText(item.getDuration(),
						16776960, 3);
				nameText.resetScroll();
				priceText.resetScroll();
				selectedItem2 = item;
				if (extraText != null) {
					extraText.setText(item.firstLabel() + ": ", 16776960, 0).setText(
									item.secondLabel(), 16777215, 1);
					extraText.resetScroll();
				}
			}
            nameText.draw(g, left, top + titleHeight + 2, width, true, -1);
            priceText.draw(g, left, top + titleHeight + 4 + font.getHeight(), width, true, -1);
			if (extraText != null) {
				g.setColor(0x00640000);
				// Band is font height plus 6 tall and the text starts 3 below its top, centring
				// it; with font 12 the band is 18 high.
				g.fillRect(left, top + height - softKeyHeight - font.getHeight() - 6, width, font.getHeight() + 6);
                extraText.draw(g, left, top + height - softKeyHeight - font.getHeight() - 3, width, true, -1);
			}
		}

        drawSoftKeys(g, left, top);

        g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		// Subtraction binds before the shift, so (30 - 12) >> 1 = 9 centres a 12-pixel font in a
		// 30-pixel title bar.
		font.drawString(label, screenWidth >> 1, top + (titleHeight - font.getHeight() >> 1), Graphics.HCENTER
				| Graphics.TOP, g);

		// Border is drawn only when the screen is inset from the left edge.
		if (left > 0) {
            drawBorder(g, left, top, width, height - softKeyHeight);
		}
	}

    /**
     * Types not handled here fall through to the superclass.
     */
    public final boolean onMessage(Command2 action) {
        switch (action.eventType) {
            case 11:
            case 12:
                if (action.isConsumed()) {
                    connection.send(action);
                    Dialogs.showNotice("Đang gửi yêu cầu");
                    return true;
                }
                // The cast relies on setupBuyView giving each TopUpItem a command of type 11 or
                // 12.
                TopUpItem item = (TopUpItem) action.source;
                Command2 buyAction = action.cloneConsumed();
                // The confirmed copy carries the chosen item's id, so the second pass sends a
                // request naming that item.
                buyAction.setAttribute(58, item.getItemId());
                String msg = "Bạn có chắc chắn muốn mua: " + item.firstLabel() + "?";
                Dialogs.showConfirm(msg, buyAction, null, 0);
                return true;
            case 16:
                // Concatenating with "" turns a missing value into the text "null", so the
                // startsWith checks below cannot throw.
                String url = "" + action.getAttribute(0);
                if (url.startsWith("sms")) {
                    if (action.isConsumed()) {
                        SmsSender sour = new SmsSender(
                                GameCore.instance, action.getAttribute(64),
                                action.getAttribute(66));
                        sour.start2();
                    } else {
                        Dialogs.showSimpleConfirm("Bạn có chắc chắn muốn gửi tin đến số "+action.getAttribute(64)+"?",
                                action.copy().consume(), 0);
                    }
                } 
				else if (url.startsWith("card")) 
				{
                    // First pass builds a two-field form and keeps the fields; the second pass
                    // arrives with the consumed copy and reads them.
                    if (!action.isConsumed()) {
						Command2 cardCmd = action.copy().consume();
                        ObjectList fields = new ObjectList(2);
						VietnameseTextBox tb = new VietnameseTextBox("Số serial", null, cardCmd, 0, 30, 0, false);
						tb.setInputLocked(true);
                        tb.markInvalid(0x00ff0000);
                        tb.setMargins(2, 5, 0, 5);
						fields.add(tb);
						serialField = tb;
						tb = new VietnameseTextBox("Mã Thẻ", null, cardCmd, 1, 30, 0, false);
                        tb.markInvalid(0x00ff0000);
                        tb.setMargins(2, 5, 5, 5);
						fields.add(tb);
						codeField = tb;

                        PagedList cardForm = new PagedList(cardCmd.getAttribute(99), fields);
                        cardForm.setScrollable(true);
						// Width is 7/8 of the screen capped at 320 and centred: a 240 screen gives
						// 210 with margins 15, a 480 screen gives 320 with margins 80.
						int width = Math.min(screenWidth * 7 / 8, 320);
						int marginL = (screenWidth - width)>>1;
                        cardForm.setInsets(0, marginL, 0, marginL);
                        cardForm.floating = true;
                        cardForm.keepOpen = true;
                        Dialogs.createAction(cardForm, "Gửi", null, "Hủy", null, null, null);
                        return true;
					}
					if (serialField.getText().length()==0 || codeField.getText().length()==0){
						Dialogs.showMessage("Không được để trống");
						// Returns false without sending, and the form stays open for correction.
						return false;
					}
					Command2 buyCard = new Command2(17);
					buyCard.setAttribute(91, serialField.getText());
					buyCard.setAttribute(81, codeField.getText());
					// Takes the text after the first colon; with no colon indexOf gives -1 and the
					// whole link is kept.
					buyCard.setAttribute(97, url.substring(url.indexOf(':')+1));
					Dialogs.showSimpleConfirm("Gửi mã thẻ nạp?", buyCard     , 0);
					return true;
				}else if (url.startsWith("http")) {
                    try {
                        GameCore.instance.openUrl(url);
                    } catch (ConnectionNotFoundException e) {
                        Dialogs.showMessage("Không thể mở liên kết");
                    }
                }
                return true;
            case 17:
                connection.send(action);
                Dialogs.showNotice("Đang gửi yêu cầu");
                return true;
            case 52:
                int[] pos = action.source.getSelection();
                Command2 itemList;
                // pos[1] == 0: an item was picked, otherwise another page is requested
                if (pos[1] == 0) {
                    // pos[0] becomes the item id here or the page number in the else branch;
                    // screen id 3 requests event 54, whose reply opens the buy view with the extra
                    // band.
                    itemList = new Command2(screenId == 3 ? 54 : 51);
                    itemList.setAttribute(95, "0");
                    itemList.setAttribute(75, "1000");
                    itemList.setAttribute(10, "" + pos[0]);
                } else {
                    itemList = new Command2(52);
                    itemList.setAttribute(102, screenId + "");
                    itemList.setAttribute(80, "" + pos[0]);
                    itemList.setAttribute(95, "0");
                    itemList.setAttribute(75, "1000");
                }
                // The local itemList shadows the field, hence this.itemList; the selection saved
                // here is restored by loadItems when refresh reloads this page.
                Command2 last = (Command2) items.last();
                if (last != null) {
                    last.setAttribute(98, "" + this.itemList.getSelectedIndex());
                }
                connection.send(itemList);
                Dialogs.showNotice("Đang gửi yêu cầu");
                return true;
        }
        if (super.onMessage(action)) {
            return true;
        }
        return false;
	}

	public final void showPage(int page, int totalItems, int pageIndex, String pageItemId) {

	}

	/**
	 * 51 and 54 open the buy view with action type 11 or 12; 17 shows the reply text; other types
	 * return false.
	 */
	public final boolean handleNetMessage(Command2 action) {
		switch (action.eventType) {
		case 52:
            GameCore.instance.hideNotice();
			loadItems(action);
			return true;
		case 51:
            setupBuyView(action, 11);
			return true;
		case 54:
            setupBuyView(action, 12);
			return true;
		case 17:
            GameCore.instance.hideNotice();
			Dialogs.showMessage(action.getAttribute(68));
			return true;
		}
		return false;
	}

    /**
     * In the buy view the newest entry of items is popped and reloaded; in the list view it is
     * dropped and the next one reloaded, and with at most one entry left the screen closes
     * instead.
     */
    public final void refresh() {
        if (buyMode) {
            loadItems((Command2) items.pop());
        } else {
            if (items.size() <= 1) {
                GameCore.instance.closeScreen(this);
                return;
            }
            items.pop();
            loadItems((Command2) items.pop());
        }
    }

    public final void onHome() {
    }
}
