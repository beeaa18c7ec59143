/*
 * Inventory screen of owned shop items. The constructor turns each entry chained after the reply
 * into a ShopItem in a grid, builds the player panel, and lays both out. paintBackground notices
 * when the active item changes and rebuilds the five-part info line and the soft-key menu.
 * handleCommand and handleServerReply carry out selling and equipping as a confirm-then-send
 * exchange followed by the server's answer, and money updates from the server adjust the panel's
 * amount text in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends GameView {
   private PlayerInfoItem panel;
   private GridList itemList;
   private ColorText textBuilder = new ColorText();
   private boolean needsScroll = false;
   private ShopItem selectedItem;

   public MenuScreen2(Command2 reply) {
      rightLabel = Resources.menuLabels[28];
      rightCommand = new Command2(-11);
      itemList = new GridList(10);
      itemList.setPackedPosition(4, 4);
      itemList.backgroundColor = 16777110;
      itemList.setPadding(4, 4, 4, 4);
      itemList.setWidth(screenHeight);
      leftLabel = "Menu";
      ShopItem item;
      Command2 useCommand = new Command2(83);

      // Entries are reached through next from the reply. Each entry's command id becomes the item
      // flags that isConsumable tests, and every item shares one use command.
      for(Command2 entry = reply.next; entry != null; entry = entry.next) {
         item = new ShopItem(entry.getParam(99), entry.commandId, entry.getParam(63), entry.getParam(86), entry.getParam(23), entry.getParam(49), entry.getParam(58), useCommand);
         itemList.addItem(item);
      }

      // Five empty segments are created so that setText can later address indexes 0 to 4.
      textBuilder.addText("", 0).addText("", 0).addText("", 0).addText("", 0).addText("", 0);
      this.panel = new PlayerInfoItem(reply.getParam(86), LoginScreen.savedUsername, reply.getParam(70), reply.getParam(105), reply.getParam(61), reply.getParam(79));
      screenManager.sendPacket(null);
      layoutMenu();
   }

   /**
    * Rebuilt on every selection change. The use entry appears only for a non-consumable whose
    * image id differs from panel.avatarId.
    */
   private void showItemMenu(ShopItem item) {
      ListPanel menu = new ListPanel(2);
      backTarget = menu;
      centerLabel = null;
      // A missing or placeholder item offers only the exit entry, while a real item always offers
      // selling.
      if (item == null || item.isPlaceholder()) {
         menu.addItem(new MenuItem("Thoát", -11));
      } else {
         if (!item.isConsumable() && !item.isOwner(panel.avatarId)) {
            menu.addItem(new MenuItem("Dùng", 83));
            centerLabel = "Dùng";
         }

         menu.addItem(new MenuItem("Bán", 74));
         menu.addItem(new MenuItem("Thoát", -11));
      }

   }

   public final void paintBackground(Graphics graphics) {
      super.paintBackground(graphics);
      panel.paint(graphics);
      itemList.paint(graphics);
      ShopItem item;
      // Comparing by identity means the text and menu are rebuilt only when the active item
      // changes, not on every repaint.
      if ((item = (ShopItem)itemList.getActiveItem()) != selectedItem) {
         selectedItem = item;
         if (!selectedItem.isPlaceholder()) {
            // Segment 3 adds the description only for consumables, before the label of the end
            // date that segment 4 shows.
            textBuilder.setText(selectedItem.getName(), 16776960, 0).setText("(" + selectedItem.getTypeLabel() + ") - Giá ", 16777215, 1).setText(selectedItem.getPrice() + "$", 16776960, 2).setText((selectedItem.isConsumable() ? " - " + selectedItem.getDescription() : "") + " - Hạn sử dụng đến: ", 16777215, 3).setText(selectedItem.getValidity(), 16775850, 4);
            textBuilder.resetScroll();
         }

         this.showItemMenu(item);
      }

      graphics.setColor(6553600);
      // The info strip is one text line plus 2 pixels tall and sits directly above the bottom bar;
      // layoutMenu reserves room for it.
      graphics.fillRect(0, screenHeight - barHeight - AnimatedIcon.lineHeight() - 2, screenWidth, AnimatedIcon.lineHeight() + 2);
      // A placeholder selection leaves the strip empty unless the list reported that it needs
      // scrolling.
      if (!selectedItem.isPlaceholder() || needsScroll) {
         textBuilder.drawText(graphics, 0, screenHeight - barHeight - AnimatedIcon.lineHeight() - 2, screenWidth, true, -1);
      }

   }

   public final void dispatchInput(byte action, int x, int y) {
      itemList.handleKey(action, x, y);
   }

   public final boolean handleSoftKey(int key) {
      // The list gets the key first, and the screen's own soft-key handling runs only when the
      // list does not consume it.
      return itemList.handleKey(key) || this.handleSoftKeyAction(key);
   }

   public final boolean handleCommand(Command2 command) {
      ShopItem item;
      switch(command.commandId) {
      case -11:
         GameCore.instance.setTopScreen(new MenuScreen());
         return true;
      case 12:
         GameCore.instance.setTopScreen(new ServiceMenuScreen());
         return true;
      case 74:
      case 75:
         // Selling runs in two passes. A command reporting isReadOnly is sent as is, with a
         // waiting notice. Any other command builds a sealed command (74 for avatars, 75 for
         // consumables) carrying the item id in parameter 58, and asks for confirmation.
         if (command.isReadOnly()) {
            screenManager.sendPacket(command);
            Dialog.notice("Đang gửi yêu cầu");
            return true;
         } else if ((item = (ShopItem)itemList.getActiveItem()) == null) {
            return false;
         } else {
            Command2 sellCommand = new Command2(!item.isConsumable() ? 74 : 75);
            sellCommand.seal();
            sellCommand.setParam(58, item.getId());
            Dialog.confirm("Bạn có chắc chắn muốn bán: " + item.getName() + "?", sellCommand, 0);
            return true;
         }
      case 83:
         // Equipping applies only to a non-consumable that is not the current avatar. Otherwise
         // the command is swallowed and true is returned, so nothing else handles it. It follows
         // the same read-only-then-send pattern as selling.
         if (!(item = (ShopItem)itemList.getActiveItem()).isConsumable() && !item.isOwner(panel.avatarId)) {
            if (command.isReadOnly()) {
               screenManager.sendPacket(command);
               Dialog.notice("Đang gửi yêu cầu");
               return true;
            } else {
               Command2 useCommand = command.copy().seal();
               useCommand.setParam(58, item.getId());
               Dialog.confirm("Sử dụng avatar: " + item.getName() + "?", useCommand, 0);
               return true;
            }
         } else {
            return true;
         }
      default:
         return false;
      }
   }

   public final boolean handleServerReply(Command2 reply) {
      String message;
      ShopItem item;
      switch(reply.commandId) {
      case 4:
         // Only changes for the logged-in user count. The delta is added as a long, so amount 1000
         // with delta -200 becomes 800, which is then reformatted into segment 1.
         if (reply.getParam(16).equals(LoginScreen.savedUsername)) {
            PlayerInfoItem info = this.panel;
            String delta = reply.getParam(18);
            info.amount = "" + (Long.parseLong(info.amount) + Long.parseLong(delta));
            info.moneyText.setText(Tokenizer.formatNumber(info.amount) + "$", 16776960, 1);
         }

         return true;
      case 74:
      case 75:
         GameCore.instance.removeTransients();
         Dialog.message(reply.getParam(68));
         // A result parameter 11 equal to "0" removes the sold item. The scan runs from the end,
         // skips placeholders, removes the first item whose id matches parameter 58, and lays out
         // once.
         if (reply.getParam(11).equals("0")) {
            String soldId = reply.getParam(58);

            for(int i = itemList.getItems().size() - 1; i >= 0; --i) {
               if (!(item = (ShopItem)itemList.getItems().get(i)).isPlaceholder() && item.getId().equals(soldId)) {
                  itemList.removeItem(i);
                  this.layoutMenu();
                  break;
               }
            }
         }

         return true;
      case 83:
         GameCore.instance.removeTransients();
         // Drops the old avatar before loading the image for the new id. avatarId then holds
         // that id, which isOwner compares against.
         this.panel.setImage((Image)null);
         Resources.loadImage(reply.getParam(86), this.panel);
         this.panel.avatarId = reply.getParam(86);
         if ((message = reply.getParam(68)) != null && message.length() > 0) {
            Dialog.message(message);
         }

         // The menu is rebuilt because isOwner now compares against the new avatar id, which may
         // remove or add the use entry.
         this.showItemMenu((ShopItem)itemList.getActiveItem());
         return true;
      default:
         return false;
      }
   }

   private void layoutMenu() {
      PlayerInfoItem info;
      (info = this.panel).setBounds(0, 2, screenWidth, info.measureHeight(screenWidth));
      this.needsScroll = itemList.layoutPage(4 + AnimatedIcon.lineHeight() * 3, screenWidth, screenHeight - barHeight - (AnimatedIcon.lineHeight() << 2) - 8, true);
   }
}
