/*
 * A cell of an on-screen input panel: with flags 0 it shows one character and, on key -8 or -19,
 * inserts it into its TextInput and hides itself; with flags 1 it draws one smiley from ChatText's
 * shared strip and leaves keys to MenuItem.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Nút bàn phím ảo (một ký tự) hoặc nút biểu tượng cảm xúc trong hộp nhập văn bản.
 */
public final class MenuButton extends MenuItem {
    private TextInput owner;
    private int imageIndex;

    public MenuButton(char ch, TextInput input) {
        this.label = new StringBuffer().append(ch).append("").toString();
        flags = 0;
        owner = input;
    }

    public MenuButton(String text, Command2 cmd, int idx) {
        this.label = text;
        command = cmd;
        imageIndex = idx;
        flags = 1;
    }

    public final void paint(Graphics g) {
        if (flags == 0) {
            g.setColor(focused ? 13421568 : 16777215);
            g.fillRoundRect(x, y, width, height, 4, 4);
            g.setColor(0);
            // A newline key shows the label EN instead of the character.
            theme.drawString(label.equals("\n") ? "EN" : label, x + (width >> 1), y + (height >> 1), 0|3, g);
        }
        else {
            g.setColor(11711081);
            g.drawRoundRect(x, y, width, height, 8, 8);
            if (focused) {
                g.setColor(focused ? 12648448 : 16777065);
                g.fillRoundRect(x, y, width, height, 8, 8);
            }
            // The smiley is cut from the strip at its offset and width and drawn centred on the
            // cell, since 0|3 combines the centre anchors.
            g.drawRegion(ChatText.smileyImage, ChatText.smileyOffsets[imageIndex], 0, ChatText.smileyWidths[imageIndex], ChatText.smileyHeight, 0, x + (width >> 1), y + (height >> 1), 0|3);
        }
    }

    public final boolean handleKey(int k) {
        if (flags == 1) {
            return super.handleKey(k);
        }
        // Keys -8 and -19 type the character and hide the button; other keys are declined.
        if (k == -8 || k == -19) {
            owner.insert(label);
            visible = false;
            return true;
        }
        else {
            return false;
        }
    }

    protected final int layoutItem(int index) {
        if(needsLayout(index)) {
            if(flags==0) {
                // Width goes in the high 16 bits and height in the low ones, both one and a half
                // line heights, e.g. 21 by 21 for a 14-pixel line; the result is cached until
                // needsLayout asks again.
                packedSize=theme.getLineHeight()*3/2<<16|theme.getLineHeight()*3/2;
            }
            else {
            packedSize=(ChatText.maxSmileyWidth+4)<<16|(ChatText.maxSmileyWidth+4);
            }
            markLaidOut(index);
        }
        return packedSize;
    }
}
