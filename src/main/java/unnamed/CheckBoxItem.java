/*
 * Menu item showing a check box and a caption. Keys -8 and 10 toggle the box. While focused, the
 * item replaces the shared command label with one of two strings chosen by checked, and it
 * restores the saved label when focus leaves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends com.zalvano.core.MenuItem {
    public boolean checked = true;
    public int offsetX = 0;
    public int offsetY = 0;
    private String savedCaption;

    public CheckBoxItem(String text) {
        caption = text;
        image = ImageManager.getImage("checkbox");
    }

    public final boolean handleKey(int key) {
        if (key == -8 || key == 10) {
            // The label is updated immediately so that it matches the new state.
            checked = !checked;
            com.zalvano.core.GameCore.instance.getSettings().commandLabel = checked ? "Bỏ" : "Chọn";
            return true;
        }
        return false;
    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        com.zalvano.core.GameSettings settings = com.zalvano.core.GameCore.instance.getSettings();
        if (focused) {
            savedCaption = settings.commandLabel;
            settings.commandLabel = checked ? "Bỏ" : "Chọn";
        } else {
            settings.commandLabel = savedCaption;
        }
    }

    public final void drawItem(Graphics g) {
        CheckBoxItem item = this;
        // Each draw shrinks the offsets by a quarter, so an offset of 8 becomes 6, 4, 3, 2, 1 and
        // then 0 over successive frames.
        item.offsetX = item.offsetX * 3 / 4;
        item.offsetY = item.offsetY * 3 / 4;
        // Selects one of four equal-width frames in the image: 0 unchecked, 1 checked, 2 focused
        // and unchecked, 3 focused and checked.
        int stateIndex = (checked ? 1 : 0) + (focused ? 2 : 0);
        // Half the space left after the packed width, which centers the content within extent.
        int padding = extent - (packedSize >>> 16) >> 1;
        int cbWidth = image.getWidth() / 4;
        // Draw the checkbox frame for the current state
        g.drawRegion(
            image,
            cbWidth * stateIndex,
            0,
            image.getWidth() / 4,
            image.getHeight(),
            0,
            x + offsetX + padding - cbWidth,
            y + (height >> 1),
            6
        );
        // Caption color depends on focus
        if (focused) {
            g.setColor(0xFFFF00);
        } else {
            g.setColor(0xFFFFFF);
        }
        FontRenderer.drawString(
            caption,
            x + offsetX + 3 + padding,
            y + (height >> 1),
            6,
            g
        );
    }

    protected final int getPackedSize(int mode) {
        if (isVisible(mode)) {
            int imgWidth = FontRenderer.getStringWidth(caption) + image.getWidth() / 4;
            int imgHeight = Math.max(image.getHeight(), FontRenderer.getHeight());
            // Width goes in the upper 16 bits and height in the lower 16; the added 6 lands in the
            // height part, so width 56 and height 12 pack as (56 << 16) | 18.
            packedSize = (imgWidth << 16 | imgHeight) + 6;
            applyPacked(mode);
        }
        return packedSize;
    }
}
