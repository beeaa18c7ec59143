/*
 * A table area that builds, reorders and hands over card sprites. onText rebuilds its right-hand
 * cards from a '#'-separated text, and onEvent takes a card out of another table's list by id and
 * marks it with kind 50. paintExtra draws the state mark, the card rows or columns, and a timer
 * while highlighted. When gap is 6, new cards start just off the left edge; otherwise they start
 * at the table's x, vertically centred on its y.
 */
import javax.microedition.lcdui.Graphics;

final class GameTable extends SpeechBubble {
   public GameTable(Command2 command) {
      super(command);
      String stateText;
      // A missing parameter leaves state unchanged.
      if ((stateText = command.getParam(112)) != null) {
         this.state = Byte.parseByte(stateText);
      }

   }

   final CardSprite createItem(int key, byte layer) {
      return new CardSprite(key, this.gap == 6 ? -CardSprite.imageWidth : this.x, this.y - (CardSprite.imageHeight >> 1));
   }

   /**
    * Slot 50 fills the left list, slots 51 and 52 the right list, and any other slot the command
    * list.
    */
   final void attach(ObjectList items, int slot) {
      switch(slot) {
      case 50:
         this.leftItems.addAll(items);
         return;
      case 51:
      case 52:
         this.rightItems.addAll(items);
         return;
      default:
         this.cmdItems.addAll(items);
      }
   }

   final void onText(String text) {
      if (text != null) {
         ObjectList sprites = new ObjectList(13);
         // The first three characters are skipped. Each group's leading digit is its layer, and
         // substring(2) drops that digit and its separator.
         Tokenizer groups = new Tokenizer(text.substring(3), '#');
         CardSprite probe = CardSprite.template;

         // groups look like "<layer>:<id>.<x>,<id>.<x>,..."
         while (groups.hasMoreTokens()) {
            String group = groups.nextToken();
            byte layer = (byte)(group.charAt(0) - 48);
            Tokenizer cards = new Tokenizer(group.substring(2), ',');

            while (cards.hasMoreTokens()) {
               String card = cards.nextToken();
               int dot = card.indexOf('.');
               // Setting both fields makes remove match a sprite by either one. Every token needs
               // a '.', because indexOf returns -1 otherwise and substring throws.
               probe.id = probe.typeId = Integer.parseInt(card.substring(0, dot));
               CardSprite sprite;
               // An existing sprite keeps its position and only takes the new layer. Sprites not
               // named in the text stay in rightItems, ahead of the appended ones.
               if ((sprite = (CardSprite)this.rightItems.remove(probe)) == null) {
                  (sprite = new CardSprite(probe.id, layer, (byte)48, true)).setPosition(this.gap == 6 ? -CardSprite.imageWidth : this.x, this.y - (CardSprite.imageHeight >> 1));
               } else {
                  sprite.layer = layer;
               }

               sprites.add(sprite);
            }
         }

         this.rightItems.addAll(sprites);
      }
   }

   final void onEvent(int cardId, SpeechBubble source) {
      CardSprite.template.id = cardId;
      CardSprite sprite;
      (sprite = (CardSprite)source.rightItems.get(source.rightItems.indexOf(CardSprite.template))).setPosition(this.x, this.y);
      sprite.setKind((byte)50);
   }

   protected final void paintExtra(Graphics graphics) {
      if (this.state >= 0) {
         if (this.state == 2) {
            Resources.largeFont.drawString("Ok", this.x, this.y, 3, graphics);
         } else {
            graphics.drawImage(Resources.xamImage, this.x, this.y, 3);
         }
      }

      if (this.gap == 17) {
         this.lRenderer_.paintColumns(graphics);
      } else {
         this.lRenderer_.paintRows(graphics);
      }

      if (this.highlighted) {
         // Since + binds before >>, gap 17 puts the timer at y + (8 + iconH_) / 2, and any other
         // gap puts it at y - 6 - iconH_ / 2. With iconH_ 20 that is y + 14 or y - 16.
         this.paintTimer(graphics, this.y + (this.gap == 17 ? 8 + this.iconH_ >> 1 : -6 - (this.iconH_ >> 1)), 48);
      }

   }

   final void onLayout(int key) {
      if (this.options.contains(key)) {
         this.highlighted = false;
         this.expireAt = 0L;
         this.options.clear();
      }

   }
}
