/*
 * Draws and handles one key of an on-screen keyboard. A character key (kind 0) paints a rounded
 * box with its character, showing "EN" for a newline, and inserts its label into the owning
 * VietnameseTextBox on keys -8 or -19. An emoticon key (kind 1) paints a sprite from
 * ChatTextFormatter's sheet and leaves key handling to MenuItem.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

// Virtual keyboard button — either a character key or an emoticon key
public final class IconButton extends MenuItem {

    private VietnameseTextBox owner;
    private byte iconIndex;

    /** Create a character key. */
    public IconButton(final char c, final VietnameseTextBox owner) {
        this.label = new StringBuffer().append(c).append("").toString();
        this.kind = 0;
        this.owner = owner;
    }

    /** Create an emoticon key rendered from the emoticon sprite sheet. */
    public IconButton(final String label, final Command2 command, final int n) {
        this.label = label;
        this.command = command;
        this.iconIndex = (byte)n;
        this.kind = 1;
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.kind == 0) {
            graphics.setColor(this.selected ? 13421568 : 16777215);
            graphics.fillRoundRect(this.x, this.y, this.width, this.height, 4, 4);
            graphics.setColor(0);
            Bubble.drawText(this.label.equals("\n") ? "EN" : this.label, this.x + (this.width >> 1), this.y + (this.height >> 1), 3, graphics);
            return;
        }
        graphics.setColor(11711081);
        graphics.drawRoundRect(this.x, this.y, this.width, this.height, 8, 8);
        if (this.selected) {
            graphics.setColor(this.selected ? 12648448 : 16777065);
            graphics.fillRoundRect(this.x, this.y, this.width, this.height, 8, 8);
        }
        // The sprite's horizontal offset and width are looked up at iconIndex; anchor 3 centres it
        // in the button.
        graphics.drawRegion(ChatTextFormatter.emoticonSheet, ChatTextFormatter.offsets[this.iconIndex] , 0, ChatTextFormatter.glyphWidths[this.iconIndex], ChatTextFormatter.lineHeight, 0, this.x + (this.width >> 1), this.y + (this.height >> 1), 3);
    }

    @Override
    public final boolean handleKey(final int n) {
        if (this.kind == 1) {
            return super.handleKey(n);
        }
        if (n == -8 || n == -19) {
            this.owner.insert(this.label);
            // After inserting, the key goes inactive and reports the key as consumed; other keys
            // return false so the caller can handle them.
            this.active = false;
            return true;
        }
        return false;
    }

    @Override
    protected final int measure(final int n) {
        // Sizes are recomputed only when shouldMeasure allows; otherwise the cached packedSize is
        // returned.
        if (this.shouldMeasure(n)) {
            if (this.kind == 0) {
                // Width goes in the high 16 bits and height in the low 16: with a font height of
                // 12 a character key is 18 by 18, packed as 18<<16|18.
                packedSize = (Bubble.fontHeight() * 3 / 2 << 16 | Bubble.fontHeight() * 3 / 2);
            }
            else {
                packedSize = (ChatTextFormatter.maxWidth + 4 << 16 | ChatTextFormatter.maxWidth + 4);
            }
            this.layoutItem(n);
        }
        return packedSize;
    }
}
