/*
 * Base for full-screen views that draw a background and a red bottom bar with three soft-key
 * labels, and that translate touches and keys into soft-key or navigation actions. Layout comes
 * from static width, barY and barHeight shared by all screens; the bar is split into thirds that
 * match both the painted separators and the pointer regions. Subclasses supply onPointer for
 * touches above the bar, runSoftKey for soft-key actions, and the selection tests.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Component
{
  public boolean isEnabled()
  {
    return this.enabled;
  }

  public static void setResources(ImageBank imageBank)
  {
    Screen.resources = imageBank;
  }

  /**
   * Region 0 is the area above barY; on the bar the left third is 2, the right third 3 and the
   * middle 1. Type 20 records the region, and type 21 fires the matching soft key only when it
   * lands in that same region and its label is set: middle -8, left -21, right -22. Any event is
   * forwarded to onPointer while the recorded region is 0.
   */
  public final void handlePointer(byte type, int x, int y)
  {
    int region;
    if (y < barY) {
      region = 0;
    } else {
      int third = width / 3;
      region = (x < third) ? 2 : (x > third << 1) ? 3 : 1;
    }

    if (type == 20)
    {
      touchZone = (byte)region;
    }
    else if (type == 21 && region == touchZone)
    {
      switch (region)
      {
      case 1:
        if (centerLabel != null)
        {
          runSoftKey(-8);
        }
        break;
      case 2:
        if (leftLabel != null)
        {
          runSoftKey(-21);
        }
        break;
      case 3:
        if (rightLabel != null)
        {
          runSoftKey(-22);
        }
        break;
      }
    }

    if (touchZone == 0)
    {
      onPointer(type, x, y);
    }
  }

  public abstract void onPointer(byte type, int x, int y);

  public void onShow()
  {
  }

  public void onHide()
  {
  }

  public abstract boolean isSelectable(Localizer field);

  public abstract boolean isActivatable(Localizer field);

  public void paintBackground(Graphics g)
  {
    g.setColor(BACKGROUND_COLOR);
    g.fillRect(0, 0, width, barY);
    g.drawImage(GameImages.center, width >> 1, barY >> 1, 3);
  }

  protected final void paintBottomBar(Graphics g)
  {
    int y = barY;
    // Text is centred vertically in the bar using the value FloatingLabel.update() returns.
    int textY = y + ((barHeight - FloatingLabel.update()) >> 1);
    g.setColor(0);
    g.drawLine(0, y, width, y);
    g.setColor(0xEB1C24);
    g.fillRect(0, y + 1, width, 1);
    g.setColor(0xAB0000);
    g.fillRect(0, y + 1 + 1, width, barHeight);
    drawSoftKey(1, y + 1 + 1, width - 2, barHeight - 3, g);
    int third = width / 3;
    int sepY = barY + (barHeight >> 2) + 1;
    g.setColor(0xEB1C24);
    g.fillRect(third, sepY, 1, barHeight >> 1);
    g.fillRect(third << 1, sepY, 1, barHeight >> 1);
    g.setColor(0xffff00);
    int edgeW = GameImages.bottom.getWidth();
    if (leftLabel != null)
    {
      FloatingLabel.drawText(leftLabel, edgeW, textY, 20, g);
    }
    if (rightLabel != null)
    {
      FloatingLabel.drawText(rightLabel, width - edgeW, textY, 24, g);
    }
    // While blinking, the timer cycles from 16 down to -8 then back to 16, so the centre label
    // shows for 17 paints and hides for 8; when not blinking it stays 0 and the label always
    // shows.
    blinkTimer = (blinking) ? ((blinkTimer <= -8) ? 16 : (blinkTimer - 1)) : 0;
    if ((centerLabel != null) && (blinkTimer >= 0))
    {
      FloatingLabel.drawText(centerLabel, width >> 1, textY, 17, g);
    }
  }

  public abstract boolean runSoftKey(int softKey);

  /**
   * Key -22 navigates to leftItem when a right label is set. Otherwise, with a centre or left
   * label, -8 and -19 go to rightItem. Key -21 runs the centre soft key if nothing is pending;
   * with a left label it shows a pending Dialog or navigates to a pending target, which must then
   * be a Localizer.
   */
  protected final boolean handleKey(int key)
  {
    if (key == -22)
    {
      if (rightLabel != null)
      {
        return Navigator.instance.navigate(leftItem);
      }
    }
    else if ((centerLabel != null) || (leftLabel != null))
    {
      if ((key == -8) || (key == -19))
      {
        return Navigator.instance.navigate(rightItem);
      }
      if (key == -21)
      {
        if (pendingTarget == null)
        {
          return runSoftKey(-8);
        }
        if (leftLabel != null)
        {
          if (pendingTarget instanceof Dialog)
          {
            Dialogs.show((Dialog)pendingTarget, "Chọn", "Đóng");
          }
          else
          {
            return Navigator.instance.navigate((Localizer)pendingTarget);
          }
        }
      }
    }
    return false;
  }

  public void paint(Graphics g)
  {
    paintBackground(g);
    paintBottomBar(g);
  }

  public static void paintHeader(Graphics g)
  {
    g.setColor(0xAB0000);
    // The fill starts at -1 and spans width + 2 so no edge column is left unpainted.
    g.fillRect(-1, -1, width + 2, headerY + 1);
    g.setColor(0);
    g.drawLine(0, headerY, width, headerY);
    g.setColor(0xEB1C24);
    g.drawLine(0, headerY - 1, width, headerY - 1);
  }

  /**
   * Draws the same corner image into the four corners of the box from (x, y) of size pressedW by
   * pressedH, rotated 90, 180 and 270 degrees for top-right, bottom-right and bottom-left.
   */
  static void drawSoftKey(int x, int y, int pressedW, int pressedH, Graphics g)
  {
    int iw = GameImages.bottom.getWidth();
    int ih = GameImages.bottom.getHeight();
    g.drawImage(GameImages.bottom, x, y, 20);
    g.drawRegion(GameImages.bottom, 0, 0, iw, ih, 5, x + pressedW, y, 24);
    g.drawRegion(GameImages.bottom, 0, 0, iw, ih, 3, x + pressedW, y + pressedH, 40);
    g.drawRegion(GameImages.bottom, 0, 0, iw, ih, 6, x, y + pressedH, 36);
  }

  private static final int BACKGROUND_COLOR = 0x910C00;
  protected static ImageBank resources;
  public static int width;
  public static int height;
  public static int headerY;
  public static int barHeight;
  public static int barY;
  public String leftLabel;
  public String rightLabel;
  public String centerLabel;
  protected Object pendingTarget;
  public Localizer leftItem;
  public Localizer rightItem;
  /**
   * Region recorded by the last type-20 pointer event; 0 routes events to onPointer.
   */
  private byte touchZone;
  private int blinkTimer;
  protected boolean blinking;
  protected boolean enabled;
}
