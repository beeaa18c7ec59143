/*
 * Loads bitmap fonts from resource streams, caches them by resource id, and draws strings from
 * per-glyph alpha images tinted to the current graphics colour. `getFont` checks the static cache
 * first, and `load` reads a type byte that chooses this class or `BitmapFont`, then calls
 * `readData`. `readData` fills the character set, the advance table, the glyph images and a
 * per-glyph colour cache. The drawing methods look each character up in that set, tint its image
 * on first use of a colour, and reuse the tinted image afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Font {
  String chars;
  byte[] advances;
  byte height;
  private Image[] glyphImages;
  private IntHashMap[] glyphCaches;
  private int spaceWidth;
  private static IntHashMap cache = new IntHashMap(4);

  public static Font getFont(int resourceId) {
    Object cached;
    if((cached = cache.get(resourceId)) != null) {
      return (Font)cached;
    } else {
      Font font;
      // Falls back to the default font when the requested one cannot be loaded
      return (font = load(Resources.open(resourceId), resourceId)) != null
          ? font
          : (Font)cache.get("config/font/normal.hana".hashCode());
    }
  }

  public static Font load(ByteStream stream, int resourceId) {
    if(stream != null) {
      Font font;
      // A leading 0 selects a plain font; any other value builds a `BitmapFont`. Only fonts whose
      // `readData` succeeds are cached and returned.
      if((font = stream.readByte() == 0 ? new Font() : new BitmapFont())
          .readData(stream)) {
        cache.put(resourceId, font);
        return font;
      }
    }

    return null;
  }

  public int getHeight() {
    return this.height;
  }

  public int getCharWidth(char ch) {
    // `chars` drops the first charset character, so chars index i maps to advances[i + 1]. A
    // character not in the set gives indexOf -1, which lands on entry 0.
    return this.advances[this.chars.indexOf(ch) + 1];
  }

  public int getStringWidth(String text) {
    int width = 0;

    for(int index = text.length(); --index >= 0; width += this.advances[this.chars.indexOf(text.charAt(index)) + 1]) {
    }

    return width;
  }

  public void drawString(String text, int x, int y, int anchor, Graphics graphics) {
    y += ByteStream.alignY(anchor, 0, this.height);
    if((anchor & 12) == 4) {
      this.drawStringLeft(text, x, y, graphics);
    } else if((anchor & 12) == 8) {
      this.drawStringRight(text, x, y, graphics);
    } else {
      // Centred text is drawn right-aligned from half its width past x: a 40-pixel string at x =
      // 100 ends at 120 and so starts at 80.
      this.drawStringRight(text, x + (this.getStringWidth(text) >> 1), y, graphics);
    }

  }

  void drawStringLeft(String text, int x, int y, Graphics graphics) {
    int clipLeft = graphics.getClipX();
    int clipRight = graphics.getClipWidth() + clipLeft;
    int color = graphics.getColor();
    int length = text.length();

    for(int index = 0; index < length; ++index) {
      char ch;
      if((ch = text.charAt(index)) == ' ') {
        x += this.spaceWidth;
      } else {
        int glyph = this.chars.indexOf(ch) + 1;
        byte advance = this.advances[glyph];
        // Glyphs wholly left of the clip are skipped but still advance x; the first glyph starting
        // at or past the clip's right edge ends the loop.
        if(x + advance > clipLeft) {
          if(x >= clipRight) {
            return;
          }

          Image image;
          if((image = (Image)this.glyphCaches[glyph].get(color)) == null) {
            image = tint(color, this.glyphImages[glyph]);
            this.glyphCaches[glyph].put(color, image);
          }

          // Anchor 20 is TOP|LEFT, so x is the glyph's left edge.
          graphics.drawImage(image, x, y, 20);
        }

        x += advance;
      }
    }

  }

  void drawStringRight(String text, int x, int y, Graphics graphics) {
    int color = graphics.getColor();
    int index = text.length();

    while(--index >= 0) {
      char ch;
      if((ch = text.charAt(index)) == ' ') {
        x -= this.spaceWidth;
        continue;
      }

      int glyph = this.chars.indexOf(ch) + 1;
      byte advance = this.advances[glyph];
      Image image;
      if((image = (Image)this.glyphCaches[glyph].get(color)) == null) {
        image = tint(color, this.glyphImages[glyph]);
        this.glyphCaches[glyph].put(color, image);
      }

      // Here x is the right edge, so it moves left before each glyph is drawn.
      x -= advance;
      graphics.drawImage(image, x, y, 20);
    }

  }

  private static Image tint(int color, Image source) {
    int attempts = 0;
    while(true) {
      try {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        int index = pixels.length;

        while(--index >= 0) {
          // The mask keeps each pixel's alpha byte and ORs in the colour's RGB. This assumes the
          // colour carries no alpha bits, as `getColor` returns.
          pixels[index] = pixels[index] & -16777216 | color;
        }

        return Image.createRGBImage(pixels, width, height, true);
      } catch (OutOfMemoryError e) {
        // An out-of-memory failure triggers one garbage collection and one retry; a second failure
        // propagates.
        if(++attempts > 1) {
          throw e;
        }

        System.gc();
      }
    }
  }

  boolean readData(ByteStream stream) {
    try {
      stream.readByte();
      String charset = stream.readString((byte)0);
      this.chars = charset.substring(1);
      int count = charset.length();
      this.advances = new byte[count];
      stream.readBytes(this.advances);
      int spaceIndex = charset.indexOf(32);
      this.spaceWidth = this.advances[spaceIndex];
      this.height = stream.readByte();
      byte[] alphaTable = new byte[stream.readByte()];
      stream.readBytes(alphaTable);
      byte[] pixels = ByteDecoder.decode(stream.data, stream.getPosition(),
          stream.remaining());
      byte glyphHeight = this.height;
      byte[] widths = this.advances;
      Image[] images = new Image[widths.length];
      int pixelOffset = 0;

      for(int glyph = 0; glyph < widths.length; ++glyph) {
        // Glyph pixels are stored back to back, each glyph advance-wide by font-high, one
        // alpha-table index per pixel.
        int size = widths[glyph] * glyphHeight;
        if(glyph != spaceIndex) {
          int position = 0;
          int[] argb = new int[size];

          for(int pixel = 0; pixel < size; ++pixel) {
            argb[position++] = alphaTable[pixels[pixelOffset + pixel]] << 24;
          }

          images[glyph] = Image.createRGBImage(argb, widths[glyph], glyphHeight, true);
        }

        // The space glyph gets no image, but its pixel run is still skipped so later glyphs stay
        // aligned.
        pixelOffset += size;
      }

      this.glyphImages = images;
      this.glyphCaches = new IntHashMap[count];

      while(true) {
        if(--count < 0) {
          return true;
        }

        if(count != spaceIndex) {
          this.glyphCaches[count] = new IntHashMap(8);
          // Colour 0 is seeded with the untinted image, whose RGB bits are all zero.
          this.glyphCaches[count].put(0, this.glyphImages[count]);
        }
      }
    } catch (Exception e) {
      // Any parse or decode failure reports false, so `load` returns null.
      return false;
    }
  }

  Font() {
  }
}
