/*
 * Lays out MenuItems in a grid of equal cells, all sized from the first item. layoutRow works out
 * the columns, rows and content height, and packs the size into cachedLayout. paint walks the
 * items row by row and skips rows above the visible top. handleKey moves the selection by cell or
 * by row with wraparound, and then updateScroll centres the selected row. layoutGrid can trim and
 * pad the list with empty TopUpItem slots, and then centres the grid horizontally.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public class MessageList extends Container {
   /**
    * columns and rows are set by layoutRow and are used by key navigation, scrolling and paint.
    */
   private int columns;
   private int rows;
   private int minColumns;

   public MessageList(int capacity) {
      this(new ObjectList(capacity));
   }

   public MessageList(ObjectList items) {
      this(items, 17);
      this.setFocusable(true);
   }

   public MessageList(ObjectList items, int alignment) {
      this.items = items;
      this.alignment = alignment;
   }

   public boolean handleKey(int key) {
      MenuItem current;
      // The selected item gets the key first. If it handles the key, the selection stays where it
      // is.
      if((current = (MenuItem)this.items.get(this.selectedIndex)) != null) {
         if(current.handleKey(key)) {
            this.dirty = false;
            return true;
         }

         int previous = this.selectedIndex;
         switch(key) {
         case -6:
            // Down one row, wrapping to the same column of the first row. Example with 3 columns,
            // 3 rows and 8 items: from 4 it goes to min(7, 7) = 7, and from 7 it goes to 7 % 3 =
            // 1.
            this.selectedIndex = this.selectedIndex < (this.rows - 1) * this.columns?Math.min(this.selectedIndex + this.columns, this.items.size() - 1):this.selectedIndex % this.columns;
            break;
         case -5:
            if(++this.selectedIndex == this.items.size()) {
               this.selectedIndex = 0;
            }
            break;
         case -2:
            // Previous cell, wrapping from the first to the last.
            this.selectedIndex = (this.selectedIndex <= 0?this.items.size():this.selectedIndex) - 1;
            break;
         case -1:
            // Up one row, wrapping into the last row. With the grid above, from 1 it goes to
            // min(-2 + 9, 7) = 7, and from 0 to 6.
            if((this.selectedIndex -= this.columns) < 0) {
               this.selectedIndex = Math.min(this.selectedIndex + this.columns * this.rows, this.items.size() - 1);
            }
            break;
         default:
            break;
         }

         if(this.selectedIndex != previous) {
            current.setSelected(false);
            ((MenuItem)this.items.get(this.selectedIndex)).setSelected(true);
            this.updateScroll(true);
            return true;
         }
      }

      return false;
   }

   void updateScroll(boolean centerOnSelection) {
      // Only content taller than the view scrolls. Content that fits is placed by alignment
      // instead.
      if(this.contentHeight > this.height) {
         if(centerOnSelection) {
            // High byte of the packed offsets is the top padding, low 16 bits of layoutInfo the row gap
            int packed = this.getPackedOffsets();
            int selectedTop = (packed >>> 24) + (((MenuItem)this.items.first()).height + (this.layoutInfo & 0xffff)) * (this.selectedIndex / this.columns);
            // Puts the selected row's top at mid-height. Example: height 100 and row top 250 give
            // an offset of -200.
            this.scrollOffset = (this.height >> 1) - selectedTop;
         }

         // Clamped so that neither the top nor the bottom of the content pulls away from the view
         // edge. With content 300 tall, the range is -200 to 0.
         this.scrollOffset = Math.max(Math.min(this.scrollOffset, 0), this.height - this.contentHeight);
      } else {
         this.scrollOffset = ByteStream.alignY(this.alignment, this.height, this.contentHeight);
      }

   }

   protected final int layoutRow(int availableWidth) {
      // Work is redone only when needsLayout reports a change. Otherwise the packed size from the
      // last pass is returned.
      if(this.needsLayout(availableWidth)) {
         int packed = this.getPackedOffsets();
         int columnGap = this.layoutInfo >>> 16;
         int rowGap = this.layoutInfo & 0xffff;
         this.setOffset(availableWidth);
         int horizontalPadding = (packed & 0xff) + ByteStream.red(packed);
         int innerWidth = availableWidth - horizontalPadding;
         MenuItem first = (MenuItem)this.items.first();
         int cellWidth = 0;
         int cellHeight = 0;
         if(first != null) {
            cellWidth = first.getCellWidth(innerWidth);
            cellHeight = first.getRowGap(innerWidth);
            if(cellWidth != 0) {
               // Example: inner width 170, cell 50 and gap 10 give 180 / 60 = 3 columns. The gap
               // is added once because the last column needs none.
               this.columns = (columnGap + innerWidth) / (cellWidth + columnGap);
               // Ceiling division: 8 items in 3 columns give 7 / 3 + 1 = 3 rows.
               this.rows = (this.items.size() - 1) / this.columns + 1;
               int index = this.items.size();

               while(--index >= 0) {
                  ((MenuItem)this.items.get(index)).setCellSize(cellWidth, cellHeight);
               }
            }
         }

         // Top and bottom padding plus the rows and their gaps, minus the gap after the last row.
         // Example: 3 rows of 40 with gap 5 and padding 4 each give 4 + 4 + 135 - 5 = 138.
         this.contentHeight = (packed >>> 24) + ByteStream.green(packed) + this.rows * (cellHeight + rowGap) - rowGap;
         int contentWidth = this.columns * (cellWidth + columnGap) - columnGap + horizontalPadding;
         // Width in the high 16 bits, height in the low 16 bits
         this.cachedLayout = contentWidth << 16 | this.contentHeight;
      }

      return this.cachedLayout;
   }

   public final void refresh(boolean selected) {
      this.scrollTo(this.selectedIndex);
   }

   public void paint(Graphics graphics) {
      this.applyClip(graphics, true);
      this.updateLayout();
      int packed = this.getPackedOffsets();
      int columnGap = this.layoutInfo >>> 16;
      int rowGap = this.layoutInfo & 0xffff;
      int rowStartX = (packed & 0xff) + this.left;
      int bottom = this.top + this.height;
      int count = this.items.size();
      int x = rowStartX;
      // Rows start at the top padding plus topPadding, so a scroll offset has to enter through
      // topPadding.
      int y = (packed >>> 24) + this.top + this.topPadding;
      this.firstVisible = 0;
      int remainingInRow = this.columns;

      for(int index = 0; index < count; ++index) {
         MenuItem item = (MenuItem)this.items.get(index);
         if(y + item.height < this.top) {
            // Whole row is above the visible area: skip it
            this.firstVisible = index + this.columns;
            // Jumps to the last cell of the skipped row. With remainingInRow at 1, the decrement
            // below then moves y down one row.
            index += this.columns - 1;
            remainingInRow = 1;
         } else {
            item.setPosition(x, y);
            item.paint(graphics);
            x += item.width + columnGap;
            this.lastVisible = index;
         }

         if(--remainingInRow <= 0) {
            remainingInRow = this.columns;
            // Stops once the next row would start at or below the bottom edge. lastVisible is left
            // at the last item painted.
            if((y += item.height + rowGap) >= bottom) {
               break;
            }

            x = rowStartX;
         }
      }

      this.applyClip(graphics, false);
   }

   public final void removeItem(int index) {
      if(index >= 0 && index < this.items.size()) {
         this.items.removeAt(index);
         // Keeps the same item selected when an earlier one is removed. Removing the selected item
         // itself selects the one before it, but never goes below 0.
         if(this.selectedIndex >= index) {
            this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
         }

         this.invalidate();
      }

   }

   public final boolean layoutGrid(int x, int y, int width, int height, boolean fillSlots) {
      // One slot per 54 pixels after 8 of margin. Example: width 240 gives 232 / 54 = 4.
      this.minColumns = (width - 8) / 54;
      boolean firstIsDefault = false;
      if(fillSlots) {
         // Drop trailing empty slots, then pad with empty slots up to the number that fit
         for(int index = this.getItems().size() - 1; index >= 0 && ((TopUpItem)this.getItems().get(index)).isDefault(); --index) {
            this.removeItem(index);
         }

         if(this.getItems().size() < this.minColumns) {
            for(int index = this.minColumns - this.getItems().size() - 1; index >= 0; --index) {
               this.addItem(new TopUpItem());
            }
         }

         firstIsDefault = ((TopUpItem)this.getItems().get(0)).isDefault();
      }

      int measuredWidth = this.measureWidth(width);
      // Centres the measured grid inside the given width, and then scrolls to the selection.
      this.setBounds(x + (width - measuredWidth >> 1), y, measuredWidth, height);
      this.refresh(true);
      return firstIsDefault;
   }
}
