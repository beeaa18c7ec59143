/*
 * Lists the player's owned items as TopUpItem rows under a PlayerInfoPanel header, shows details
 * of the selected row in a five-part ColoredText strip at the bottom, and offers a menu to use or
 * sell it. Use and sell take two steps: the menu command becomes a consumed command inside a
 * confirmation, and the confirmed consumed command is sent to the network. Server replies arrive
 * in handleMessage, which updates the balance, removes sold rows, swaps the header image or opens
 * the shop. paintScreen rebuilds the detail text and menu only when the selection changes.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ErrorScreen extends GameSettings {
    private PlayerInfoPanel header;
    private MessageList list;
    /**
     * Given five empty segments in the constructor so setText can address indexes 0 to 4.
     */
    private ColoredText infoPanel = new ColoredText();
    /**
     * Holds the result of layoutGrid; when true, the info strip is drawn even for the default
     * item.
     */
    private boolean showMenu = false;
    /**
     * Last selection seen by paintScreen, compared each frame so text and menu are rebuilt only on
     * change.
     */
    private TopUpItem selectedItem;

    public ErrorScreen(Command2 data) {
        titleImage = ImageManager.menuTitles[31];
        backCommand = new Command2(-11);
        list = new MessageList(10);
        list.setPadding(4, 4);
        list.backgroundColor = 16777110;
        list.setMargins(4, 4, 4, 4);
        list.setMaxHeight(screenHeight);
        title = "Menu";
        Command2 useCommand = new Command2(83);

        // The first node carries the profile for the header; each following node becomes one row
        // sharing the use command 83.
        for(Command2 entry = data.next; entry != null; entry = entry.next) {
            TopUpItem item = new TopUpItem(entry.getAttribute(99), entry.eventType, entry.getAttribute(63), entry.getAttribute(86), entry.getAttribute(23), entry.getAttribute(49), entry.getAttribute(58), useCommand);
            list.add((MenuItem)item);
        }

        this.infoPanel.append("", 0).append("", 0).append("", 0).append("", 0).append("", 0);
        Command2 profile = data;
        this.header = new PlayerInfoPanel(profile.getAttribute(86), LoginScreen.savedUser, profile.getAttribute(70), profile.getAttribute(105), profile.getAttribute(61), profile.getAttribute(79));
        network.send((Command2)null);
        this.layoutLists();
    }

    /**
     * Default items and a null selection get only Thoát. Other items get Bán and Thoát, plus Dùng
     * when the item is not special and not already the header's image; actionLabel is set only
     * when Dùng is offered.
     */
    private void buildMenu(TopUpItem item) {
        PagedList options = new PagedList(2);
        menu = options;
        actionLabel = null;
        if (item != null && !item.isDefault()) {
            if (!item.isSpecialCategory() && !item.matchesCode(this.header.imageName)) {
                options.add(new MenuItem("Dùng", 83));
                actionLabel = "Dùng";
            }

            options.add(new MenuItem("Bán", 74));
            options.add(new MenuItem("Thoát", -11));
        } else {
            options.add(new MenuItem("Thoát", -11));
        }

    }

    public final void paintScreen(Graphics g) {
        super.paintScreen(g);
        this.header.paint(g);
        this.list.paint(g);
        TopUpItem current;
        if ((current = (TopUpItem)this.list.getSelected()) != this.selectedItem) {
            this.selectedItem = current;
            if (!current.isDefault()) {
                // Fills the five segments in order from the item's labels, category and expiry
                // text; the second label is included only for special-category items.
                this.infoPanel.setText(this.selectedItem.firstLabel(), 16776960, 0).setText("(" + this.selectedItem.getCategory() + ") - Giá ", 16777215, 1).setText(this.selectedItem.fourthLabel() + "$", 16776960, 2).setText((this.selectedItem.isSpecialCategory() ? " - " + this.selectedItem.secondLabel() : "") + " - Hạn sử dụng đến: ", 16777215, 3).setText(this.selectedItem.thirdLabel(), 16775850, 4);
                this.infoPanel.resetScroll();
            }

            this.buildMenu(current);
        }

        g.setColor(6553600);
        // A band one line plus 2 pixels tall is painted just above bottomMargin, and the info text
        // is drawn into that band.
        g.fillRect(0, screenHeight - bottomMargin - Bubble.lineHeight() - 2, screenWidth, Bubble.lineHeight() + 2);
        if (!this.selectedItem.isDefault() || this.showMenu) {
            this.infoPanel.draw(g, 0, screenHeight - bottomMargin - Bubble.lineHeight() - 2, screenWidth, true, -1);
        }
    }

    public final void handlePointer(byte action, int pointerX, int pointerY) {
        // The header gets the pointer first; the list sees it only when the header does not handle
        // it.
        if (!this.header.onKey(action, pointerX, pointerY)) {
            this.list.handlePointer(action, pointerX, pointerY);
        }
    }

    public final boolean handleKey(int keyCode) {
        // List navigation takes priority; unhandled keys fall back to the base screen handling.
        return this.list.handleKey(keyCode) ? true : this.handleBaseKey(keyCode);
    }

    public final boolean handleCommand(Command2 command) {
        switch(command.eventType) {
            case -1035:
                ItemShopScreen.requestShop();
                return true;
            case -11:
                GameCore.instance.popScreen(this);
                return true;
            case 74:
            case 75:
                // A consumed command is the confirmed one and is sent. An unconsumed one comes
                // from the menu and becomes a consumed 74 for normal items or 75 for special ones,
                // carrying the item's sub label in attribute 58, wrapped in a confirmation.
                if (command.isConsumed()) {
                    network.send(command);
                    Dialogs.showNotice("Đang gửi yêu cầu");
                    return true;
                } else {
                    TopUpItem item;
                    if ((item = (TopUpItem)this.list.getSelected()) == null) {
                        return false;
                    } else {
                        (command = new Command2(!item.isSpecialCategory() ? 74 : 75)).consume();
                        command.setAttribute(58, item.getSubLabel());
                        Dialogs.showSimpleConfirm("Bạn có chắc chắn muốn bán: " + item.firstLabel() + "?", command, 0);
                        return true;
                    }
                }
            case 83:
                TopUpItem selected;
                // Use applies only to non-special items that are not the current header image;
                // otherwise the command is still reported as handled.
                if (!(selected = (TopUpItem)this.list.getSelected()).isSpecialCategory() && !selected.matchesCode(this.header.imageName)) {
                    if (command.isConsumed()) {
                        network.send(command);
                        Dialogs.showNotice("Đang gửi yêu cầu");
                        return true;
                    } else {
                        (command = command.copy().consume()).setAttribute(58, selected.getSubLabel());
                        Dialogs.showSimpleConfirm("Sử dụng avatar: " + selected.firstLabel() + "?", command, 0);
                        return true;
                    }
                }

                return true;
            default:
                return false;
        }
    }

    public final boolean handleMessage(Command2 packet) {
        String text;
        switch(packet.eventType) {
            case 4:
                // Only a balance change for the logged-in user is applied: attribute 18 is added
                // as a long to the header's price string, so "1000" plus "250" becomes "1250", and
                // a non-zero attribute 123 goes to showXp.
                if (packet.getAttribute(16).equals(LoginScreen.savedUser)) {
                    PlayerInfoPanel panel = this.header;
                    text = packet.getAttribute(18);
                    PlayerInfoPanel current = panel;
                    panel.price = "" + (Long.parseLong(current.price) + Long.parseLong(text));
                    current.priceText.setText(StringUtil.formatPrice(current.price) + "$", 16776960, 1);
                    if ((text = packet.getAttribute(123)) != null && !text.equals("0")) {
                        LobbyScreen.showXp(Integer.parseInt(text));
                    }
                }

                return true;
            case 52:
                GameCore.instance.popScreen(this);
                GameCore.instance.removeTransients();
                ItemShopScreen.open(packet, screenWidth / 16);
                return true;
            case 74:
            case 75:
                GameCore.instance.removeTransients();
                Dialogs.showMessage(packet.getAttribute(68));
                // Attribute 11 equal to "0" marks success. The list is searched from the end for
                // the first non-default item whose sub label equals attribute 58, and only that
                // row is removed before the relayout.
                if (packet.getAttribute(11).equals("0")) {
                    String code = packet.getAttribute(58);
                    TopUpItem item;
                    int index = this.list.getItems().size() - 1;

                    // remove the sold item from the list
                    while(index >= 0) {
                        if ((item = (TopUpItem)this.list.getItems().get(index)).isDefault() || !item.getSubLabel().equals(code)) {
                            --index;
                            continue;
                        }

                        this.list.removeItem(index);
                        this.layoutLists();
                        break;
                    }
                }

                return true;
            case 83:
                GameCore.instance.removeTransients();
                // The old picture is cleared so it is not drawn while the new one loads. The name
                // is recorded so matchesCode now hides Dùng for this item.
                this.header.setImage((Image)null);
                ImageManager.loadImage(packet.getAttribute(86), this.header);
                this.header.imageName = packet.getAttribute(86);
                if ((text = packet.getAttribute(68)) != null && text.length() > 0) {
                    Dialogs.showMessage(text);
                }

                // Rebuilt because the item's match against the header image has changed.
                this.buildMenu((TopUpItem)this.list.getSelected());
                return true;
            default:
                return false;
        }
    }

    private void layoutLists() {
        this.header.setBounds(0, 2, screenWidth, this.header.computeHeight(screenWidth));
        // The header starts 2 pixels down; the grid begins below three text lines plus 4 pixels
        // and takes the height left after the bottom margin, four lines and 8 pixels.
        this.showMenu = this.list.layoutGrid(0, 4 + Bubble.lineHeight() * 3, screenWidth, screenHeight - bottomMargin - (Bubble.lineHeight() << 2) - 8, true);
    }
}
