/*
 * Card sprites for a table game. loadImages must run once to fill the shared images and strip
 * offsets, and loadConfig selects the parsed card map that the key constructor reads, so both must
 * come before any sprite is built. Each sprite keeps a base position (x, y) and a drawn position
 * (x2, y2). paint draws at x2, y2 and then eases the drawn position toward the base or a drag
 * target by halving the gap each frame. The static template serves as a reusable search key,
 * because equals matches on id or typeId.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CardSprite extends AnimatedIcon {
   /**
    * Holds parsed card maps keyed by the hash code of the config path, so a repeated loadConfig
    * call for the same name reuses the earlier map instead of decrypting again.
    */
   private static final IntHashMap configCache = new IntHashMap(16);
   private static Image idleImage;
   private static Image blinkImage;
   private static Image selectedImage;
   private static Image normalImage;
   private static Image cardsImage;
   private static Image chipsImage;
   private static Image tilesImage;
   static Image coinImage;
   static Image tableImage;
   static Image bgImage;
   private static int tileWidth;
   private static int tileHeight;
   private static int cardFrameWidth;
   private static int cardFrameHeight;
   private static int chipFrameWidth;
   private static int chipFrameHeight;
   private static int[] tileOffsets = new int[26];
   private static int[] chipOffsets = new int[4];
   private static int[] cardOffsets = new int[4];
   private static int originY;
   private static int originX;
   private static int labelY;
   private static int priceX;
   private static int priceY;
   private static int countY;
   private static int countX;
   public static final CardSprite template = new CardSprite();
   public static int anchorX;
   public static int anchorY;
   public static int panelWidth;
   /**
    * The key constructor reads this map. It stays null until loadConfig runs, so building a sprite
    * by key before that throws NullPointerException.
    */
   private static IntHashMap currentConfig;
   boolean usesCustomImage;
   private byte tileIndex;
   private byte chipIndex;
   public static int imageWidth;
   public static int imageHeight;
   boolean visible2 = true;
   byte state;
   public int id;
   int typeId;
   byte kind;
   boolean dirty;
   int dragOffsetX;
   int dragOffsetY;
   byte layer;
   private Image customImage;
   private int targetX;
   private int targetY;
   private boolean moving;
   /**
    * Counts the frames left in a blink. resetBlink sets it to 150, and each visible paint
    * decrements it.
    */
   private int blinkTimer;
   /**
    * Bob offset for paintCounter, shared by all sprites and cycling from 0 to 5, so several
    * counters drawn in one frame advance it several times.
    */
   private static int frame;

   /**
    * Returns false once the drawn position reaches the base. Otherwise it halves the gap with
    * integer division, so with x=100 and x2=0 the drawn x goes 50, 75, 88, 94, 97, 99, 100, and
    * the last 1-pixel gap closes because 1/2 is 0.
    */
   public final boolean update() {
      if (x == x2 && y == y2) {
         return false;
      } else {
         // move halfway toward the base position
         x2 = x - (x - x2) / 2;
         y2 = y - (y - y2) / 2;
         return true;
      }
   }

   private CardSprite() {
   }

   /**
    * Copies id, typeId, the custom image and both frame indices from the config node for key. When
    * the key is absent every field keeps its default, so id stays 0 and activate later returns
    * false.
    */
   CardSprite(int key) {
      XmlNode node;
      if ((node = (XmlNode)currentConfig.get(key)) != null) {
         id = node.id;
         typeId = node.id2;
         customImage = node.image;
         usesCustomImage = node.hasImage;
         chipIndex = node.kind;
         tileIndex = node.iconType;
         icon = blinkImage;
      }

   }

   CardSprite(int key, int x, int y) {
      this(key);
      setPosition(x, y);
   }

   CardSprite(int key, byte layer, byte kind, boolean visible) {
      this(key);
      this.layer = layer;
      visible2 = visible;
      setKind(kind);
   }

   /**
    * Kind 48 keeps the current icon, 49 switches to the selected image, and any other kind
    * switches to the normal image. GameTable passes 48 for newly dealt cards and 50 when a card
    * moves to another table.
    */
   final void setKind(byte kind) {
      this.kind = kind;
      if (kind != 48) {
         icon = kind == 49 ? selectedImage : normalImage;
      }

   }

   /**
    * Only a sprite whose config entry was found, and so has a nonzero id, can be made visible.
    */
   final boolean activate() {
      if (id != 0) {
         visible2 = true;
         return true;
      } else {
         return false;
      }
   }

   final void resetBlink() {
      blinkTimer = 150;
   }

   final void setTarget(int x, int y) {
      targetX = x;
      targetY = y;
      moving = true;
      dirty = true;
   }

   /**
    * Draws layers in order: the face, the tile column tileIndex, the card strip frame chipIndex
    * centred under the tile, then either the custom image or the chip frame anchored at the
    * bottom-right offsets. A hidden sprite draws only the idle image.
    */
   public final void paint(Graphics graphics) {
      Image frameImage = normalImage;
      if (visible2) {
         // while the blink timer runs, alternate with the normal image
         if (blinkTimer > 0) {
            --blinkTimer;
            // Within each 15-frame cycle the icon shows for 5 frames and the normal image for 10,
            // so 150 frames give ten blinks.
            if (blinkTimer % 15 < 5) {
               frameImage = icon;
            }
         } else {
            frameImage = icon;
         }

         graphics.drawImage(frameImage, x2 - 1, y2 - 1, 20);
         graphics.drawRegion(tilesImage, tileOffsets[tileIndex], 0, tileWidth, tileHeight, 0, x2 + originX, y2 + originY, 20);
         // Anchor 17 is TOP|HCENTER, which centres the card frame on the tile's middle column. The
         // card frame is picked by chipIndex, the same index the chip frame uses.
         graphics.drawRegion(cardsImage, cardOffsets[chipIndex], 0, cardFrameWidth, cardFrameHeight, 0, x2 + originX + (tileWidth >> 1), y2 + labelY, 17);
         if (usesCustomImage) {
            graphics.drawImage(customImage, x2 + countX, y2 + countY, 40);
         } else {
            graphics.drawRegion(chipsImage, chipOffsets[chipIndex], 0, chipFrameWidth, chipFrameHeight, 0, x2 + priceX, y2 + priceY, 40);
         }
      } else {
         graphics.drawImage(idleImage, x2, y2, 20);
      }

      // Without dirty the sprite eases back to its base position. Once dirty, it either glides
      // toward the setTarget point or, during a drag with moving cleared, stays where
      // handlePointer placed it.
      if (!dirty) {
         update();
      } else {
         if (moving) {
            x2 = targetX - (targetX - x2) / 2;
            y2 = targetY - (targetY - y2) / 2;
         }

      }
   }

   final void paintCounter(Graphics graphics) {
      // Anchor 36 is BOTTOM|LEFT, so the arrow's lower edge rises by up to 5 pixels as frame
      // grows.
      graphics.drawImage(Resources.arrowImage, x2, y2 - frame, 36);
      if (++frame >= 6) {
         frame = 0;
      }

   }

   /**
    * On a cache miss the new map is registered before parsing. The record found by the path's hash
    * is decrypted from the reader's current position, swapped in as the reader data, and parsed as
    * UTF-8 markup into nodes.
    */
   static void loadConfig(String name) {
      String path = "config/games/" + name + ".xml";
      int key;
      if ((currentConfig = (IntHashMap)configCache.get(key = path.hashCode())) == null) {
         configCache.put(key, currentConfig = new IntHashMap(128));
         ByteBuffer reader = RecordStorage.openReader(key);
         byte[] plain = Cipher.decrypt(reader.data, reader.getPosition(), reader.remaining());
         reader.setData(plain);
         String markup = reader.readUtf8(reader.remaining());
         ByteBuffer.parseMarkup(markup, new XmlNodeBuilder(currentConfig));
      }

   }

   /**
    * Splits on commas and parses each token, so "1,2," gives 1 and 2 and an empty string gives an
    * empty list. An empty or non-numeric token makes Integer.parseInt throw NumberFormatException.
    */
   static IntList parseIntList(String text) {
      Tokenizer tokenizer;
      IntList values = new IntList(10);

      for(tokenizer = new Tokenizer(text, ','); tokenizer.hasMoreTokens(); values.add(Integer.parseInt(tokenizer.nextToken()))) {
      }

      return values;
   }

   /**
    * Two sprites are equal when either their ids or their typeIds match, which lets the template
    * find a card by one number once both fields are set to it. The argument must be a CardSprite,
    * or the cast throws.
    */
   public final boolean equals(Object other) {
      CardSprite sprite;
      boolean same;
      if ((sprite = (CardSprite)other).id == id) {
         same = true;
      } else {
         same = sprite.typeId == typeId;
      }

      return same;
   }

   /**
    * Any action other than 20 places both the drawn position and the target at the pointer plus
    * the stored offset. For example, drawn x 50 grabbed at 60 gives offset -10, and a move to 100
    * draws at 90. Setting dirty keeps paint from pulling the sprite back to its base.
    */
   final void handlePointer(byte action, int x, int y) {
      // action 20 starts a drag and records the grab offset
      if (action == 20) {
         dragOffsetX = x2 - x;
         dragOffsetY = y2 - y;
         // Clearing moving stops paint from gliding toward an old target while the card is held.
         moving = false;
      } else {
         this.x2 = targetX = x + dragOffsetX;
         this.y2 = targetY = y + dragOffsetY;
      }

      dirty = true;
   }

   /**
    * Runs only while idleImage is null. The record starts with one skipped byte, then
    * length-prefixed images in a fixed order (idle, blink, selected, normal, chips, cards, tiles,
    * coin, table, background), then seven signed bytes of layout offsets.
    */
   static void loadImages() {
      if (idleImage == null) {
         ByteBuffer reader = RecordStorage.openReader("config/pocker.hn".hashCode());
         reader.readByte();
         int size = reader.readInt();
         idleImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         size = reader.readInt();
         blinkImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         size = reader.readInt();
         selectedImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         size = reader.readInt();
         normalImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         imageWidth = idleImage.getWidth();
         imageHeight = idleImage.getHeight();
         size = reader.readInt();
         chipsImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         // The chip and card images are strips of four equal frames, and the tiles image is a
         // strip of 26. An 80-pixel chip strip gives 20-pixel frames at offsets 0, 20, 40 and 60,
         // and any pixels left over from the division go unused.
         int frameWidth = chipsImage.getWidth() >> 2;
         chipFrameWidth = frameWidth;
         chipFrameHeight = chipsImage.getHeight();
         int offset = 0;

         for(int i = 0; i < 4; ++i) {
            chipOffsets[i] = offset;
            offset += frameWidth;
         }

         size = reader.readInt();
         cardsImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         frameWidth = cardsImage.getWidth() >> 2;
         cardFrameWidth = frameWidth;
         cardFrameHeight = cardsImage.getHeight();
         offset = 0;

         for(int i = 0; i < 4; ++i) {
            cardOffsets[i] = offset;
            offset += frameWidth;
         }

         size = reader.readInt();
         tilesImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         frameWidth = tilesImage.getWidth() / 26;
         tileWidth = frameWidth;
         tileHeight = tilesImage.getHeight();
         offset = 0;

         for(int i = 0; i < 26; ++i) {
            tileOffsets[i] = offset;
            offset += frameWidth;
         }

         size = reader.readInt();
         coinImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         size = reader.readInt();
         tableImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         size = reader.readInt();
         bgImage = Image.createImage(reader.data, reader.getPosition(), size);
         reader.skip(size);
         originY = reader.readByte();
         originX = reader.readByte();
         // The card label sits below the tile. The price and count offsets are measured back from
         // the face's right and bottom edges, which matches the bottom-right anchor used in paint.
         labelY = originY + reader.readByte() + tileHeight;
         priceX = imageWidth - reader.readByte();
         priceY = imageHeight - reader.readByte();
         countY = imageHeight - reader.readByte();
         countX = imageWidth - reader.readByte();
         anchorX = originX + tileWidth;
         anchorY = labelY + (cardFrameHeight >> 1);
         // Division binds before the shift, so the fallback width is (imageWidth / 3) * 2; for
         // example, 60 gives 40.
         panelWidth = GameCore.isSupported() ? imageWidth - 2 : imageWidth / 3 << 1;
      }

   }
}
