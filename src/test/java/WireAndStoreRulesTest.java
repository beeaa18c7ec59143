/*
 * Every test runs after Command2's name tables have been loaded once by loadTables. Three tests
 * call the program's classes directly: XteaCipher and the Command2 frames written into and read
 * back from a ByteBuffer, the markup parser and fromName, and Tokenizer's name check. Two tests
 * start the program through AppDriver with the temporary folder as its home: one to see the login
 * form refuse input, one to see RecordStorage keep data across a restart. tearDown stops any
 * program a test started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules under jobs 1-5: frames and the session cipher, the tag parser, the login form's name
 * and password checks, the record store.
 */
public class WireAndStoreRulesTest {
    /**
     * Each test gets a new empty folder, deleted afterwards; the app tests use it as the program's
     * home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by the tests that start the program, so tearDown checks for null.
     */
    private AppDriver app;

    /** The name tables, read from /c.ion as MainScreen reads them. */
    @BeforeClass
    public static void loadTables() throws Exception {
        ByteBuffer b = new ByteBuffer(WireAndStoreRulesTest.class.getResourceAsStream("/c.ion"));
        // The resource is decrypted and decoded in one step, and b then reads the plain bytes.
        b.setData(Cipher.decode(new XteaCipher(new byte[16]).decrypt(b.data, 0, b.remaining())));
        // A leading string comes before the tables; it is read and dropped.
        b.readString((byte) 1);
        Command2.loadTables(b);
    }

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** One frame off the buffer, read as SocketClient reads it. */
    private static Command2 nextFrame(ByteBuffer in) {
        // Frame layout: one type byte, an int body length, then the body, which Command2.read
        // parses according to the type.
        byte type = in.readByte();
        byte[] body = new byte[in.readInt()];
        in.readBytes(body);
        return Command2.read(new ByteBuffer(body), type);
    }

    private static ByteBuffer written(ByteBuffer b) {
        // Only the bytes up to the write position are copied, so a reader's remaining() reaches 0
        // exactly at the last frame.
        return new ByteBuffer(Arrays.copyOf(b.data, b.getPosition()));
    }

    @Test
    public void framesAndCipherRoundTrip() {
        byte[] key = "0123456789abcdef".getBytes();
        XteaCipher cipher = new XteaCipher(key);
        byte[] plain = "13 bytes long".getBytes();
        byte[] sealed = cipher.encrypt(plain, 0, plain.length);
        // XTEA works in 8-byte blocks: 13 bytes pad to 16, and the sealed form has 4 bytes more,
        // giving 20.
        assertEquals(4 + 16, sealed.length);
        assertArrayEquals(plain, cipher.decrypt(sealed, 0, sealed.length));

        // The client's writes: the empty key request, then two commands, in one buffer.
        Command2.setCodec(key);
        Command2 hello = new Command2(0);
        hello.setEncoding((byte) 0);
        Command2 login = new Command2(57);
        login.setParam(104, "alice1");
        login.setParam(68, "Xin chào");
        Command2 file = new Command2(70);
        file.setParam(86, "config/chat.t");
        ByteBuffer out = new ByteBuffer(1000);
        hello.write(out);
        login.write(out);
        file.write(out);
        ByteBuffer in = written(out);
        // The key request becomes a type-3 frame with body length 0, so nextFrame starts right
        // after it.
        assertEquals(3, in.readByte());
        assertEquals(0, in.readInt());
        Command2 first = nextFrame(in), second = nextFrame(in);
        assertEquals(0, in.remaining());
        assertEquals(57, first.commandId);
        assertEquals("alice1", first.getParam(104));
        assertEquals("Xin chào", first.getParam(68));
        assertEquals(70, second.commandId);
        assertEquals("config/chat.t", second.getParam(86));

        // The server's other frames: a file (type 1), a text (type 2), the key (type 3).
        ByteBuffer f = new ByteBuffer(100);
        // The test builds a type-1 body as 10 skipped bytes, the version label, the path, one zero
        // byte, and then the file bytes to the end.
        f.skip(10);
        f.writeString("v1", (byte) 1);
        f.writeString("services/games.png", (byte) 1);
        f.writeByte((byte) 0);
        f.writeBytes(new byte[]{7, 8, 9});
        Command2 reply = Command2.read(written(f), (byte) 1);
        assertEquals(70, reply.commandId);
        assertEquals("v1", reply.getParam(106));
        assertEquals("services/games.png", reply.getParam(86));
        assertArrayEquals(new byte[]{7, 8, 9}, reply.getBytes());
        ByteBuffer t = new ByteBuffer(100);
        t.writeUtf8("Sai mật khẩu");
        reply = Command2.read(written(t), (byte) 2);
        // A type-2 frame has no command id of its own: it reads as -2, with the text in attribute
        // 68. Type 3 reads as -3, with the raw key bytes.
        assertEquals(-2, reply.commandId);
        assertEquals("Sai mật khẩu", reply.getParam(68));
        reply = Command2.read(new ByteBuffer(key), (byte) 3);
        assertEquals(-3, reply.commandId);
        assertArrayEquals(key, reply.getBytes());
    }

    @Test
    public void tagParser() throws Exception {
        final StringBuffer seen = new StringBuffer();
        // Trace of the expected result: each tag calls onCancel, each attribute calls onConfirm,
        // and text between two tags calls onError. "head" comes before the first tag and "tail"
        // after the last, so neither is reported.
        ByteBuffer.parseMarkup("head<p>a1:1<br>a2:2<i x=\"1\" y=\"2\"/>tail", new Callback() {
            public void onError(String text) {
                seen.append("text ").append(text).append(';');
            }

            public void onConfirm(String name, String value) {
                seen.append(name).append('=').append(value).append(';');
            }

            public void onCancel() {
                seen.append("tag;");
            }
        });
        assertEquals("tag;text a1:1;tag;text a2:2;tag;x=1;y=2;", seen.toString());

        // "name" is attribute 72, the command name; unknown attributes and commands are dropped.
        Command2 chain = Command2.fromName("<cmd name=\"c57\" a11=\"0\" color=\"red\" a68=\"Xin chào\" />"
            + "<cmd name=\"nothing\" a11=\"1\" /><cmd name=\"c70\" a86=\"services/games.png\" />");
        assertEquals(57, chain.commandId);
        assertEquals("0", chain.getParam(11));
        assertEquals("Xin chào", chain.getParam(68));
        // Only a11 and a68 stay as params. "name" sets commandId, and "color" is dropped.
        assertEquals(2, ((IntHashMap) AppDriver.field(chain, "params")).keys().length);
        // The "nothing" command is dropped, so c70 follows c57 directly.
        assertEquals(70, chain.next.commandId);
        assertEquals("services/games.png", chain.next.getParam(86));
        assertNull(chain.next.next);
    }

    @Test
    public void loginFormChecksNameAndPassword() throws Exception {
        assertEquals(1, Tokenizer.checkUsername(null));
        // A 4-character name gives 1, the same result as null; the form's message asks for 5 to 32
        // characters.
        assertEquals(1, Tokenizer.checkUsername("abcd"));
        assertEquals(0, Tokenizer.checkUsername("Ab_12"));
        // A hyphen gives 2; "xin chào", with a space and an accented letter, also gives 2.
        assertEquals(2, Tokenizer.checkUsername("ab-cd"));
        assertEquals(2, Tokenizer.checkUsername("xin chào"));

        // Refused by the form, before any connection (the address is dead).
        app = AppDriver.start(tmp.getRoot(), "localhost:" + AppDriver.freePort(), "http://localhost:1/ip");
        // The 3-character password fails the form's check first.
        app.logIn("alice1", "abc");
        app.waitForBox("Mật khẩu phải có độ dài phải từ 5 đến 32 ký tự");
        app.key(AppDriver.FIRE);
        // After the box is closed, Up and a hyphen change the name, and the next box concerns the
        // account name.
        app.key(AppDriver.UP);
        app.type("-");
        app.key(AppDriver.FIRE);
        app.waitForBox("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự");
    }

    @Test
    public void recordStoreKeepsDataAndLabels() throws Exception {
        File home = tmp.getRoot();
        String address = "localhost:" + AppDriver.freePort();
        app = AppDriver.start(home, address, "http://localhost:1/ip");
        // Loaded through the running program's class loader, so the reflective calls reach the
        // class the program itself uses.
        Class<?> store = app.top().getClass().getClassLoader().loadClass("RecordStorage");
        // Records are looked up by the hash code of their name.
        int chat = "config/chat.t".hashCode();
        AppDriver.call(store, "save", "config/chat.t", "v1", new byte[]{1, 2, 3});
        // A second save under the same name replaces both the label and the data.
        AppDriver.call(store, "save", "config/chat.t", "v2", new byte[]{4, 5});
        // The "h" record is the hotline that the login form shows after the restart.
        AppDriver.call(store, "save", "h", "0", "1900".getBytes());
        assertEquals("v2", AppDriver.call(store, "getString", chat));
        // A missing record gives the label "0" and a null reader.
        assertEquals("0", AppDriver.call(store, "getString", "missing".hashCode()));
        assertNull(AppDriver.call(store, "openReader", "missing".hashCode()));

        app.stop();
        // Same home and address as before, so the records below must come from the saved store.
        app = AppDriver.start(home, address, "http://localhost:1/ip");
        store = app.top().getClass().getClassLoader().loadClass("RecordStorage");
        assertEquals("v2", AppDriver.call(store, "getString", chat));
        assertArrayEquals(new byte[]{4, 5}, (byte[]) AppDriver.call(AppDriver.call(store, "openReader", chat), "readRemaining"));
        // The login form reads the stored hotline.
        assertEquals("Hotline:1900", app.staticField("LoginScreen", "hotlineText"));
    }
}
