/*
 * A menu item with two presentations. Shop items keep six text lines in the order name,
 * description, validity, price, id and image id, read back by index through the getters, and paint
 * as a 50 by 50 rounded tile with a centred icon. Items built from a Command2 are card top-up rows
 * that paint two colour-text lines over a gradient and recolour them on focus from colorTable. The
 * no-argument constructor gives a placeholder that ignores keys.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopItem extends MenuItem {
   /**
    * Each item's own mode: shop and placeholder items clear it, and the Command2 constructor sets
    * it.
    */
   private boolean isCardMode = false;
   private boolean placeholderFlag = false;
   /**
    * Row 0 is used when unfocused and row 1 when focused. Column 0 colours the first label
    * segment, column 1 the second, and columns 2 to 5 the four prompt segments.
    */
   private static final int[][] colorTable = new int[][]{{9830400, 2086673, 4333835, 9830400, 4333835, 9830400}, {16776960, 2086673, 16777215, 16776960, 16777215, 2086673}};
   private boolean hasPrompt;

   public ShopItem() {
      this.placeholderFlag = true;
      isCardMode = false;
   }

   public ShopItem(String name, int flags, String description, String imageId, String validity, String price, String id, Command2 command) {
      this.flags = flags;
      this.addLine(name);
      this.addLine(description);
      this.addLine(validity);
      // A missing price is stored as "0", so getPrice and the price text never show null.
      this.addLine(price == null ? "0" : price);
      this.addLine(id);
      this.addLine(imageId);
      Resources.loadImage(imageId, this);
      this.command = command;
      isCardMode = false;
   }

   public final void setFocused(boolean focused) {
      super.setFocused(focused);
      if (isCardMode) {
         ShopItem item = this;
         byte row = focused ? (byte)1 : 0;
         // Only prompt rows have the extra segments; a plain row recolours just its single label
         // segment and its single focus segment.
         if (item.hasPrompt) {
            item.labelText.setColor(colorTable[row][0], 0);
            item.labelText.setColor(colorTable[row][1], 1);
            item.focusText.setColor(colorTable[row][2], 0);
            item.focusText.setColor(colorTable[row][3], 1);
            item.focusText.setColor(colorTable[row][4], 2);
            item.focusText.setColor(colorTable[row][5], 3);
         } else {
            item.labelText.setColor(colorTable[row][0], 0);
            item.focusText.setColor(colorTable[row][2], 0);
         }
      }

   }

   public ShopItem(Command2 command) {
      isCardMode = true;
      String smsCode;
      // Without parameter 66 the row shows the name and a fixed card prompt. With it, the label
      // adds parameter 65 and the amount from parameter 70 with a dollar sign, and the focus text
      // lists the code from parameter 66 and the target from parameter 64.
      if ((smsCode = command.getParam(66)) == null) {
         this.labelText = (new ColorText()).addText(command.getParam(99), 0);
         this.focusText = (new ColorText()).addText("Bạn cần thẻ cào có 2 mã số để nạp", 0);
      } else {
         this.hasPrompt = true;
         this.labelText = (new ColorText()).addText(command.getParam(99) + " " + command.getParam(65) + ": ", 0).addText(command.getParam(70) + "$", 0);
         this.focusText = (new ColorText()).addText("Hoặc soạn tin: ", 0).addText(smsCode, 0).addText(" gửi ", 0).addText(command.getParam(64), 0);
      }

      this.command = command.copy();
      this.setFlags(2);
   }

   public final boolean isPlaceholder() {
      return this.placeholderFlag;
   }

   public final boolean isOwner(String imageId) {
      return imageId.equals(this.lines[5]);
   }

   public final String getName() {
      return this.lines[0];
   }

   public final String getDescription() {
      return this.lines[1];
   }

   public final String getValidity() {
      return this.lines[2];
   }

   public final String getPrice() {
      return this.lines[3];
   }

   public final String getTypeLabel() {
      return this.isConsumable() ? "Vật phẩm" : "Avatar";
   }

   public final String getId() {
      return this.getLines()[4];
   }

   /**
    * Placeholders never consume keys, so the caller goes on handling them.
    */
   public final boolean handleKey(int key) {
      if (this.placeholderFlag) {
         return false;
      } else {
         return super.handleKey(key);
      }
   }

   public final void paint(Graphics graphics) {
      if (isCardMode) {
         this.drawGradientBar(graphics);
         // The label sits one text line above the vertical centre and the prompt starts at the
         // centre; the prompt is highlighted only while focused.
         super.labelText.drawText(graphics, x + 4 + 2, y + (height >> 1) - AnimatedIcon.lineHeight(), width - 4 - XteaCipher.extractRed(super.getInsets()), false, -1);
         super.focusText.drawText(graphics, x + 4, y + (height >> 1), width - 4, super.focused, -1);
      } else {
         graphics.setColor(super.focused ? 16776960 : 16777065);
         graphics.fillRoundRect(x, y, width, height, 8, 8);
         graphics.setColor(super.focused ? 16711680 : 11711081);
         // The border is drawn one pixel outside the fill and is one pixel wider and taller.
         graphics.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 8, 8);
         if (super.icon != null) {
            graphics.drawImage(super.icon, x + (width >> 1), y + (height >> 1), 3);
         }
      }

   }

   protected final int layoutItem(int availableWidth) {
      if (needsLayout(availableWidth)) {
         if (!isCardMode) {
            // non-card items use a fixed 50x50 cell
            int itemWidth = 50;
            int itemHeight = 50;
            // Width goes in the high 16 bits and height in the low 16 bits, so 50 by 50 packs to
            // 3276850.
            super.packedSize = itemWidth << 16 | itemHeight;
            super.markLaidOut(availableWidth);
         } else {
            super.layoutItem(availableWidth);
         }
      }

      return super.packedSize;
   }

   /**
    * Flags 46 and 79 mark consumables. Every other flag value counts as an avatar in getTypeLabel
    * and in the sell and use logic of MenuScreen2.
    */
   public final boolean isConsumable() {
      boolean consumable;
      if (super.flags == 46) {
         consumable = true;
      } else {
         consumable = super.flags == 79;
      }

      return consumable;
   }
}
