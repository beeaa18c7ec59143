/*
 * Runs the game on a full-screen MIDP canvas: frames are drawn into an off-screen image, and
 * device keys and touches become game events. On a touch device taller than wide, the constructor
 * swaps width and height so the buffer stays landscape, and it publishes that size to GameView.
 * paint copies the buffer only after other code sets repaintPending, rotating it 90 degrees while
 * rotated is true. Pointer input is mapped back through the same rotation before
 * GameCore.postEvent, and sizeChanged keeps rotated in step with orientation changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
  private Graphics bufferGraphics;
  private GameCore game;
  private final int logicalWidth;
  private final int logicalHeight;
  private Image backBuffer;
  private boolean portrait;
  private boolean rotated;
  boolean repaintPending;
  private TouchEffect touchEffects = new TouchEffect();
  static String appTitle;
  static int leftSoftKeyCode;
  static int rightSoftKeyCode;
  static int okKeyCode;
  static int backKeyCode;


  static boolean pointerEnabled;
  static boolean pointerSupported;

  // constructor
  protected GameCanvas(GameCore game) {
    this.game = game;
    setFullScreenMode(true);
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();
    
    // pointerSupported is stored as a side effect here, so it is set even when the size test
    // fails. For example, a 240x320 touch screen gets a 320x240 buffer.
    if ((pointerSupported = hasPointerEvents()) && canvasHeight > canvasWidth) {
      portrait = true;
      logicalWidth = canvasHeight;
      logicalHeight = canvasWidth;
    } else {
      portrait = false;
      logicalWidth = canvasWidth;
      logicalHeight = canvasHeight;
    }

    // bộ nhớ đệm
    backBuffer = Image.createImage(logicalWidth, logicalHeight);
    rotated = portrait;
    GameView.screenHeight = logicalHeight;
    GameView.screenWidth = logicalWidth;

    bufferGraphics = backBuffer.getGraphics();
  }

  // buffer để vẽ lên
  protected final Graphics getBufferGraphics() {
    return bufferGraphics;
  }

  public final void paint(Graphics graphics) {
    if (!game.started) {
      game.paintOverlay(graphics, getWidth(), getHeight());
    } else if (repaintPending) {
      repaintPending = false;
      if (rotated) {
        // Transform 5 is Sprite.TRANS_ROT90, which turns the landscape buffer to fit the tall
        // canvas; anchor 20 is TOP|LEFT.
        graphics.drawRegion(
            backBuffer,
            0,
            0,
            logicalWidth,
            logicalHeight,
            5,
            0, 0,
            20);
      } else {
        graphics.drawImage(backBuffer, 0, 0, 20);
      }
    }
    // Touch marks are drawn on the canvas after the buffer, in raw canvas coordinates, so they are
    // never rotated.
    if (pointerSupported) {
      touchEffects.paint(graphics);
    }
  }

  protected final void keyPressed(int keyCode) {
    game.postEventCode(mapKeyCode(keyCode, this));
  }

  // xử lí sự kiện chạm
  private void dispatchPointer(byte eventCode, int x, int y) {
    if (eventCode != 21) {
      touchEffects.addPoint(x, y);
    }

    // Undoes the rotation: canvas (x, y) becomes (y, logicalHeight - x). With logicalHeight 240, a
    // touch at (40, 100) reaches the game as (100, 200).
    game.postEvent(eventCode, rotated ? y : x, rotated ? logicalHeight - x : y);
  }

  protected final void pointerDragged(int x, int y) {
    dispatchPointer((byte) 22, x, y);
  }

  protected final void pointerPressed(int x, int y) {
    dispatchPointer((byte) 20, x, y);
  }

  protected final void pointerReleased(int x, int y) {
    dispatchPointer((byte) 21, x, y);
  }

  protected final void sizeChanged(int width, int height) {
    if (game == null || !game.started) {
    } else {
      if (portrait) {
        if (logicalHeight == height && logicalWidth == width) {
          rotated = false;
          return;
        }

        // Back to the original tall shape. The rotated != portrait test makes this fire only after
        // rotation had been switched off above.
        if (logicalHeight == width && logicalWidth == height && rotated != portrait) {
          rotated = true;
          return;
        }
      } else {
        if (logicalHeight == width && logicalWidth == height) {
          rotated = true;
          return;
        }

        if (logicalHeight == height && logicalWidth == width && rotated != portrait) {
          rotated = false;
        }
      }
    }
  }

  // ánh xạ mã phím
  private static int mapKeyCode(int keyCode, Canvas canvas) {
    // Soft key, OK and back codes are tested before the "> 30" pass-through, so they map to -21,
    // -22, -20 or -19 even when the device gives them positive codes.
    if (keyCode == leftSoftKeyCode) {
      return -21;           // nút trái
    } else if (keyCode == rightSoftKeyCode) {
      return -22;         // nút phải
    } else if (keyCode == okKeyCode) {
      return -20;           // nút ok
    } else if (keyCode == backKeyCode) {
      return -19;         // phím back 
    } else if (keyCode > 30) {
      return keyCode;
    }
    try {
      int gameAction;
      // getGameAction returns 0 for a key with no game action. Otherwise the action is negated, so
      // UP (1) becomes -1.
      if ((gameAction = canvas.getGameAction(keyCode)) == 0) {
        return -154;
      }
      return -gameAction;
    } catch (Exception e) {
      return -154;
    }
  }
}
