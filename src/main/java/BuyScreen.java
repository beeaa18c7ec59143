/*
 * Shows shop screens driven by server commands: a category list, a recharge-option list, and a
 * grid of buyable items. Command 52 fills the category list through loadItems. Replies 54 and 51
 * switch to the item grid through loadBuyItems, and buyMode records which of the two is shown.
 * Choosing a category first writes the current list index into the command on top of pendingItems,
 * so onEnter2 can pop back and loadItems can restore the selection. Buying and card recharge both
 * take two steps: a first command opens a confirmation or form with a sealed or read-only copy,
 * and the second command sends the request.
 */
import javax.microedition.lcdui.Graphics;

public final class BuyScreen extends PagedListScreen {
   
    /**
     * True only while the item grid from loadBuyItems is shown. It makes paintBackground draw the
     * item labels and makes onEnter2 pop one stacked command instead of two.
     */
    private boolean buyMode = false;
    /**
     * Used only in buy mode. countdownLabel stays null unless the grid was loaded for reply 54
     * (backCmd 12), and that null check decides whether the bottom band is drawn and whether the
     * grid height gives up a line.
     */
    private ColorText nameLabel = null, firstLabel = null, countdownLabel = null;
    /**
     * The grid item the labels were last filled from, so they are rebuilt only when the selection
     * changes.
     */
    private MenuItem lastSelected;
    
    /**
     * Created by the first pass of command 16 and read again on its read-only second pass. That
     * second pass needs the first to have run.
     */
    private TextInput serialInput;
    private TextInput codeInput;
    
    public final void dispatchInput(byte type, int x, int y) {
        list.handleKey(type, x, y);
    }

    /**
     * The list gets each key first, and the screen's soft-key action runs only when the list does
     * not consume it.
     */
    public final boolean handleSoftKey(int keyCode) {
        if (this.list.handleKey(keyCode)) return true;
        return handleSoftKeyAction(keyCode);
    }
    public BuyScreen(Command2 cmd) {
        this.rightCommand = new Command2(-11);
        switch (cmd.commandId) {
            case 52:
                this.menuId = Integer.parseInt(cmd.getParam(102));
                loadItems(cmd);
                break;

            case 53:
                this.pageLabel = "Nạp tiền";
                for (Command2 item = cmd.next; item != null; item = item.next) {
                   this.list.addItem(new ShopItem(item));
                }
                this.list.setScrollOffset(screenHeight);
                this.list.measureWidth(screenWidth);
                this.list.setBounds(0, this.topBarY, screenWidth, (screenHeight - barHeight) - this.topBarY);
                this.list.setFocused(true);
                // In recharge mode the right soft key issues -10, which handleCommand answers by
                // removing this screen. menuId -1 matches neither the 3 nor the other branch used
                // by the category flow.
                this.rightCommand = new Command2(-10);
                this.menuId = -1;
                break;
        }
        
        this.rightLabel = Resources.menuLabels[28];
        this.leftLabel = "Chọn";
        this.backTarget = new Command2(-1021);
    }
    /**
     * Rebuilds the list as a fresh ListPanel, so any earlier grid or list is replaced, and leaves
     * buy mode.
     */
    private void loadItems(Command2 cmd) {
        this.leftLabel = "Xem";
        this.buyMode = false;
        this.pageLabel = this.menuId == 3 ? "Vật phẩm" : "Avatar";
        
        ListPanel lac = new ListPanel(new ObjectList(10));
        this.list = lac;
        // Param 98 holds the list index that command 52 saved before leaving. It is applied
        // through setIndex once the list is laid out.
        String sel = cmd.getParam(98);
        addItems(cmd, false);
        Command2 viewCmd = new Command2(52);
        for (Command2 item = cmd.next; item != null; item = item.next) {
            // Each following command becomes one row: text from param 99, progress values from
            // params 58 and 59 (read back as the ids in command 52), a second line from param 63
            // and an image from param 86.
            MenuItem ly = new MenuItem(Tokenizer.decompress(item.getParam(99), ""), viewCmd, 2);
            ly.addProgress(Integer.parseInt(item.getParam(58)));
            ly.addProgress(Integer.parseInt(item.getParam(59)));
            ly.setText(new ColorText(Tokenizer.decompress(item.getParam(63), ""), 0), 1);
            Resources.loadImage(item.getParam(86), ly);
            list.addItem(ly);
        }
        this.screenManager.sendPacket(null);
        this.list.measureWidth(screenWidth);
        this.list.setBounds(0, this.topBarY, screenWidth, (screenHeight - this.barHeight) - this.topBarY);
        setIndex(sel);
        this.list.setFocused(true);
        this.list.setScrollOffset(screenHeight);
    }
    
    /**
     * backCmd is the command each grid cell issues when chosen: 12 for object items, 11 for
     * avatars.
     */
    private void loadBuyItems(Command2 cmd, int backCmd) {
        this.leftLabel = "Mua";
        this.buyMode = true;
        if (backCmd == 12) {
            this.countdownLabel = new ColorText("", 0).addText("", 0);
        }
        this.nameLabel = new ColorText("", 16776960);
        // The label has five segments: segment 1 receives the price and segment 3 the validity,
        // and segments 0, 2 and 4 stay fixed.
        this.firstLabel = new ColorText("Giá: ", 16777215).addText("", 0).addText(" - Thời gian: ", 16777215).addText("", 16776960).addText(" ngày", 16777215);
        this.nameLabel.setCentered();
        this.firstLabel.setCentered();
        this.list = new GridList(10);
        this.list.setPackedPosition(4, 4);
        this.list.backgroundColor = 16777110;
        this.list.setPadding(4, 4, 4, 4);
        Command2 viewCmd = new Command2(backCmd);
        for (Command2 item = cmd.next; item != null; item = item.next) {
            ShopItem m321 = new ShopItem(item.getParam(99), item.commandId, item.getParam(63), item.getParam(86), item.getParam(14), item.getParam(65), item.getParam(58), viewCmd);
            this.list.addItem(m321);
        }
        this.screenManager.sendPacket(null);
        this.list.setScrollOffset(screenHeight);
        ((GridList) this.list).layoutPage(this.topBarY + (theme.getLineHeight() << 1) + 6, screenWidth, (((screenHeight - this.topBarY) - this.barHeight) - (theme.getLineHeight() << 1)) - 15 - (this.countdownLabel == null ? 0 : theme.getLineHeight()), false);
        GameCore.instance.removeTransients();
    }

    /**
     * In buy mode one pop returns to the category list the grid came from. Otherwise the current
     * entry is dropped and the one beneath it is loaded, and with one or no entries left the
     * service menu replaces this screen.
     */
    public final void onEnter2() {
        if (this.buyMode) {
            loadItems((Command2) pendingItems.pop());
            return;
        }
        if (pendingItems.size() <= 1) {
            GameCore.instance.setTopScreen(new ServiceMenuScreen());
            return;
        }
        pendingItems.pop();
        loadItems((Command2) pendingItems.pop());
    }

    public final void paintBackground(Graphics g) {
        super.paintBackground(g);
        this.list.paint(g);
        if (this.buyMode) {
            ShopItem avatarData = (ShopItem) this.list.getActiveItem();
            // Cell text is copied into the labels only on a selection change, and resetScroll
            // restarts each label's scroll state for the new text.
            if (avatarData != this.lastSelected) {
                this.nameLabel.setText(avatarData.getName(), 16776960, 0);
                // The price gets "$" appended. The duration slot is filled from getValidity.
                this.firstLabel.setText(avatarData.getPrice() + "$", 16776960, 1).setText(avatarData.getValidity(), 16776960, 3);
                this.nameLabel.resetScroll();
                this.firstLabel.resetScroll();
                this.lastSelected = avatarData;
                if (this.countdownLabel != null) {
                    this.countdownLabel.setText(avatarData.getName() + ": ", 16776960, 0).setText(avatarData.getDescription(), 16777215, 1);
                    this.countdownLabel.resetScroll();
                }
            }
            this.nameLabel.drawText(g, 0, this.topBarY + 2, screenWidth, true, -1);
            this.firstLabel.drawText(g, 0, (this.topBarY + 4) + theme.getLineHeight(), screenWidth, true, -1);
            if (this.countdownLabel != null) {
                g.setColor(6553600);
                // The band is one line plus 6 pixels tall, directly above the bottom bar, and the
                // text sits 3 pixels into it.
                g.fillRect(0, ((screenHeight - this.barHeight) - theme.getLineHeight()) - 6, screenWidth, theme.getLineHeight() + 6);
                this.countdownLabel.drawText(g, 0, ((screenHeight - this.barHeight) - theme.getLineHeight()) - 3, screenWidth, true, -1);
            }
        }
        paintTopBar(g);
        g.setColor(16777215);
        theme.drawString(this.pageLabel, screenWidth >> 1, (this.topBarY - theme.getLineHeight()) >> 1, 17, g);
    }
    public final void refresh() {}

    public final boolean handleCommand(Command2 cmd) {
        switch (cmd.commandId) {
            case -10:
                GameCore.instance.removeScreen(this);
                return true;
            case 11:
            case 12:
                // The unsealed command from a grid cell only asks for confirmation. The read-only
                // copy that the confirmation issues is the one sent to the server.
                if (cmd.isReadOnly()) {
                    this.screenManager.sendPacket(cmd);
                    Dialog.notice("Đang gửi yêu cầu");
                } else {
                    ShopItem avatarData = (ShopItem) cmd.font;
                    // cmd.font holds the chosen cell, and its id goes into param 58 of the copy
                    // that confirmation will send.
                    Command2 confirmedCmd = cmd.copyReadOnly();
                    confirmedCmd.setParam(58, avatarData.getId());
                    String confirmMsg = new StringBuffer().append("Bạn có chắc chắn muốn mua: ").append(avatarData.getName()).append("?").toString();
                    Dialog.confirm(confirmMsg, confirmedCmd, null, 0);
                }
                return true;

            case 16: // recharge card
                // Appending a missing param 0 to the buffer gives the text "null", which has no
                // "card" and so takes the SMS path.
                String k = new StringBuffer().append("").append(cmd.getParam(0)).toString();
                // Without "card" the option is paid by SMS: the first press asks for confirmation,
                // and the sealed copy then starts an SmsSender with number param 64 and text param
                // 66.
                if (k.indexOf("card") == -1) {
                    if (cmd.isReadOnly()) {
                       SmsSender obs = new SmsSender(GameCore.instance,
                                cmd.getParam(64),
                                cmd.getParam(66));
                      obs.start2();
                    } else {
                        Dialog.confirm(new StringBuffer()
                                .append("Bạn có chắc chắn muốn gửi tin đến số ")
                                .append(cmd.getParam(64))
                                .append("?").toString(), cmd.copy().seal(), 0);
                    }
                    return true;
                }
                // The first pass opens a form whose two inputs share one sealed command, so
                // submitting either comes back here as the read-only second pass.
                if (!cmd.isReadOnly()) {
                    
                    Command2 confirmOnlyCmd = cmd.copy().seal();
                    BuyScreen bs = this;
                    ObjectList rc = new ObjectList(2);
                    bs.serialInput = new TextInput("Số serial", null, confirmOnlyCmd, 0, 30, 0, false);
                    bs.serialInput.setNumeric(true);
                    bs.serialInput.setColor(16711680);
                    bs.serialInput.setMargins(2, 5, 0, 5);
                    rc.add(bs.serialInput);
                    bs.codeInput = new TextInput("Mã Thẻ", null, confirmOnlyCmd, 1, 30, 0, false);
                    bs.codeInput.setColor(16711680);
                    bs.codeInput.setMargins(2, 5, 5, 5);
                    rc.add(bs.codeInput);
                    ListPanel cover = new ListPanel(confirmOnlyCmd.getParam(99), rc);
                    cover.setScrollable(true);
                    // The width is 7/8 of the screen, at most 320 and at least 170. For
                    // screenWidth 240: w=210 and off=15. For 176: 154 is raised to 170, so off=3.
                    int w = Math.min((screenWidth * 7) / 8, 320);
                    if (w < 170) w = 170;
                    int off = (screenWidth - w) >> 1;
                    cover.setMargins(0, off, 0, off);
                    cover.setVisible(true);
                    Dialog.box(cover, "Gửi", null, "Hủy", null, null, null);
                    return true;
                } else if (this.serialInput.getLabel().length() == 0 || this.codeInput.getLabel().length() == 0) {
                    Dialog.message("Không được để trống");
                    return false;
                } else {
                    Command2 send = new Command2(17);
                    send.setParam(91, this.serialInput.getLabel());
                    send.setParam(81, this.codeInput.getLabel());
                    // Sends the part after the first ':' of param 0, so "card:abc" gives "abc".
                    // With no ':', indexOf is -1 and the whole string is sent.
                    send.setParam(97, k.substring(k.indexOf(58) + 1));
                    Dialog.confirm("Gửi mã thẻ nạp?", send, 0);
                    return true;
                }

            case 17: // send recharge card
                this.screenManager.sendPacket(cmd);
                Dialog.notice("Đang gửi yêu cầu");
                return true;
            case 52:
                // ids[0] and ids[1] are the progress values that loadItems stored from params 58
                // and 59. A zero second value requests the item grid (54 for menu 3, else 51), and
                // any other value requests a nested category list.
                int[] ids = cmd.font.getProgress();
                Command2 req;
                if (ids[1] == 0) {
                    req = new Command2(this.menuId == 3 ? 54 : 51);
                    req.setParam(95, "0");
                    req.setParam(75, "1000");
                    req.setParam(10, new StringBuffer().append("").append(ids[0]).toString());
                } else {
                    req = new Command2(52);
                    req.setParam(102, new StringBuffer().append(this.menuId).append("").toString());
                    req.setParam(80, new StringBuffer().append("").append(ids[0]).toString());
                    req.setParam(95, "0");
                    req.setParam(75, "1000");
                }
                // Stores the active index as param 98 of the stacked command, which loadItems
                // reads back as its saved selection when onEnter2 reloads that command.
                Command2 store = (Command2) this.pendingItems.peek();
                if (store != null) {
                    store.setParam(98, new StringBuffer().append("").append(this.list.getActiveIndex()).toString());
                }
                this.screenManager.sendPacket(req);
                Dialog.notice("Đang gửi yêu cầu");
                return true;

            default:
                return super.handleCommand(cmd) ? true : false;
        }
    }
    
    public final boolean handleServerReply(Command2 result) {
        switch (result.commandId) {
            // A category reply clears the pending-request notice and replaces the list.
            case 52:
                GameCore.instance.removeTransients();
                loadItems(result);
                return true;
            case 17: // send recharge card
                GameCore.instance.removeTransients();
                Dialog.message(result.getParam(68));
                return true;
            case 54: // object
                // Object items use backCmd 12, which adds the countdown band. Avatars use 11,
                // which does not.
                loadBuyItems(result, 12);
                return true;
            case 51: // avatar
                loadBuyItems(result, 11);
                return true;

        }

        return false;
    }
    public final void sendRequest(int opt, int mode, int preview, String selectedMenu) {
    }
}
