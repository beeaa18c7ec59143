import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the program as a user does: Main in MicroEmulator (headless) inside this JVM, against the
 * stand-in game server on free loopback ports. Each run of the program gets a class loader of its
 * own, so a restart starts from fresh statics, while the record stores stay in files under the
 * run's home folder. Input goes to the program's canvas as key and pointer events; what it shows
 * is read from its screens.
 */
final class AppDriver {
    /** Key codes as the program sees them after GameCanvas maps them. */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -8, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static final File ROOT = new File(System.getProperty("basedir", System.getProperty("user.dir")));

    /** The stand-in server in its own process. */
    static final class Server {
        final int port;
        final int httpPort;
        final File log;
        private final Process process;

        private Server(int port, int httpPort, File log, Process process) {
            this.port = port;
            this.httpPort = httpPort;
            this.log = log;
            this.process = process;
        }

        String log() throws IOException {
            return read(log);
        }

        void stop() {
            process.destroy();
        }
    }

    static Server startServer(File dir, String... options) throws Exception {
        // Both sockets stay open while the ports are picked, so the two ports differ.
        ServerSocket first = new ServerSocket(0), second = new ServerSocket(0);
        int port = first.getLocalPort(), httpPort = second.getLocalPort();
        first.close();
        second.close();
        File log = new File(dir, "server.log");
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("StandInServer");
        command.add("--port");
        command.add(String.valueOf(port));
        command.add("--http-port");
        command.add(String.valueOf(httpPort));
        command.add("--data");
        command.add(new File(ROOT, "stubs/data").getPath());
        for (String option : options) {
            command.add(option);
        }
        dir.mkdirs();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        Server server = new Server(port, httpPort, log, process);
        for (int i = 0; i < 100 && !read(log).contains("listening"); i++) {
            Thread.sleep(100);
        }
        if (!read(log).contains("listening")) {
            process.destroy();
            throw new IllegalStateException("stand-in server did not start: " + read(log));
        }
        return server;
    }

    private final URLClassLoader loader;
    private final File home;
    private boolean stopped;

    private AppDriver(File home, URLClassLoader loader) {
        this.home = home;
        this.loader = loader;
    }

    /** Starts the program with its settings pointing at the given server (or at the address). */
    static AppDriver start(File home, Server server) throws Exception {
        return start(home, "localhost:" + server.port, "http://localhost:" + server.httpPort + "/ip");
    }

    static AppDriver start(File home, String address, String addressListUrl) throws Exception {
        File settings = new File(home, "settings");
        settings.mkdirs();
        byte[] config = StandInResources.configFile(address + ";" + addressListUrl + ";19001234;1;1.0.0");
        FileOutputStream out = new FileOutputStream(new File(settings, "c.ion"));
        out.write(config);
        out.close();
        // MicroEmulator keeps the record stores under user.home; each run reads it afresh.
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        List<URL> urls = new ArrayList<URL>();
        urls.add(settings.toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("test-classes") && !entry.contains("junit") && !entry.contains("hamcrest")
                    && !entry.contains("surefire")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        final URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        final String jad = new File(ROOT, "src/main/jad/card-client.jad").getPath();
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setContextClassLoader(loader);
                try {
                    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                            (Object) new String[]{"--rms", "file", "--appclassloader", "system", "Main", "--propertiesjad", jad});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        final AppDriver app = new AppDriver(home, loader);
        app.waitFor("the game loop", new Condition() {
            public boolean holds() throws Exception {
                Object core = app.staticField("GameCore", "instance");
                return core != null && Boolean.TRUE.equals(field(core, "started"));
            }
        });
        return app;
    }

    /** Ends the program as the phone would (destroyApp); a program already ended is left as it is. */
    void stop() throws Exception {
        if (stopped) {
            return;
        }
        stopped = true;
        Object core = staticField("GameCore", "instance");
        if (core != null) {
            call(core, "destroy");
        }
        Thread.sleep(300);
    }

    // ---- what the program shows ----------------------------------------------------------------

    Object staticField(String className, String name) throws Exception {
        return field(loader.loadClass(className), name);
    }

    Object top() throws Exception {
        return call(staticField("GameCore", "instance"), "getTopScreen");
    }

    String topName() throws Exception {
        Object top = top();
        return top == null ? null : top.getClass().getName();
    }

    /** The text of the box on top (a message, question or notice), or null. */
    String boxText() throws Exception {
        Object top = top();
        if (top == null) {
            return null;
        }
        if (top.getClass().getName().equals("WaitPopup")) {
            return (String) field(top, "message");
        }
        if (isA(top, "ComponentScreen")) {
            Object content = field(top, "content");
            if (content != null && content.getClass().getName().equals("MessageBox")) {
                return (String) call(content, "getText");
            }
        }
        return null;
    }

    /** The three soft-key labels of the top screen: left, centre, right. */
    String[] softKeys() throws Exception {
        Object top = top();
        return new String[]{(String) field(top, "leftLabel"), (String) field(top, "centerLabel"), (String) field(top, "rightLabel")};
    }

    boolean isA(Object o, String className) throws Exception {
        return loader.loadClass(className).isInstance(o);
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o instanceof Class ? null : o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + o);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (IllegalArgumentException e) {
                        // an overload with other parameter types
                    }
                }
            }
        }
        throw new NoSuchMethodException(name + " in " + o);
    }

    // ---- input ----------------------------------------------------------------------------------

    /** A key as the program sees it (the constants above, or a character). */
    void key(int code) throws Exception {
        Object canvas = field(staticField("GameCore", "instance"), "canvas");
        Class<?> canvasClass = loader.loadClass("javax.microedition.lcdui.Canvas");
        int raw = code;
        if (code == LEFT_SOFT) {
            raw = (Integer) staticField("GameCanvas", "leftSoftKeyCode");
        } else if (code == RIGHT_SOFT) {
            raw = (Integer) staticField("GameCanvas", "rightSoftKeyCode");
        } else if (code < 0 && code > -9) {
            raw = (Integer) call(canvas, "getKeyCode", Integer.valueOf(-code));
        }
        Method pressed = canvasClass.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(canvas, raw);
        Method released = canvasClass.getDeclaredMethod("keyReleased", int.class);
        released.setAccessible(true);
        released.invoke(canvas, raw);
        // The game loop takes one key a frame and keeps 4 waiting at most: a slow frame must not lose one.
        for (int i = 0; i < 100 && !(Boolean) call(staticField("GameCore", "eventQueue"), "isEmpty"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Types text into the focused field, one key a character, as on a phone with a keyboard. */
    void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /** On the login form: the right soft key opens registration; the three fields, then Fire. */
    void register(String user, String password, String repeat) throws Exception {
        key(RIGHT_SOFT);
        type(user);
        key(DOWN);
        type(password);
        key(DOWN);
        type(repeat);
        key(FIRE);
    }

    /** Registers user, waits for the confirmation and closes it; the login form stays filled in. */
    void signUp(String user, String password) throws Exception {
        register(user, password, password);
        waitForBox("Đăng ký thành công");
        key(FIRE);
    }

    /** Types into the empty login form and presses Fire. */
    void logIn(String user, String password) throws Exception {
        type(user);
        key(DOWN);
        type(password);
        key(FIRE);
    }

    /** A tap at a point of the program's own (logical) screen. */
    void tap(int x, int y) throws Exception {
        swipe(x, y, x, y);
    }

    /** A press at (x, y) and the release at (toX, toY), in the program's logical coordinates. */
    void swipe(int x, int y, int toX, int toY) throws Exception {
        Object canvas = field(staticField("GameCore", "instance"), "canvas");
        int[] points = {x, y, toX, toY};
        Class<?> canvasClass = loader.loadClass("javax.microedition.lcdui.Canvas");
        for (int i = 0; i < 2; i++) {
            int px = points[2 * i], py = points[2 * i + 1];
            if (Boolean.TRUE.equals(field(canvas, "rotated"))) {
                px = (Integer) field(canvas, "logicalHeight") - points[2 * i + 1];
                py = points[2 * i];
            }
            Method m = canvasClass.getDeclaredMethod(i == 0 ? "pointerPressed" : "pointerReleased", int.class, int.class);
            m.setAccessible(true);
            m.invoke(canvas, px, py);
            Thread.sleep(150);
        }
    }

    // ---- waiting --------------------------------------------------------------------------------

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; top screen: " + describe());
    }

    void waitForScreen(final String className) throws Exception {
        waitFor(className, new Condition() {
            public boolean holds() throws Exception {
                return className.equals(topName());
            }
        });
    }

    void waitForBox(final String text) throws Exception {
        waitFor("a box with \"" + text + "\"", new Condition() {
            public boolean holds() throws Exception {
                String shown = boxText();
                return shown != null && shown.contains(text);
            }
        });
    }

    String describe() {
        try {
            String[] keys = softKeys();
            return topName() + " [" + keys[0] + " | " + keys[1] + " | " + keys[2] + "] box=" + boxText();
        } catch (Exception e) {
            return "? (" + e + ")";
        }
    }

    static String read(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line).append('\n');
            }
        } finally {
            in.close();
        }
        return text.toString();
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
