/*
 * Game thread that owns the screen stack and runs a frame loop of about 20 frames per second.
 * Other threads feed it through three queues: key and pointer events through enqueue, and packets
 * and failures through postPacket, postText and postFailure. Each frame it handles at most one
 * input event on the top screen, then either waits on a delayed packet or takes one packet or
 * failure, checks the connection timeout, repaints the stack into the canvas buffer, and asks the
 * canvas to show it. Screens are GameSettings objects kept bottom to top; index 0 is the base,
 * which the clean-up methods never remove.
 */
package com.zalvano.core;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.Command2;
import unnamed.NetworkClient;
import unnamed.ObjectList;
import unnamed.ObjectQueue;
import unnamed.TimedScreen;
import unnamed.VietnameseTextBox;
import unnamed.WaitDialog;

public abstract class GameCore extends Thread {

	protected NetworkClient display;
	public static GameCore instance;
	/**
	 * pauseLock is what the loop waits on while paused; queueLock guards only messageQueue, while
	 * the packet and text queues are guarded by this object.
	 */
	private static Object pauseLock = new Object();
	private static Object queueLock = new Object();
	private static boolean paused = false;
	public boolean started;
	private boolean running = false;
	private GameCanvas canvas;
	private ObjectList screens = new ObjectList(3);
	private IOnlineMidlet midlet;

	private static final ObjectQueue messageQueue = new ObjectQueue(4);
	private static final ObjectQueue packetQueue = new ObjectQueue(10);
	private static final ObjectQueue textQueue = new ObjectQueue(3);
	/**
	 * Sampled once per frame, so every reader within a frame sees the same value.
	 */
	private static long now;
	public static long getTime() {
		return now;
	}

	private static long frameTime;
	public static long getFrameTime() {
		return frameTime;
	}

	public abstract void handleAlert(Command2 packet, String message,
			boolean forceRegister);

	private static long timeoutAt;
	private static long timeout = 20000;
	public static boolean globalFlag = false;

	public static void setTimeout(long value) {
		timeout = value;
	}

	public final IOnlineMidlet getMidlet() {
		return midlet;
	}
	public static void resetTimeout() {
		timeoutAt = 0;
	}

	public static void startTimeout() {
		// Arms the timeout only when none is running, so repeated calls do not push the deadline
		// back; at now 1000 with the default 20000 it fires after 21000.
		if (timeoutAt == 0) {
			timeoutAt = now + timeout;
		}
	}

	public void setDisplay(NetworkClient display) {
		this.display = display;
		GameSettings.setDisplay(display);
	}

	public GameCore(IOnlineMidlet midlet) {
		this.midlet = midlet;
		started = false;
		instance = this;
		setPriority(Thread.MAX_PRIORITY);
	}

	public final void showDisplayable(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	public abstract void init();

	public abstract void paintGame(Graphics g);

	public final boolean offerPacket(Command2 pc) {
		if (pc != null) {
			int screenIdx = screens.size();
			// Screens are asked from top to bottom and the first that accepts the packet ends the
			// search; handlePacket gets it only if none does. A null packet counts as handled.
			while (--screenIdx >= 0) {
				if (((GameSettings) screens.get(screenIdx)).onMessage(pc)) {
					return true;
				}
			}
			return handlePacket(pc);
		}
		return true;
	}

	public abstract boolean handlePacket(Command2 pc);

	public abstract void onPacket(Command2 pc);

	public abstract void onError(byte error, String response);

	public abstract void cleanup();

	private static Message pollMessage() {
		synchronized (queueLock) {
			return (Message) messageQueue.dequeue();
		}
	}

	private synchronized Message nextMessage() {
		// Packets always go before queued text and failures.
		if (!packetQueue.isEmpty()) {
			return (Message) packetQueue.dequeue();
		}
		return (Message) textQueue.dequeue();
	}

	public final void run() {
		GameCanvas.detectPhone(new com.zalvano.core.PhoneInfo(canvas));
		VietnameseTextBox.altInputEnabled = !GameCanvas.hasTouch
				&& !GameCanvas.hasPointerEvents;
		init();
		running = true;
		started = true;
		while (running) {
			try {
				waitIfPaused();
				GameCore.frameTime = now;
				// frameTime becomes the milliseconds since the previous frame; on the first frame
				// now is still 0, so it holds the whole clock value.
				GameCore.frameTime = (GameCore.now = System
						.currentTimeMillis()) - GameCore.frameTime;
				GameCore core = (GameCore) this;
				Message msg;
				if ((msg = pollMessage()) != null) {
					GameSettings topScreen = (GameSettings) core.getTopScreen();
					if (msg.kind == Message.KEYE_EVT) {
						topScreen.onKeyPressed(msg.arg1);
					} else {
						topScreen.dispatchEvent(msg.code, msg.arg1, msg.arg2);
					}
				}
				if (core.pendingPacket != null) {
					// While a delayed packet is pending, no other packet or failure is taken and
					// the timeout is not checked.
					if (now < core.pendingUntil) {
						// Do nothing while waiting for the end of the waiting
						// interval
					} else {
						core.dispatchPacket(core.pendingPacket);
					}
				} else {
					if ((msg = core.nextMessage()) != null) {
						if (msg.kind == Message.FAIL_EVT) {
							core.onError(msg.code, msg.text);
						} else {
							core.display.markBusy();
							core.dispatchPacket(msg.payload);
						}
					} else if (timeoutAt != 0) {
						// The timeout is checked only when both queues are empty.
						if (now > timeoutAt) {
							core.display
									.disconnect(
											(byte) -4,
											"Không còn kết nối tới server. vui lòng đăng nhập lại...");
						}
					}
				}
				Graphics g = canvas.getBufferGraphics();
				core = this;

				GameSettings topMost = (GameSettings) core.screens.last();
				GameSettings bottomMost = (GameSettings) core.screens.get(0);
				if (topMost != bottomMost) {
					// With an overlay base, every frame repaints all screens under the top one
					// except TimedScreen instances; otherwise the lower screens are repainted only
					// once after a push or removal.
					if (bottomMost.isOverlay()) {
						GameSettings f = null;
						for (int i = 0, n = core.screens.size() - 1; i < n; ++i) {
							f = (GameSettings) core.screens.get(i);
							if (!(f instanceof TimedScreen)) {
								f.paint(g);
							}
						}
					} else if (core.needsRedraw) {
						core.needsRedraw = false;
						GameSettings s = null;
						int screenIdx = core.screens.size();
						while (--screenIdx >= 0) {
							s = (GameSettings) core.screens.get(screenIdx);
							if (!(s instanceof TimedScreen)) {
								break;
							}
						}
						// Repaints only when the highest non-TimedScreen is not already the top;
						// the screens below it, then it, then paintGame are drawn under the top
						// screen.
						if (screenIdx >= 0 && s != topMost) {
							for (int i = 0; i < screenIdx; ++i) {
								((GameSettings) core.screens.get(i)).paint(g);
							}
							s.paint(g);

							core.paintGame(g);
						}
					}
				}
				topMost.drawScreen(g);
				core.paintOverlay(g);
				canvas.requestRepaint();
				try {
					// Keeps a 50 ms frame: a frame that took 30 ms sleeps 20, and one that took 60
					// ms still sleeps 2.
					long sleeptime = 50 + now - System.currentTimeMillis();
					Thread.sleep(sleeptime > 0 ? sleeptime : 2);
				} catch (InterruptedException ignore) {
				} // 1/20s
			} catch (Throwable t) {
				t.printStackTrace();
				// An error in a frame does not stop the loop; it is queued as failure 5 and
				// reaches onError on a later frame.
				postFailure((byte) 5, "error at core process...", t);
			}
		}
	}

	public final void sendKey(int keyCode) {
		enqueue(new Message((byte) Message.KEYE_EVT, keyCode));
	}

	public final void sendPointer(byte code, int x, int y) {
		enqueue(new Message(code, x, y));
	}

	private static void enqueue(Message message) {
		synchronized (queueLock) {
			int n = messageQueue.size();
			// 21 is a pointer release and 22 a drag, as sent by GameCanvas.
			if (message.code == 21) {
				// a release drops the pointer moves still waiting in the queue
				while (--n >= 0) {
					Message m = (Message) messageQueue.dequeue();
					if (m.code != 22) {
						messageQueue.enqueue(m);
					}
				}
			} else if (n >= 4) {
				// a full queue loses its oldest event; a pending press is kept
				// and everything queued after it is dropped
				Message m = (Message) messageQueue.dequeue();
				// For example, a queue of press, drag, drag, drag plus a new drag ends up as the
				// press followed by the new drag.
				if (m.code == 20) {
					messageQueue.clear();
					messageQueue.enqueue(m);
				}
			}
			messageQueue.enqueue(message);
		}
	}

	public final synchronized void postPacket(Command2 packet) {
		packetQueue.enqueue(new Message(packet));
	}

	public final synchronized void postText(byte error, String text) {
		textQueue.enqueue(new Message(error, text));
	}

	public final synchronized void postFailure(byte code, String message,
			Throwable error) {
		textQueue.enqueue(new Message(code, message, error));
	}

	public static void waitIfPaused() {
		synchronized (pauseLock) {
			if (paused) {
				try {
					pauseLock.wait();
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	public final void resumeGame() {
		timeoutAt = 0;
		// The first call creates and shows the canvas and starts this thread; later calls only
		// wake a paused loop.
		if (paused) {
			paused = false;
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		} else if (!started) {
			canvas = midlet.getCanvasInstance(this);
			Display.getDisplay(midlet).setCurrent(canvas);
			start();
		}
	}

	public final void pauseGame() {
		paused = true;
		midlet.notifyPaused();
	}

	public final void destroyGame() {
		// The loop ends after its current frame, while cleanup runs at once on the calling thread.
		running = false;
		cleanup();
		midlet.notifyDestroyed();
	}

	public abstract void paintCanvas(Graphics g, int width, int height);

	public final void ensureCurrent() {
		if (Display.getDisplay(midlet).getCurrent() != canvas) {
			canvas.setFullScreenMode(true);
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static String getPhoneVendor() {
		return GameCanvas.phoneVendor;
	}

	public static boolean hasPointerEvents() {
		return GameCanvas.hasPointerEvents;
	}

	public static boolean hasTouch() {
		return GameCanvas.hasTouch;
	}

	private void dispatchPacket(Command2 pc) {
		int screenIdx = this.screens.size();
		while (--screenIdx >= 0) {
			if (((GameSettings) this.screens.get(screenIdx))
					.handleResponse(pc)) {
				break;
			}
		}
		if (screenIdx < 0) {
			onPacket(pc);
		}
		// After the head packet, the chained packets are dispatched in order until one carries
		// attribute 15; that one is kept as pendingPacket, and run dispatches it once now passes
		// the stored time, continuing the chain from there.
		Command2 nxt = pc.next;
		while (nxt != null) {
			String waitTime = nxt.getAttribute(15);
			if (waitTime != null) {
				// stall on to this packet for the given duration
				pendingUntil = now + Long.parseLong(waitTime);
				pendingPacket = nxt;
				return;
			}
			screenIdx = this.screens.size();
			while (--screenIdx >= 0) {
				if (((GameSettings) this.screens.get(screenIdx))
						.handleResponse(nxt)) {
					break;
				}
			}
			if (screenIdx < 0) {
				onPacket(nxt);
			}
			nxt = nxt.next;
		}
		// nxt is null here, so any pending packet is cleared.
		pendingPacket = nxt;
	}

	public final void popScreen(GameSettings f) {
		if (f != null) {
			this.clearScreens();
			// Index 0 is the old base; it is deactivated before f is placed at the bottom.
			GameSettings top = (GameSettings) this.screens.get(0);
			if (top != null) {
				top.deactivate();
			}
			this.screens.placeFirst(f, 0);
			f.relayout();
		}
	}

	protected void paintOverlay(Graphics g) {
	}

	private void paintScreens(Graphics g) {
		GameSettings fr;
		for (int i = 0, n = screens.size(); i < n; ++i) {
			fr = (GameSettings) screens.get(i);
			// paintGame runs just before the top screen, so game content lies over the lower
			// screens and under the top one.
			if (i == n - 1) {
				this.paintGame(g);
			}
			fr.drawScreen(g);
		}
	}

	public final GameSettings getTopScreen() {
		return (GameSettings) screens.last();
	}

	public final void removeTransients() {
		int n = this.screens.size();
		// Stops at index 1, so the base is kept; only WaitDialog screens are removed, and they are
		// not deactivated.
		while (--n > 0) {
			if (screens.get(n) instanceof WaitDialog) {
				this.screens.removeAt(n);
			}
		}
		paintScreens(canvas.getBufferGraphics());
	}

	public final void clearScreens() {
		int n = this.screens.size();
		while (--n > 0) {
			((GameSettings) screens.get(n)).deactivate();
			this.screens.removeAt(n);
		}
	}

	public final void removeDialogs() {
		int n = this.screens.size();
		while (--n > 0) {
			GameSettings f = (GameSettings) screens.get(n);
			if (f instanceof TimedScreen) {
				f.deactivate();
				this.screens.removeAt(n);
			}
		}
	}

	public final int getScreenCount() {
		return screens.size();
	}

	public final void pushScreen(GameSettings f) {
		if (f != null) {
			removeTransients();
			this.needsRedraw = true;
			screens.add(f);
			f.relayout();
			paintScreens(canvas.getBufferGraphics());
		}
	}

	private boolean needsRedraw;

	public final void replaceScreen(GameSettings f) {
		int i = this.screens.indexOf(f);
		// The base at index 0 and screens not in the stack are left alone.
		if (i > 0) {
			needsRedraw = true;
			f.deactivate();
			this.screens.removeAt(i);
			paintScreens(canvas.getBufferGraphics());
		}
	}

	private Command2 pendingPacket;
	private long pendingUntil;

	public final void openUrl(String url) throws ConnectionNotFoundException {
		midlet.platformRequest(url);
	}

	public final void callPhone(String phoneNumber) throws ConnectionNotFoundException {
		midlet.platformRequest("tel:" + phoneNumber);
	}

	public final String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}
	public final GameSettings getBaseScreen() {
		return (GameSettings) screens.get(0);
	}
}
