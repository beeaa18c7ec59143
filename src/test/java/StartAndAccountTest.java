/*
 * Runs the program from start through login, registration, password recovery, the lobby and
 * logout, checking both what the screens show and what the server logs. registerAndRestart creates
 * an account and restarts the program with the same home, so the next steps begin at a fresh login
 * screen. loginField reads the login form by position: 0 is the name, 1 the password, 2 the
 * remember box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** Jobs 1-5 of the README: start, log in, register, forgotten password, lobby and log out. */
public class StartAndAccountTest extends JobTestBase {
    private AppDriver app;

    /** Registers an account, closes the confirmation and starts the program afresh. */
    private void registerAndRestart(String user, String password) throws Exception {
        app.register(user, password, password);
        app.waitForBox("Đăng ký thành công");
        app.stop();
        app = start("home");
    }

    private Object loginField(int index) throws Exception {
        Object form = AppDriver.field(app.top(), "form");
        return AppDriver.call(AppDriver.call(form, "getItems"), "get", index);
    }

    @Test
    public void startConnectsThroughTheAddressListAndAlertsWhenItIsUsedUp() throws Exception {
        // The program starts with an address that refuses connections and then the URL of the
        // address list, so it has to fall back to the list to reach the server.
        String addressList = "http://localhost:" + server().httpPort + "/ip";
        String dead = "localhost:" + AppDriver.freePort();
        app = start("home", dead, addressList);
        app.waitForScreen("LoginScreen");
        app.register("alice1", "secret1", "secret1");
        // The refused address gave way to the listed one: key exchange, then the request.
        app.waitForBox("Đăng ký thành công tài khoản alice1");
        assertTrue(log().contains("address list: localhost:" + server().port));
        assertTrue(log().contains("-> <cmd name=\"c67\""));
        app.stop();

        // On this second start both the direct address and the list's port are unused, so every
        // route fails and the program alerts.
        app = start("other", dead, "http://localhost:" + AppDriver.freePort() + "/ip");
        app.register("bobby1", "secret1", "secret1");
        app.waitForBox("Tạm thời không thể kết nối tới server");
    }

    @Test
    public void logInRefusalsAndRememberedForm() throws Exception {
        app = start("home");
        app.logIn("abc", "secret1");
        app.waitForBox("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự");
        app.key(AppDriver.FIRE);
        registerAndRestart("alice1", "secret1");
        // Logging in as "Alice1" succeeds and the log shows "alice1", so the name is sent in lower
        // case.
        app.logIn("Alice1", "secret1");
        app.waitForScreen("GameMenuScreen");
        assertTrue(log().contains("a104=\"alice1\""));
        assertFalse(log().contains("a104=\"abc\""));

        app.stop();
        app = start("home");
        app.waitForScreen("LoginScreen");
        assertEquals("alice1", AppDriver.call(loginField(0), "getLabel"));
        assertEquals("secret1", AppDriver.call(loginField(1), "getLabel"));
        // The remember box stays ticked, which is why the name and password return after the
        // restart.
        assertEquals(Boolean.TRUE, AppDriver.field(loginField(2), "checked"));
        // The remembered password with one more letter.
        app.key(AppDriver.DOWN);
        app.type("x");
        app.key(AppDriver.FIRE);
        app.waitForBox("Sai mật khẩu");
    }

    @Test
    public void registerRefusesAMismatchedRepeat() throws Exception {
        app = start("home");
        app.register("alice1", "secret1", "secret2");
        app.waitForBox("Mật khẩu nhập lại không khớp");
        // The mismatched repeat is caught before any registration request goes out.
        assertFalse(log().contains("c67"));
        app.key(AppDriver.FIRE);
        app.key(AppDriver.RIGHT_SOFT);
        app.register("alice1", "secret1", "secret1");
        app.waitForBox("Đăng ký thành công tài khoản alice1");
        assertTrue(log().contains("a104=\"alice1\"") && log().contains("a78=\"secret1\""));
    }

    @Test
    public void forgottenPasswordSendsTheServersSms() throws Exception {
        File outbox = new File(tmp.getRoot(), "sms.txt");
        System.setProperty("sms.outbox", outbox.getPath());
        // The server is started with "--sms" 8123, and the password recovery box and SMS must name
        // that number.
        server("--sms", "8123");
        app = start("home");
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
        app = start("home");
        registerAndRestart("alice1", "secret1");
        app.logIn("alice1", "secret1");
        app.waitForScreen("GameMenuScreen");
        final Object items = AppDriver.call(AppDriver.field(app.top(), "currentScreen"), "getItems");
        // The lobby grid holds eight services; each icon arrives on its own, so the wait below
        // polls until none is null.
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

        // The right soft key in the lobby asks to log out.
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
