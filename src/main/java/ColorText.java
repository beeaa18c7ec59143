/*
 * Draws one line built from several colored text segments, and scrolls it through a ScrollAnimator
 * when it is wider than the space given. addText appends a segment, growing the parallel texts and
 * colors arrays, and adds its theme width to textWidth; setText swaps a segment and corrects that
 * sum. drawText either draws the segments side by side from a start x, or, in the two-part layout
 * made by the four-argument constructor, draws the first segment as a label and the second as a
 * clipped value. Scrolling advances only while forceScroll or scrolling is set; otherwise the
 * animator is reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 彩色文本渲染器
 * 支持多段不同颜色文本的拼接显示、自动滚动和对齐
 */
public final class ColorText {
   /**
    * Parallel to texts: entry i colors segment i, and only the first count entries are in use.
    */
   int[] colors;
   public String[] texts;
   private int count = 0;
   /**
    * Sum of the theme widths of all segments; the four-argument constructor then overwrites it
    * with the second segment's width alone, which is what the two-part layout scrolls.
    */
   public int textWidth = 0;
   /**
    * The value 2 selects the label/value drawing in drawText; any other value draws the segments
    * in a row.
    */
   private byte layout;
   private ScrollAnimator marquee;
   public boolean scrolling = false;
   private boolean centered;

   public ColorText() {
      this.colors = new int[1];
      this.texts = new String[1];
      this.marquee = new ScrollAnimator();
   }

   public ColorText(String text, int color) {
      this();
      this.addText(text, color);
   }

   public ColorText(String text1, int color1, String text2, int color2) {
      this.colors = new int[2];
      this.texts = new String[2];
      this.addText(text1, color1);
      this.addText(text2, color2);
      this.layout = 2;
      this.marquee = new ScrollAnimator();
      this.textWidth = Widget.theme.getStringWidth(this.texts[1]);
   }

   public final void drawText(Graphics g, int x, int y, int maxWidth, boolean forceScroll, int overrideColor) {
      if (this.layout == 2) {
         g.setColor(this.colors[0]);
         // The value column gets two thirds of the width, e.g. 180 becomes 120, and the clip below
         // then spans x 60 to 180 whatever x is.
         maxWidth = (maxWidth << 1) / 3;
         int offset = 0;
         Widget.theme.drawString(this.texts[0], x + 4, y, 20, g);
         if (this.textWidth > maxWidth) {
            if (!forceScroll && !this.scrolling) {
               this.marquee.reset();
            } else {
               offset = this.marquee.advanceOffset(maxWidth, this.textWidth);
            }
         }

         g.setColor(this.colors[1]);
         MenuItem.saveClip(g);
         g.setClip(maxWidth / 2, y, maxWidth, Widget.theme.getLineHeight() + 10);
         Widget.theme.drawString(this.texts[1], offset + maxWidth / 2, y, 20, g);
         MenuItem.restoreClip(g);
      } else {
         int startX = x;
         // -1 keeps the stored color; any other value overwrites colors[0], so it also applies to
         // later draws.
         if (overrideColor != -1) {
            this.colors[0] = overrideColor;
         }

         if (this.textWidth > maxWidth) {
            if (!forceScroll && !this.scrolling) {
               this.marquee.reset();
            } else {
               startX = x + this.marquee.advanceOffset(maxWidth, this.textWidth);
            }
         } else if (this.centered) {
            // Centering applies only when the text fits, e.g. maxWidth 100 and textWidth 60 start
            // at x + 20.
            startX = x + (maxWidth - this.textWidth >> 1);
         }

         int drawX = startX;
         int partWidth = 0;
         for(int part = 0; part < this.count; ++part) {
            g.setColor(this.colors[part]);
            drawX += partWidth;
            partWidth = Widget.theme.getStringWidth(this.texts[part]);
            // Segments that end left of 0 are skipped; the loop stops after drawing the first
            // segment that starts past the right edge.
            if (drawX + partWidth >= 0) {
               Widget.theme.drawString(this.texts[part], drawX, y, 20, g);
               if (drawX > x + maxWidth) {
                  break;
               }
            }
         }
      }

   }

   public final void setCentered() {
      this.centered = true;
   }

   public final void resetScroll() {
      this.marquee.reset();
   }

   public final ColorText setText(String text, int color, int index) {
      // An index past the last segment leaves the object unchanged.
      if (index > this.count - 1) {
         return this;
      } else {
         this.textWidth -= Widget.theme.getStringWidth(this.texts[index]);
         this.textWidth += Widget.theme.getStringWidth(text);
         this.texts[index] = text;
         this.colors[index] = color;
         return this;
      }
   }

   public final void setColor(int color, int index) {
      this.colors[index] = color;
   }

   public final ColorText addText(String text, int color) {
      if (text == null) {
         text = "";
      }

      // When full, capacity doubles, e.g. 1 to 2 to 4; a null text is stored as an empty string.
      if (this.count == this.texts.length) {
         String[] oldTexts = this.texts;
         int[] oldColors = this.colors;
         this.texts = new String[this.count << 1];
         this.colors = new int[this.count << 1];
         System.arraycopy(oldTexts, 0, this.texts, 0, this.count);
         System.arraycopy(oldColors, 0, this.colors, 0, this.count);
      }

      this.texts[this.count] = text;
      this.colors[this.count] = color;
      ++this.count;
      this.textWidth += Widget.theme.getStringWidth(text);
      return this;
   }
}
