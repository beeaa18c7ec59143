/*
 * Draws an on-screen keyboard key, taking its label from the shared keypad's current layout, and
 * reports a press-and-release inside its bounds to that keypad. Codes of zero or more index
 * TextInputScreen.keyLayouts for the active layout; negative codes are passed on unchanged.
 */
import javax.microedition.lcdui.Graphics;

final class KeyButton extends MenuItem {
  private boolean pressed;
  static TextInputScreen keypad; // bàn phím ảo
  private int keyCode;
  private static String[] labels = new String[]{"ab", "AB", "12", "!@"};

  public KeyButton(int keyCode) {
    this.keyCode = keyCode;
  }

  // vẽ nút
  public final void paint(Graphics graphics) {
    graphics.setColor(pressed ? 0xff0000 : 0);
    graphics.fillRoundRect(x, y, width, height, 6, 6);
    graphics.setColor(0xffffff);
    String label;
    switch (keyCode) {
      case -2:
        label = "<";
        break;
      case -5:
        label = ">";
        break;
      case 19:
        label = "<=";
        break;
      case 24:
        // Key 24 gets only its background, with no label.
        return;
      case 29:
        label = (keypad.layoutIndex > 1) ? "abc" : "123";
        break;
      case 28:
        label = labels[keypad.layoutIndex];
        break;
      default:
        label = new StringBuffer().append((char) TextInputScreen.keyLayouts[keypad.layoutIndex][keyCode]).append("").toString();
        break;
    }
    AnimatedIcon.drawText(label, x + (width >> 1), y + (height >> 1), 3, graphics);
  }

  // phím chạm trên bàn phím
  public final boolean handleKey(byte event, int x, int y) {
    // A press only arms the key, and the keypad is told on a release inside the bounds. Sliding
    // off before release therefore cancels it.
    if (contains(x, y)) {
      if (event == 20) {        // chạm
        pressed = true;
        return false;
      } else if (event == 21 && pressed) {
        keypad.handleSoftKey(keyCode >= 0 ? TextInputScreen.keyLayouts[keypad.layoutIndex][keyCode] : keyCode);
      }

      pressed = false;
      return true;
    }

    pressed = false;
    return false;
  }

  protected final int layoutItem(int index) {
    int buttonWidth = keypad.buttonWidth;
    int buttonHeight = keypad.buttonHeight;
    int widthCopy = buttonWidth;
    // Width goes in the upper 16 bits and height in the lower: 40 and 30 give 2621470.
    return buttonWidth << 16 | buttonHeight;
  }
}
