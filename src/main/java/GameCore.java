/*
 * Runs one game thread that owns a stack of GameView screens and drives a frame loop: each pass
 * takes at most one input event, then either resumes a delayed reply chain, handles one queued
 * request or message, or checks the connection timeout, then paints the stack into the canvas
 * buffer and sleeps out the rest of a 50 ms frame. Other threads feed the loop through the post
 * methods, which fill three bounded queues. resumeGame creates the canvas and starts the thread on
 * its first call and wakes the loop after pause. Input and replies go to screens from the top of
 * the stack down, then fall back to the subclass.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply setup, painting and the fallback handlers; the constructor publishes the
 * newest instance in the static instance field.
 */
public abstract class GameCore extends Thread
{
    /**
     * Connection object the loop pauses before dispatching a queued request and disconnects once
     * the timeout deadline passes.
     */
    protected SocketClient screen;
    public static GameCore instance;
    /**
     * Monitor that waitIfPaused blocks on while paused is true and that resumeGame notifies.
     */
    private static Object pauseLock = new Object();
    /**
     * Guards eventQueue between posting threads and pollEvent.
     */
    private static Object queueLock = new Object();
    private static boolean paused = false;

    boolean started;
    private boolean running = false;
    private GameCanvas canvas;
    /**
     * Index 0 holds the base screen and the last entry the top screen; dispatch and reply handling
     * walk it from the top down.
     */
    private ObjectList stack = new ObjectList(3);
    private MIDlet midlet;
    private static final ObjectQueue eventQueue = new ObjectQueue(4);
    private static final ObjectQueue requestQueue = new ObjectQueue(10);
    private static final ObjectQueue messageQueue = new ObjectQueue(3);

    /**
     * Timestamp taken at the start of each loop pass; it is the shared clock for the timeout,
     * delayed replies and item blinking.
     */
    private static long lastTime;
    /**
     * Zero means no timeout is armed.
     */
    private static long timeoutDeadline;
    private static long timeoutMillis = 20000L;
    /**
     * Rest of a reply chain held until requestDeadline; while it is set, no new request or message
     * is polled.
     */
    private Command2 pendingRequest;
    private long requestDeadline;
    /**
     * Set when a screen is pushed or removed so the next frame repaints what lies under the top
     * screen once.
     */
    private boolean needsRepaint;

    /* ── accessors ─────────────────────────────────────────────────────────── */

    public static long getLastTime() { return lastTime; }

    public static void setTimeoutMillis(long ms) { timeoutMillis = ms; }

    public static void resetTimeout() { timeoutDeadline = 0L; }

    /**
     * Arms only when not already armed, so repeated calls do not push the deadline back; with
     * lastTime 1000 and the default 20000 ms the deadline is 21000, and the first idle pass after
     * that disconnects.
     */
    public static void startTimeout() {
        if (timeoutDeadline == 0L) {
            timeoutDeadline = lastTime + timeoutMillis;
        }
    }

    public void setScreen(SocketClient btn) {
        this.screen = btn;
        GameView.setScreenManager(btn);
    }

    public GameCore(MIDlet midlet) {
        this.midlet = midlet;
        this.started = false;
        instance = this;
        this.setPriority(Thread.MAX_PRIORITY);
    }

    public final void showDisplayable(Displayable disp) {
        Display.getDisplay(midlet).setCurrent(disp);
    }

    /* ── abstract API for subclasses ───────────────────────────────────────── */

    public abstract void init();

    public abstract void paint(Graphics gfx);

    /* ── event dispatch ────────────────────────────────────────────────────── */

    public final boolean dispatchEvent(Command2 cmd) {
        if (cmd != null) {
            int i = stack.size();
            while (--i >= 0) {
                GameView view = (GameView) stack.get(i);
                if (view.handleCommand(cmd)) return true;
            }
            return handleEvent(cmd);
        }
        return true;
    }

    public abstract boolean handleEvent(Command2 cmd);
    public abstract void onRequest(Command2 cmd);
    public abstract void onMessage(byte type, String msg);
    public abstract void onStop();

    /* ── queue helpers ─────────────────────────────────────────────────────── */

    private static Packet pollEvent() {
        synchronized (queueLock) {
            return (Packet) eventQueue.dequeue();
        }
    }

    /**
     * Synchronized on this, like postRequest, postMessage and postError, so queued requests are
     * always drained before any message.
     */
    private synchronized Packet pollRequest() {
        if (!requestQueue.isEmpty()) {
            return (Packet) requestQueue.dequeue();
        }
        return (Packet) messageQueue.dequeue();
    }

    /* ── main game loop ────────────────────────────────────────────────────── */

    public final void run()
    {
        PlatformInfo _platform = new PlatformInfo(canvas);
        if (_platform.platformName == null) {
            // When detection gives no name, platformId indexes this table; the later checks use id
            // 10 as a special case.
            _platform.platformName = (new String[] { "NA", "motorola", "nokia", "sonyericsson", "siemens", "samsung", "lg", "intent", "sun", "qmobile", "tcl" })[_platform.platformId];
        }
        GameCanvas.appTitle = _platform.platformName;
        GameCanvas.pointerEnabled = _platform.isNumericOnly();
        GameCanvas.leftSoftKeyCode = _platform.getLeftSoftKey();
        GameCanvas.rightSoftKeyCode = _platform.getRightSoftKey();
        // okKeyCode is 8 on numeric-only platforms other than id 10 and -8 otherwise; backKeyCode
        // is -41 for id 10 and 10 otherwise.
        GameCanvas.okKeyCode = _platform.isNumericOnly() && _platform.platformId != 10 ? 8 : -8;
        GameCanvas.backKeyCode = _platform.platformId == 10 ? -41 : 10;
        TextInput.altInputEnabled = !GameCanvas.pointerEnabled && !GameCanvas.pointerSupported;

        // Subclass setup runs on the game thread before running and started are set, so it
        // precedes the first frame.
        init();
        running = true;
        started = true;

        while (running)
        {
            try {
                waitIfPaused();
                lastTime = System.currentTimeMillis();
                Packet evt;
                if ((evt = pollEvent()) != null)
                {
                    GameView topScreen = getTopScreen();
                    // Type 10 packets, as built by postEventCode, go to the soft-key handler with
                    // their position field; all others go to handleInput.
                    if (evt.type == 10) {
                        topScreen.handleSoftKey(evt.position);
                    } else {
                        topScreen.handleInput(evt.code, evt.position, evt.length);
                    }
                }

                Packet req;
                // A pending chain blocks the request and message queues until its deadline is
                // reached.
                if (pendingRequest != null) {
                    if (lastTime >= requestDeadline) {
                        dispatchRequest(pendingRequest);
                    }
                } else if ((req = pollRequest()) != null) {
                    // Only type 15 packets go to onMessage; any other packet is dispatched as a
                    // request after the connection is paused.
                    if (req.type == 15) {
                        onMessage(req.code, req.text);
                    } else {
                        screen.pause();
                        dispatchRequest(req.request);
                    }
                } else if (timeoutDeadline != 0L && lastTime > timeoutDeadline) {
                    screen.disconnect((byte)-4, "Không còn kết nối tới server. vui lòng đăng nhập lại...");
                }

                Graphics g = canvas.getBufferGraphics();
                GameView top = (GameView) stack.peek();
                GameView base = (GameView) stack.get(0);

                // With only the base screen, just the top paints. If the base is active, every
                // screen under the top except ComponentScreens repaints its background each frame.
                // Otherwise, after a push or remove, the topmost non-ComponentScreen is found: for
                // [A, B, C] with only C a ComponentScreen, A and B backgrounds and the subclass
                // paint run; if that screen is the top itself, nothing extra is drawn.
                if (top != base) {
                    if (base.isActive()) {
                        int count = stack.size() - 1;
                        for (int j = 0; j < count; j++) {
                            GameView ov = (GameView) stack.get(j);
                            if (!(ov instanceof ComponentScreen)) {
                                ov.paintBackground(g);
                            }
                        }
                    } else if (needsRepaint) {
                        needsRepaint = false;
                        int k = stack.size();
                        while (--k >= 0) {
                            GameView ov = (GameView) stack.get(k);
                            if (!(ov instanceof ComponentScreen)) {
                                if (ov != top) {
                                    for (int m = 0; m < k; m++) {
                                        ((GameView) stack.get(m)).paintBackground(g);
                                    }
                                    ov.paintBackground(g);
                                    paint(g);
                                }
                                break;
                            }
                        }
                    }
                }
                // The top screen always paints last, then the frame hook; serviceRepaints flushes
                // the canvas before the loop sleeps.
                top.paint(g);
                paintFrame(g);
                canvas.repaintPending = true;
                canvas.repaint();
                canvas.serviceRepaints();

                try {
                    // Targets 50 ms per pass: a pass that took 30 ms sleeps 20; one that took 60
                    // ms gives -10 and sleeps 2, so the thread still yields.
                    long elapsed = 50L + lastTime - System.currentTimeMillis();
                    Thread.sleep(elapsed > 0L ? elapsed : 2L);
                } catch (InterruptedException interruptedexception) {
                }
            } catch (Exception exception) {
                // Any exception from a pass becomes a type 5 error message so the loop keeps
                // running.
                postError((byte)5, "error at core process...", exception);
            }
        }
    }

    /* ── posting helpers ───────────────────────────────────────────────────── */

    final void postEventCode(int code) {
        enqueue(new Packet((byte) 10, code));
    }

    final void postEvent(byte type, int code, int extra) {
        enqueue(new Packet(type, code, extra));
    }

    /**
     * Codes 20, 21 and 22 are the values TouchList treats as press, release and drag. A release
     * rotates the whole queue once, dropping queued drags. Otherwise a queue already holding 4
     * loses its oldest entry, but if that entry is a press the rest is cleared and the press kept:
     * [20,22,22,22] plus a drag becomes [20,22].
     */
    private static void enqueue(Packet evt) {
        synchronized (queueLock) {
            int remaining = eventQueue.size();
            if (evt.code == 21) {
                while (--remaining >= 0) {
                    Packet old = (Packet) eventQueue.dequeue();
                    if (old.code != 22) {
                        eventQueue.enqueue(old);
                    }
                }
            } else if (remaining >= 4) {
                Packet first = (Packet) eventQueue.dequeue();
                if (first.code == 20) {
                    eventQueue.clear();
                    eventQueue.enqueue(first);
                }
            }
            eventQueue.enqueue(evt);
        }
    }

    /**
     * Synchronized on this so it cannot interleave with pollRequest.
     */
    public final synchronized void postRequest(Command2 cmd) {
        requestQueue.enqueue(new Packet(cmd));
    }

    public final synchronized void postMessage(byte type, String text) {
        messageQueue.enqueue(new Packet(type, text));
    }

    public final synchronized void postError(byte type, String text, Throwable err) {
        messageQueue.enqueue(new Packet(type, text, err));
    }

    /* ── lifecycle ─────────────────────────────────────────────────────────── */

    public static void waitIfPaused() {
        // Blocks the calling thread until resumeGame() calls notifyAll.
        synchronized (pauseLock) {
            // Waits once rather than in a loop; any notify or interrupt lets the caller continue.
            if (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException interruptedexception) {
                }
            }
        }
    }

    /**
     * Clears any armed timeout; the first call while not paused and not started creates the
     * canvas, shows it and starts the thread, and run then sets started.
     */
    public final void resumeGame() {
        timeoutDeadline = 0L;
        if (paused) {
            // paused is cleared before notifying so the woken thread does not wait again on its
            // next pass.
            paused = false;
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        } else if (!started) {
            canvas = new GameCanvas(this);
            Display.getDisplay(midlet).setCurrent(canvas);
            start();
        }
    }

    /**
     * Only sets the flag; the loop stops at its next waitIfPaused call.
     */
    public final void pause() {
        paused = true;
        midlet.notifyPaused();
    }

    /**
     * The loop exits after finishing its current pass; onStop runs before the MIDlet is destroyed.
     */
    public final void destroy() {
        running = false;
        onStop();
        midlet.notifyDestroyed();
    }

    protected abstract void paintOverlay(Graphics g, int w, int h);

    public final void enableFullScreen() {
        // Switches to full screen only when the canvas is not already showing.
        if (Display.getDisplay(midlet).getCurrent() != canvas) {
            canvas.setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    public static String getPlatform() { return GameCanvas.appTitle; }

    public static boolean isSupported() { return GameCanvas.pointerSupported; }

    public static boolean isPlatformFlag() { return GameCanvas.pointerEnabled; }

    /* ── request / response ────────────────────────────────────────────────── */

    private void dispatchRequest(Command2 cmd) {
        // First pass: find the first handler for cmd
        int i = stack.size();
        while (--i >= 0) {
            if (((GameView) stack.get(i)).handleServerReply(cmd)) break;
        }
        if (i < 0) onRequest(cmd);

        // Chain additional commands until one asks for a delay
        Command2 chain = cmd.next;
        while (chain != null) {
            String delay = chain.getParam(15);
            if (delay != null) {
                requestDeadline = lastTime + Long.parseLong(delay);
                break;
            }
            int j = stack.size();
            while (--j >= 0) {
                if (((GameView) stack.get(j)).handleServerReply(chain)) break;
            }
            if (j < 0) onRequest(chain);
            chain = chain.next;
        }
        pendingRequest = chain;
    }

    /* ── screen stack management ───────────────────────────────────────────── */

    public final void setTopScreen(GameView view) {
        // Replaces the base screen: all screens above it are removed, the old base gets onEnter
        // and the new one onExit. Across the stack methods, onEnter is called on a screen leaving
        // the stack and onExit on one joining it.
        if (view != null) {
            clearScreens();
            GameView base = (GameView) stack.get(0);
            if (base != null) {
                base.onEnter();
            }
            stack.setFirst(view, 0);
            view.onExit();
        }
    }

    protected void paintFrame(Graphics g) {}

    public final GameView getTopScreen() {
        return (GameView) stack.peek();
    }

    /**
     * Walks from the top down so removing an entry does not shift unvisited indices; stops before
     * index 0, so the base is never removed, and removed popups get no onEnter call.
     */
    public final void removeTransients() {
        int i = stack.size();
        while (--i > 0) {
            if (stack.get(i) instanceof WaitPopup) {
                stack.removeAt(i);
            }
        }
    }

    /**
     * Removes every screen above the base, top first.
     */
    public final void clearScreens() {
        int i = stack.size();
        while (--i > 0) {
            GameView view = (GameView) stack.get(i);
            view.onEnter();
            stack.removeAt(i);
        }
    }

    /**
     * Like clearScreens but removes only ComponentScreens above the base.
     */
    public final void removeOverlays() {
        int i = stack.size();
        while (--i > 0) {
            GameView view = (GameView) stack.get(i);
            if (view instanceof ComponentScreen) {
                view.onEnter();
                stack.removeAt(i);
            }
        }
    }

    public final int getScreenCount() {
        return stack.size();
    }

    /**
     * Waiting popups are dropped before the new screen goes on top.
     */
    public final void pushScreen(GameView view) {
        if (view != null) {
            removeTransients();
            needsRepaint = true;
            stack.add(view);
            view.onExit();
        }
    }

    /**
     * Index 0 and any index below it are ignored, so the base screen cannot be removed this way.
     */
    public final void removeScreen(GameView view) {
        int idx = stack.indexOf(view);
        if (idx > 0) {
            needsRepaint = true;
            view.onEnter();
            stack.removeAt(idx);
        }
    }

    public final void openUrl(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    public final void callPhone(String number) throws ConnectionNotFoundException {
        // Uses the tel: URI scheme so the platform offers to dial the number.
        midlet.platformRequest("tel:" + number);
    }

    public final String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public final GameView getBaseScreen() {
        return (GameView) stack.get(0);
    }
}
