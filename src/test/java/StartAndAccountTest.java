import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1-5 of issue 10: start, log in, register, forgotten password, lobby and log out. */
public class StartAndAccountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppDriver.Server server;
    private AppDriver app;

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            app.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    private File home() {
        return new File(tmp.getRoot(), "home");
    }

    private String log() throws Exception {
        return AppDriver.read(server.log);
    }

    /** Right soft key on the login form, the three fields, Fire. */
    private void register(String user, String password, String repeat) throws Exception {
        app.key(AppDriver.RIGHT_SOFT);
        app.type(user);
        app.key(AppDriver.DOWN);
        app.type(password);
        app.key(AppDriver.DOWN);
        app.type(repeat);
        app.key(AppDriver.FIRE);
    }

    /** Types into the empty login form and presses Fire. */
    private void logIn(String user, String password) throws Exception {
        app.type(user);
        app.key(AppDriver.DOWN);
        app.type(password);
        app.key(AppDriver.FIRE);
    }

    /** Registers an account, closes the confirmation and starts the program afresh. */
    private void registerAndRestart(String user, String password) throws Exception {
        register(user, password, password);
        app.waitForBox("Đăng ký thành công");
        app.stop();
        app = AppDriver.start(home(), server);
    }

    private Object loginField(int index) throws Exception {
        Object form = AppDriver.field(app.top(), "form");
        return AppDriver.call(AppDriver.call(form, "getItems"), "get", index);
    }

    @Test
    public void startConnectsThroughTheAddressListAndAlertsWhenItIsUsedUp() throws Exception {
        server = AppDriver.startServer(tmp.getRoot());
        String dead = "localhost:" + AppDriver.freePort();
        app = AppDriver.start(home(), dead, "http://localhost:" + server.httpPort + "/ip");
        app.waitForScreen("LoginScreen");
        register("alice1", "secret1", "secret1");
        // The refused address gave way to the listed one: key exchange, then the request.
        app.waitForBox("Đăng ký thành công tài khoản alice1");
        assertTrue(log().contains("address list: localhost:" + server.port));
        assertTrue(log().contains("-> <cmd name=\"c67\""));
        app.stop();

        app = AppDriver.start(new File(tmp.getRoot(), "other"), dead, "http://localhost:" + AppDriver.freePort() + "/ip");
        register("bobby1", "secret1", "secret1");
        app.waitForBox("Tạm thời không thể kết nối tới server");
    }

    @Test
    public void logInRefusalsAndRememberedForm() throws Exception {
        server = AppDriver.startServer(tmp.getRoot());
        app = AppDriver.start(home(), server);
        logIn("abc", "secret1");
        app.waitForBox("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự");
        app.key(AppDriver.FIRE);
        registerAndRestart("alice1", "secret1");
        logIn("Alice1", "secret1");
        app.waitForScreen("GameMenuScreen");
        assertTrue(log().contains("a104=\"alice1\""));
        assertFalse(log().contains("a104=\"abc\""));

        app.stop();
        app = AppDriver.start(home(), server);
        app.waitForScreen("LoginScreen");
        assertEquals("alice1", AppDriver.call(loginField(0), "getLabel"));
        assertEquals("secret1", AppDriver.call(loginField(1), "getLabel"));
        assertEquals(Boolean.TRUE, AppDriver.field(loginField(2), "checked"));
        // The remembered password with one more letter.
        app.key(AppDriver.DOWN);
        app.type("x");
        app.key(AppDriver.FIRE);
        app.waitForBox("Sai mật khẩu");
    }

    @Test
    public void registerRefusesAMismatchedRepeat() throws Exception {
        server = AppDriver.startServer(tmp.getRoot());
        app = AppDriver.start(home(), server);
        register("alice1", "secret1", "secret2");
        app.waitForBox("Mật khẩu nhập lại không khớp");
        assertFalse(log().contains("c67"));
        app.key(AppDriver.FIRE);
        app.key(AppDriver.RIGHT_SOFT);
        register("alice1", "secret1", "secret1");
        app.waitForBox("Đăng ký thành công tài khoản alice1");
        assertTrue(log().contains("a104=\"alice1\"") && log().contains("a78=\"secret1\""));
    }

    @Test
    public void forgottenPasswordSendsTheServersSms() throws Exception {
        File outbox = new File(tmp.getRoot(), "sms.txt");
        System.setProperty("sms.outbox", outbox.getPath());
        server = AppDriver.startServer(tmp.getRoot(), "--sms", "8123");
        app = AppDriver.start(home(), server);
        registerAndRestart("alice1", "secret1");
        // Menu → "Quên mật khẩu ?" → name → Gửi
        app.keys(AppDriver.LEFT_SOFT, AppDriver.DOWN, AppDriver.FIRE);
        app.type("alice1");
        app.key(AppDriver.FIRE);
        app.waitForBox("cần gửi tin đến số 8123");
        app.key(AppDriver.FIRE);
        app.waitForBox("đã gửi tin nhắn thành công");
        assertEquals("8123\tMK alice1\n", AppDriver.read(outbox));
    }

    @Test
    public void lobbyShowsTheServiceGridAndLogsOut() throws Exception {
        server = AppDriver.startServer(tmp.getRoot());
        app = AppDriver.start(home(), server);
        registerAndRestart("alice1", "secret1");
        logIn("alice1", "secret1");
        app.waitForScreen("GameMenuScreen");
        final Object items = AppDriver.call(AppDriver.field(app.top(), "currentScreen"), "getItems");
        assertEquals(8, AppDriver.call(items, "size"));
        assertEquals("Games", AppDriver.field(AppDriver.call(items, "get", 0), "label"));
        assertEquals("Chợ quê", AppDriver.field(AppDriver.call(items, "get", 1), "label"));
        app.waitFor("the service icons", new AppDriver.Condition() {
            public boolean holds() throws Exception {
                for (int i = 0; i < 8; i++) {
                    if (AppDriver.field(AppDriver.call(items, "get", i), "icon") == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertTrue(log().contains("a86=\"services/banghoi.png\""));
        assertTrue(log().contains("-> <cmd name=\"c97\""));

        app.key(AppDriver.RIGHT_SOFT);
        app.waitForBox("muốn đăng xuất");
        app.key(AppDriver.FIRE);
        app.waitForBox("Đã ngắt kết nối");
        assertTrue(log().contains("-> <cmd name=\"c25\""));
        app.key(AppDriver.FIRE);
        app.waitForScreen("LoginScreen");
        assertNotNull(loginField(0));
    }
}
