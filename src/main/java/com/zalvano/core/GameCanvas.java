/*
 * Full-screen canvas that the game thread draws into through an off-screen buffer, and that turns
 * raw key and pointer input into the codes GameCore expects. The constructor sizes the buffer and
 * publishes that size to GameSettings. The game thread draws through getBufferGraphics and calls
 * requestRepaint, and paint copies the buffer to the screen, turned a quarter turn when
 * drawRotated is set. Pointer positions are mapped back into buffer space with the same rotation,
 * and detectPhone must run before keys arrive so translateKey knows the device's key codes.
 */
package com.zalvano.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas {
	private boolean rotated;
	private boolean drawRotated;
	private boolean repaintPending;

	private int bufferWidth;
	private int bufferHeight;
	private Image buffer;
	private Graphics bufferGraphics;
	private GameCore gameLoop;
	private PointerTrail trail = new PointerTrail();
	protected static String phoneVendor;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static int backKey;
	private static int menuKey;
	protected static boolean hasTouch;
	protected static boolean hasPointerEvents;

	public GameCanvas() {
	}

	public GameCanvas(GameCore core) {
		gameLoop = (GameCore) core;
		setFullScreenMode(true);
		int w = getWidth();
		int h = getHeight();
		// touch screens held upright get a landscape buffer drawn rotated
		if ((hasPointerEvents = hasPointerEvents()) && h > w) {
			// With rotation the buffer takes the screen's sides swapped, so a 240x320 touch screen
			// gets a 320x240 buffer and the game always sees the landscape size.
			rotated = true;
			bufferWidth = h;
			bufferHeight = w;
		} else {
			rotated = false;
			bufferWidth = w;
			bufferHeight = h;
		}
		buffer = Image.createImage(bufferWidth, bufferHeight);
		drawRotated = rotated;
		GameSettings.screenHeight = bufferHeight;
		GameSettings.screenWidth = bufferWidth;
		bufferGraphics = buffer.getGraphics();
	}

	/**
	 * serviceRepaints blocks until paint has run, so the game thread does not start drawing the
	 * next frame into the buffer while it is being copied.
	 */
	final void requestRepaint() {
		repaintPending = true;
		repaint();
		serviceRepaints();
	}

	protected final Graphics getBufferGraphics() {
		return bufferGraphics;
	}

	public final void paint(Graphics g) {
		// Before the loop has started, the subclass paints straight to the screen; afterwards the
		// buffer is copied only for frames the game thread asked for.
		if (!gameLoop.started) {
			gameLoop.paintCanvas(g, getWidth(), getHeight());
		} else if (repaintPending) {
			repaintPending = false;
			if (drawRotated) {
				g.drawRegion(buffer, 0, 0, bufferWidth, bufferHeight,
						Sprite.TRANS_ROT90, 0, 0,

						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (hasPointerEvents) {
			trail.paintTrail(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		gameLoop.sendKey(translateKey(keyCode, this));
	}

	private void dispatchPointer(byte code, int x, int y) {
		// 21 is a pointer release
		if (code != 21) {
			trail.addPoint(x, y);
		}
		// Inverse of the ROT90 copy: with a 320x240 buffer, a touch at screen (10, 50) reaches the
		// game as (50, 230).
		gameLoop.sendPointer(code, drawRotated ? y : x,
				drawRotated ? (bufferHeight - x) : y);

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

	/**
	 * Switches drawRotated when the new size matches the buffer either directly or with its sides
	 * swapped; any other size leaves it as it is.
	 */
	protected final void sizeChanged(int width, int height) {
		if (gameLoop == null || !gameLoop.started) {
			return;
		}
		if (rotated) {
			if (bufferHeight == height && bufferWidth == width) {
				drawRotated = false;
			} else if (bufferHeight == width && bufferWidth == height
					&& drawRotated != rotated) {
				drawRotated = true;
			}
		} else {
			if (bufferHeight == width && bufferWidth == height) {
				drawRotated = true;
			} else if (bufferHeight == height && bufferWidth == width
					&& drawRotated != rotated) {

				drawRotated = false;
			}
		}
	}

	public static void detectPhone(com.zalvano.core.PhoneInfo info) {
		if (info.vendor == null) {
			String[] list = { "NA", "motorola", "nokia", "sonyericsson",
					"siemens", "samsung", "lg", "intent", "sun", "qmobile",
					"tcl" };
			info.vendor = list[info.vendorIndex];
		}
		phoneVendor = info.vendor;
		if (IOnlineMidlet.BLACKBERRY) {
			return;
		}
		hasTouch = info.hasTouch();
		leftSoftKey = info.getLeftKey();
		rightSoftKey = info.getRightKey();
		// Index 10 is "tcl" in the list above; the back and menu codes differ for that vendor.
		backKey = info.hasTouch() ? (info.vendorIndex != 10 ? 8 : -8) : -8;
		menuKey = info.vendorIndex == 10 ? -41 : 10;
	}

	private static int translateKey(int keyCode, Canvas c) {
		if (keyCode == leftSoftKey) {
			return -21;
		} else if (keyCode == rightSoftKey) {
			return -22;
		} else if (keyCode == backKey) {
			return -20;
		} else if (keyCode == menuKey) {
			return -19;
		} else if (keyCode <= 30) {
			try {
				int gameCode = c.getGameAction(keyCode);
				if (gameCode == 0) {
					return -154;
				}
				return -gameCode;
			} catch (Exception ex) {
				return -154;
			}
		}
		return keyCode;
	}
}
