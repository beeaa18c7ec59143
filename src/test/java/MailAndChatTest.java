/*
 * Drives two program runs against the test server through their screens and checks mail, friends
 * and private chat, plus the chat log's save and load. Each run has its own home folder, so each
 * keeps its own record stores. The helpers read the program's lists and fields by reflection.
 * waitFor polls a Probe until it gives the expected value, and counts any exception as not shown
 * yet. The chat test also restarts one run from the same home folder to prove its conversation
 * comes back from the stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Jobs 11 and 12 of the README (mail; friends and chat) with two users, and the chat log's rule. */
public class MailAndChatTest extends JobTestBase {
    /**
     * Menu is the left soft key and Back the right one, as the tests press them.
     */
    private static final int FIRE = AppDriver.FIRE, DOWN = AppDriver.DOWN, RIGHT = AppDriver.RIGHT,
        MENU = AppDriver.LEFT_SOFT, BACK = AppDriver.RIGHT_SOFT;
    private AppDriver alice, bob;

    /** Starts the program in its own home and registers user; the login form stays filled in. */
    private AppDriver signUp(String user) throws Exception {
        // The user name is also the home folder's name, so a later start("bobby1") reuses that
        // run's record stores.
        AppDriver app = start(user);
        app.waitForScreen("LoginScreen");
        app.signUp(user, "secret1");
        return app;
    }

    private static void enterLobby(AppDriver app) throws Exception {
        // After signUp the login form stays filled in, so Fire alone logs in.
        app.key(FIRE);
        app.waitForScreen("GameMenuScreen");
    }

    /** The items of a list (TouchList, or the ObjectList itself) as the program holds them. */
    private static List<Object> items(Object list) throws Exception {
        // An ObjectList is read directly, and any other list is asked for getItems; both must
        // answer size() and get(int).
        Object items = list.getClass().getName().equals("ObjectList") ? list : AppDriver.call(list, "getItems");
        List<Object> out = new ArrayList<Object>();
        for (int i = 0; i < (Integer) AppDriver.call(items, "size"); i++) {
            out.add(AppDriver.call(items, "get", i));
        }
        return out;
    }

    private static String labels(List<Object> items) throws Exception {
        StringBuffer s = new StringBuffer();
        for (Object item : items) {
            // Each label is followed by ';', so two items give "a;b;" and an empty list gives "".
            s.append(AppDriver.call(item, "getLabel")).append(';');
        }
        return s.toString();
    }

    interface Probe {
        Object get() throws Exception;
    }

    /** Waits until probe gives expected; while a box or notice is on top, it does not. */
    private static void waitFor(final AppDriver app, final Object expected, final Probe probe) throws Exception {
        // Polling goes through AppDriver.waitFor, so a wrong value fails after 15 seconds with the
        // top screen described.
        app.waitFor(String.valueOf(expected), new AppDriver.Condition() {
            public boolean holds() {
                try {
                    // expected is on the left, so a null from the probe gives false. A missing
                    // field throws, for example while a box is on top, and that counts as not yet.
                    return expected.equals(probe.get());
                } catch (Exception notShown) {
                    return false;
                }
            }
        });
    }

    private static void waitForItems(final AppDriver app, final String list, int count) throws Exception {
        // count is boxed to an Integer, which equals the Integer that size() returns.
        waitFor(app, count, new Probe() {
            public Object get() throws Exception {
                return items(list(app, list)).size();
            }
        });
    }

    /** MessageScreen's folder, ChatScreen's friend list or the open conversation's messages. */
    private static Object list(AppDriver app, String name) throws Exception {
        // Any name other than "folder" or "friends", for example "messages", reads the selected
        // tab's conversation.
        Object top = app.top();
        if (name.equals("folder")) {
            return AppDriver.field(top, "list");
        }
        if (name.equals("friends")) {
            return AppDriver.field(AppDriver.field(top, "friendScreen"), "friendList");
        }
        return AppDriver.field(chat(app), "messageList");
    }

    /** The body of ChatScreen's selected tab: the friend list or a ChatPanel. */
    private static Object chat(AppDriver app) throws Exception {
        // The active item of itemList is a tab, and its content field holds that tab's body.
        return AppDriver.field(AppDriver.call(AppDriver.field(app.top(), "itemList"), "getActiveItem"), "content");
    }

    @Test
    public void mailIsSentReadAndDeleted() throws Exception {
        bob = signUp("bobby1");
        alice = signUp("alice1");
        enterLobby(alice);
        alice.keys(DOWN, FIRE); // Tin thư
        // The empty-mailbox box comes up first; the Fire of the next step closes it before the
        // menu opens.
        alice.waitForBox("Không có thư nào");
        alice.keys(FIRE, MENU, FIRE); // Soạn thư mới
        alice.waitForScreen("FormBuilder");
        alice.type("bobby1");
        alice.key(DOWN);
        alice.type("Hello Bob");
        alice.key(DOWN);
        alice.type("At nine");
        alice.key(FIRE);
        alice.waitForBox("Đã gửi thư tới bobby1");
        alice.keys(FIRE, MENU, DOWN, FIRE); // Thư đã gửi
        waitForItems(alice, "folder", 1);
        assertEquals("Thư đã gửi", AppDriver.field(alice.top(), "pageLabel"));
        alice.keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE); // Xóa tất cả
        alice.waitForBox("Xóa tất cả?");
        alice.key(FIRE);
        alice.waitForBox("Đã xóa 1 thư");
        alice.key(FIRE);
        waitForItems(alice, "folder", 0);
        // With the sent folder emptied, the centre soft key shows zero pages of zero.
        assertEquals("<0/0>", alice.softKeys()[1]);

        enterLobby(bob);
        bob.keys(DOWN, FIRE);
        waitForItems(bob, "folder", 1);
        Object mail = items(list(bob, "folder")).get(0);
        assertEquals("alice1", AppDriver.field(mail, "label"));
        // The unread mail is flagged. The page label counts it as 1/1 here and as 0/1 once it has
        // been opened.
        assertEquals(Boolean.TRUE, AppDriver.field(mail, "flagged"));
        assertEquals("Hộp thư đến(1/1)", AppDriver.field(bob.top(), "pageLabel"));
        bob.key(FIRE);
        waitFor(bob, true, new Probe() {
            public Object get() throws Exception {
                return AppDriver.field(bob.top(), "inMessageView");
            }
        });
        assertEquals("alice1", AppDriver.field(bob.top(), "peerName"));
        assertEquals("At nine", AppDriver.call(AppDriver.field(bob.top(), "senderItem"), "getLabel"));
        assertEquals("Hộp thư đến(0/1)", AppDriver.field(bob.top(), "pageLabel"));
        bob.keys(MENU, DOWN, DOWN, FIRE); // Xóa
        bob.waitForBox("Xóa thư này?");
        bob.key(FIRE);
        bob.waitForBox("Đã xóa 1 thư");
        bob.key(FIRE);
        waitForItems(bob, "folder", 0);

        String log = log();
        // Each log line names the sending user in brackets, then the command. The subject and body
        // are sent encoded, not as typed.
        assertTrue(log.contains("alice1] -> <cmd name=\"c81\" a16=\"bobby1\" a99=\"SGVsbG8gQm9i\" a13=\"QXQgbmluZQ==\""));
        assertTrue(log.contains("alice1] -> <cmd name=\"c24\" a58=\"-2\""));
        assertTrue(log.contains("bobby1] -> <cmd name=\"c64\""));
    }

    @Test
    public void friendsAndPrivateChatKeptAcrossRestart() throws Exception {
        bob = signUp("bobby1");
        alice = signUp("alice1");
        enterLobby(alice);
        alice.keys(DOWN, RIGHT, FIRE); // Chat chit
        waitForItems(alice, "friends", 1); // her own row
        alice.keys(MENU, FIRE); // Thêm bạn
        alice.type("bobby1");
        alice.key(FIRE);
        alice.waitForBox("Đã gửi lời mời kết bạn tới bobby1");
        alice.key(FIRE);

        enterLobby(bob);
        bob.keys(DOWN, RIGHT, FIRE);
        waitForItems(bob, "friends", 2);
        bob.keys(MENU, DOWN, DOWN, FIRE); // Lọc
        bob.keys(DOWN, DOWN, FIRE); // Lời mời
        // The filter "0" matches the a102="0" of the command the server logs.
        waitFor(bob, "0", new Probe() { // the invitations
            public Object get() throws Exception {
                return AppDriver.field(AppDriver.field(bob.top(), "friendScreen"), "filter");
            }
        });
        assertTrue(log().contains("bobby1] -> <cmd name=\"c42\" a102=\"0\""));
        // In the invitations view bob's own row comes first, so the DOWN pressed next selects
        // alice1.
        assertEquals("bobby1;alice1;", labels(items(list(bob, "friends"))));
        bob.keys(DOWN, MENU, DOWN, DOWN, FIRE); // Đồng ý
        bob.waitForBox("Bạn và alice1 đã là bạn bè");
        bob.key(FIRE);
        alice.waitForBox("bobby1 đã đồng ý kết bạn với bạn");
        alice.key(FIRE);

        bob.key(FIRE); // a friend's row opens the conversation
        bob.type("Hi");
        bob.key(FIRE);
        waitForItems(alice, "messages", 1); // in a new tab
        alice.type("Yo");
        // bob's panel shows the typing sign while alice1 has typed but not yet sent.
        waitFor(bob, true, new Probe() { // the typing sign
            public Object get() throws Exception {
                return AppDriver.field(chat(bob), "typing");
            }
        });
        alice.key(FIRE);
        waitForItems(bob, "messages", 2);
        alice.type("Ok");
        alice.key(FIRE);
        // Two lines in a row from one sender share a bubble, one line each (unless a minute ends
        // between them).
        waitFor(bob, true, new Probe() {
            public Object get() throws Exception {
                String shown = labels(items(list(bob, "messages")));
                return shown.equals("Hi;Yo\nOk;") || shown.equals("Hi;Yo;Ok;");
            }
        });
        // The sign is cleared once her line has arrived.
        assertEquals(Boolean.FALSE, AppDriver.field(chat(bob), "typing"));
        // Either bubble form may be shown, so the exact labels are kept to compare after the
        // restart.
        final String shown = labels(items(list(bob, "messages")));

        bob.stop();
        // The restarted run has a fresh class loader, so the conversation can come back only from
        // the record stores in bob's home folder.
        bob = start("bobby1");
        bob.waitForScreen("LoginScreen");
        bob.logIn("bobby1", "secret1");
        bob.waitForScreen("GameMenuScreen");
        bob.keys(DOWN, RIGHT, FIRE);
        waitForItems(bob, "friends", 2);
        bob.keys(DOWN, FIRE);
        // Waits until the restored messages read exactly as before the restart.
        waitFor(bob, shown, new Probe() {
            public Object get() throws Exception {
                return labels(items(list(bob, "messages")));
            }
        });

        // Back first closes the conversation tab, so the menu acts on the friend list.
        bob.keys(BACK, MENU, DOWN, DOWN, FIRE); // close the conversation; Hủy kết bạn
        bob.waitForBox("Xóa người bạn này?");
        bob.key(FIRE);
        bob.waitForBox("Đã hủy kết bạn với alice1");
        bob.key(FIRE);
        // Only bob's own row remains.
        assertEquals("bobby1;", labels(items(list(bob, "friends"))));
    }

    /** The log's messages as "sender conversation text time;" each. */
    private static String entries(Object log) throws Exception {
        StringBuffer s = new StringBuffer();
        for (Object e : items(AppDriver.field(log, "messages"))) {
            for (String f : new String[]{"name", "value", "extra", "timestamp"}) {
                s.append(AppDriver.field(e, f)).append(f.equals("timestamp") ? ";" : " ");
            }
        }
        return s.toString();
    }

    @Test
    public void chatLogSerializeAndLoadRoundTrip() throws Exception {
        // No test server is started here. The test never logs in and only calls ChatScreen's
        // static store methods.
        alice = start("alice1", "localhost:" + AppDriver.freePort(), "http://localhost:1/ip");
        alice.waitForScreen("LoginScreen");
        // Classes must come from the run's own loader; the test's loader would give another
        // ChatScreen with separate statics.
        ClassLoader loader = alice.top().getClass().getClassLoader();
        Class<?> chat = loader.loadClass("ChatScreen");
        // The store calls then run with savedUsername set to alice1, a value the login screen
        // would otherwise hold.
        AppDriver.setField(loader.loadClass("LoginScreen"), "savedUsername", "alice1");
        AppDriver.call(chat, "loadFromStore");
        // The fields are packed into one long: the year from bit 32 up, then month, day and hour
        // one byte each, and the minute in the low byte.
        long time = (2024L << 32) + (5L << 24) + (17L << 16) + (9 << 8) + 5; // 09:05 17/05/2024
        Object log = AppDriver.call(chat, "logFor", "bobby1");
        AppDriver.call(log, "addMessage", "bobby1", "bobby1", "Chào bạn", time);
        // The appended line joins the last message after a newline, as the expected "Chào bạn\nđi
        // chơi nhé" shows.
        AppDriver.call(log, "appendToLast", "đi chơi nhé");
        AppDriver.call(log, "addMessage", "alice1", "bobby1", "Ừ", time + 60);
        log = AppDriver.call(chat, "logFor", "carol1");
        // 130 messages is more than the 127 that a one-byte count lets be written.
        for (long i = 0; i < 130; i++) {
            AppDriver.call(log, "addMessage", "carol1", "carol1", "m" + i, i);
        }
        // Three records (the empty buffer "*****", bobby1, carol1), each deleted as it is read.
        AppDriver.call(chat, "saveToStore");
        // Loading straight after saving reads back only what saveToStore wrote.
        AppDriver.call(chat, "loadFromStore");

        assertEquals("bobby1 bobby1 Chào bạn\nđi chơi nhé " + time + ";alice1 bobby1 Ừ " + (time + 60) + ";",
            entries(AppDriver.call(chat, "logFor", "bobby1")));
        // A one-byte count: only the newest 127 messages are written.
        log = AppDriver.call(chat, "logFor", "carol1");
        assertEquals(127, items(AppDriver.field(log, "messages")).size());
        // 130 − 127 = 3, so m0 to m2 are dropped and the first message kept is m3.
        assertTrue(entries(log).startsWith("carol1 carol1 m3 3;carol1 carol1 m4 4;"));
        assertTrue(entries(log).endsWith(";carol1 carol1 m129 129;"));
    }
}
