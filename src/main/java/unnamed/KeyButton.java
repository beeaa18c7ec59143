/*
 * An on-screen keyboard key. paint draws a rounded button, red while pressed, with a label chosen
 * by its key code. handlePointer turns a press followed by a release inside the button into a key
 * press on the shared InputScreen. On release, codes zero and up are sent as their keyLayouts
 * entry for the current layoutIndex, and negative codes are sent unchanged.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class KeyButton
        extends MenuItem {
    private boolean pressed;
    /**
     * Shared by every KeyButton; it must be set before paint, handlePointer or packSize runs,
     * since all three read it.
     */
    public static InputScreen inputState;
    /**
     * There is one label per layout, so layoutIndex is expected to lie in 0..3.
     */
    private static String[] modeLabels;
    private int keyCode;

    static {
        KeyButton.modeLabels = new String[]{"ab", "AB", "12", "!@"};
    }

    public KeyButton(final int keyCode) {
        this.keyCode = keyCode;
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(this.pressed ? 16711680 : 0);
        graphics.fillRoundRect(super.x, super.y, super.width, super.height, 6, 6);
        graphics.setColor(16777215);
        final String s;
        switch (this.keyCode) {
            case -5: {
                s = ">";
                break;
            }
            case -2: {
                s = "<";
                break;
            }
            case 19: {
                s = "<=";
                break;
            }
            case 24: {
                // Code 24 keeps only the blank rounded button.
                return;
            }
            case 28: {
                s = KeyButton.modeLabels[KeyButton.inputState.layoutIndex];
                break;
            }
            case 29: {
                String string;
                // Layouts 2 and 3 label this key "abc", and layouts 0 and 1 label it "123".
                if (KeyButton.inputState.layoutIndex > 1) {
                    string = "abc";
                } else {
                    string = "123";
                }
                s = string;
                break;
            }
            default: {
                s = new StringBuffer().append((char) InputScreen.keyLayouts[KeyButton.inputState.layoutIndex][this.keyCode]).append("").toString();
                break;
            }
        }
        Effect.drawText(s, super.x + (super.width >> 1), super.y + (super.height >> 1), 3, graphics);
    }

    public final boolean handlePointer(final byte b, final int n, final int n2) {
        if (this.contains(n, n2)) {
            // Event 20 only arms the button and still returns false. Event 21 fires only if this
            // button was armed first, so a drag that starts elsewhere types nothing.
            if (b == 20) {
                this.pressed = true;
                return false;
            }
            if (b == 21 && this.pressed) {
                InputScreen inputState;
                int n3;
                if (this.keyCode >= 0) {
                    inputState = KeyButton.inputState;
                    n3 = InputScreen.keyLayouts[KeyButton.inputState.layoutIndex][this.keyCode];
                } else {
                    inputState = KeyButton.inputState;
                    n3 = this.keyCode;
                }
                inputState.onKeyPressed(n3);
            }
            // Any other event inside the button disarms it and is reported as consumed.
            this.pressed = false;
            return true;
        } else {
            this.pressed = false;
            return false;
        }
    }

    // Width in the high 16 bits, height in the low 16 bits.
    protected final int packSize(final int n) {
        final int buttonWidth = KeyButton.inputState.buttonWidth;
        final int buttonHeight = KeyButton.inputState.buttonHeight;
        // Example: width 40 and height 30 give 40 << 16 | 30 = 2621470.
        return buttonWidth << 16 | buttonHeight;
    }
}
