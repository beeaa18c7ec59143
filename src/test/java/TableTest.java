import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7 and 16 of the README (find a table, play, invitation), two people at one table. */
public class TableTest extends JobTestBase {
    private static final int FIRE = AppDriver.FIRE, DOWN = AppDriver.DOWN, MENU = AppDriver.LEFT_SOFT,
        RIGHT_KEY = AppDriver.RIGHT_SOFT;
    private AppDriver alice, bob;

    /** The first command named cmd that user sent, as the server logged it. */
    private String sent(String user, String cmd) throws Exception {
        for (String line : log().split("\n")) {
            if (line.contains(user + "] -> <cmd name=\"" + cmd + "\"")) {
                return line;
            }
        }
        return "";
    }

    /** Starts the program in its own home, registers user and logs in: the lobby's service grid. */
    private AppDriver lobby(String user) throws Exception {
        AppDriver app = start(user);
        app.waitForScreen("LoginScreen");
        app.signUp(user, "secret1");
        app.key(FIRE);
        waitForList(app, 0);
        return app;
    }

    /** Waits until the lobby shows list mode (0 services, 1 games, 2 rooms, 3 tables) with no box. */
    private static void waitForList(final AppDriver app, final int mode) throws Exception {
        app.waitFor("list mode " + mode, new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return "GameMenuScreen".equals(app.topName()) && ((Number) AppDriver.field(app.top(), "mode")).intValue() == mode;
            }
        });
    }

    /** Lobby → Games → the game at index game (0 Tiến lên) → Khu vực 1 → the first room: the table list. */
    private static void tables(AppDriver app, int game) throws Exception {
        app.key(FIRE);
        waitForList(app, 1);
        Object games = AppDriver.field(app.top(), "currentScreen");
        for (int i = 0; i < 10 && (Integer) AppDriver.call(games, "getActiveIndex") != game; i++) {
            app.key(AppDriver.RIGHT);
        }
        app.key(FIRE);
        app.waitForScreen("ComponentScreen");
        app.key(FIRE);
        waitForList(app, 2);
        app.key(FIRE);
        waitForList(app, 3);
    }

    /** Fire on the focused table; the table screen. */
    private static void sitDown(AppDriver app) throws Exception {
        app.key(FIRE);
        app.waitForScreen("RoomScreen");
    }

    /** The name on a seat of the table screen (0 own, 1 opposite, 2 next, 3 previous), or null. */
    private static String seat(AppDriver app, int index) throws Exception {
        Object s = ((Object[]) AppDriver.field(app.top(), "seats"))[index];
        return s == null ? null : (String) AppDriver.field(s, "text");
    }

    private static void waitForSeat(final AppDriver app, final int index, final String name) throws Exception {
        app.waitFor(name + " on seat " + index, new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return "RoomScreen".equals(app.topName()) && String.valueOf(name).equals(String.valueOf(seat(app, index)));
            }
        });
    }

    /** In the list box on top, Down until the item labelled label is focused, then Fire. */
    private static void choose(AppDriver app, String label) throws Exception {
        app.waitForScreen("ComponentScreen");
        Object list = AppDriver.field(app.top(), "content");
        for (int i = 0; i < 10 && !label.equals(AppDriver.call(AppDriver.call(list, "getActiveItem"), "getLabel")); i++) {
            app.key(DOWN);
        }
        app.key(FIRE);
    }

    /** Menu (left key), then the items labelled path[0], path[1], ... */
    private static void menu(AppDriver app, String... path) throws Exception {
        app.key(MENU);
        for (String label : path) {
            choose(app, label);
        }
    }

    @Test
    public void findATableAndJoinALockedOneWithItsPassword() throws Exception {
        bob = lobby("bobby1");
        tables(bob, 0);
        sitDown(bob);
        // Menu → Chức năng khác → Đặt mật khẩu
        menu(bob, "Chức năng khác", "Đặt mật khẩu");
        bob.type("abc12");
        bob.key(MENU);
        bob.waitFor("the password set", new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return log().contains("a78=\"abc12\"");
            }
        });

        alice = lobby("alice1");
        tables(alice, 0);
        Object first = AppDriver.call(AppDriver.call(AppDriver.field(alice.top(), "currentScreen"), "getItems"), "get", 0);
        assertEquals(Boolean.TRUE, AppDriver.call(first, "isLocked"));
        alice.key(FIRE);
        alice.type("wrong");
        alice.key(MENU);
        alice.waitForBox("Sai mật khẩu bàn chơi");
        alice.key(FIRE);
        waitForList(alice, 3);
        alice.key(FIRE);
        alice.type("abc12");
        alice.key(MENU);
        waitForSeat(alice, 1, "bobby1");
        waitForSeat(bob, 1, "alice1");
        assertTrue(sent("alice1", "c47").contains("a78=\"wrong\""));
    }

    /** Lobby → Games → Tam cúc → Khu vực 1 → the first room → the first table, on a new client. */
    @Test
    public void aTamCucTableIsEntered() throws Exception {
        bob = lobby("bobby1");
        tables(bob, 7);
        sitDown(bob);
        assertTrue(sent("bobby1", "c47").contains("a30=\"7\""));
    }

    @Test
    public void anInvitationInTheLobbyIsAcceptedAndJoins() throws Exception {
        bob = lobby("bobby1");
        alice = lobby("alice1");
        tables(alice, 0);
        sitDown(alice);
        // Menu → Mời người chơi → Phòng chờ → bobby1
        menu(alice, "Mời người chơi", "Phòng chờ", "bobby1");
        bob.waitForBox("alice1 mời bạn vào chơi ở khu 1 phòng 1 bàn 1");
        bob.key(FIRE);
        waitForSeat(bob, 1, "alice1");
        waitForSeat(alice, 1, "bobby1");
        // The invitation's attributes came back as bob's join, without the question.
        String join = sent("bobby1", "c47");
        assertTrue(join.contains("a4=\"0\"") && join.contains("a30=\"0\"") && !join.contains("a68"));
    }

    /** Types a chat line at the table (a letter opens the chat box) and sends it (Fire: Chát). */
    private static void chat(AppDriver app, String text) throws Exception {
        app.type(text);
        app.key(FIRE);
    }

    private static Object seatObject(AppDriver app, int index) throws Exception {
        return ((Object[]) AppDriver.field(app.top(), "seats"))[index];
    }

    /** Waits until the seat's field (e.g. its chat box label, money or ready state) shows value. */
    private static void waitForSeatShows(final AppDriver app, final int index, final String field, final Object value)
            throws Exception {
        app.waitFor(field + " " + value + " on seat " + index, new AppDriver.Condition() {
            public boolean holds() throws Exception {
                if (!"RoomScreen".equals(app.topName())) {
                    return false;
                }
                Object shown = AppDriver.field(seatObject(app, index), field);
                return value.equals(field.equals("historyBox") ? AppDriver.call(shown, "getLabel") : shown);
            }
        });
    }

    private static void waitForTable(final AppDriver app, final String field, final Object value) throws Exception {
        app.waitFor(field + " " + value, new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return "RoomScreen".equals(app.topName()) && value.equals(AppDriver.field(app.top(), field));
            }
        });
    }

    @Test
    public void aHandIsPlayedAtTheTable() throws Exception {
        alice = lobby("alice1");
        tables(alice, 0);
        sitDown(alice);
        bob = lobby("bobby1");
        tables(bob, 0);
        sitDown(bob);
        waitForSeat(alice, 1, "bobby1");
        alice.key(RIGHT_KEY); // Thêm rô bốt
        waitForSeat(alice, 2, "Rôbốt1");
        // Host settings: the stake, then at most 3 players.
        menu(alice, "Đặt tiền cược");
        alice.type("500");
        alice.key(MENU); // Xác nhận
        waitForTable(alice, "moneyText", "500");
        menu(alice, "Chức năng khác", "Đặt số người chơi tối đa", "3");
        waitForTable(alice, "maxPlayers", (byte) 3);
        chat(alice, "Chào bob");
        waitForSeatShows(bob, 1, "historyBox", "Chào bob");
        // The host may not start before bob is ready.
        alice.key(FIRE); // Bắt đầu
        assertEquals("Có người chơi chưa sẵn sàng", AppDriver.call(AppDriver.field(alice.top(), "speechBubble"), "getText"));
        bob.key(FIRE); // Sẵn sàng
        waitForSeatShows(alice, 1, "layout", '1');
        assertEquals("", sent("alice1", "c89"));
        alice.key(FIRE);
        final Object hand = AppDriver.field(seatObject(alice, 0), "cmdItems");
        alice.waitFor("the deal", new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return AppDriver.call(hand, "size").equals(13);
            }
        });
        // Alice plays a card a turn (Fire marks the focused card, Fire plays it); bob passes.
        long end = System.currentTimeMillis() + 90000;
        while (!log().contains("name=\"c31\"") && System.currentTimeMillis() < end) {
            for (AppDriver app : new AppDriver[]{alice, bob}) {
                String[] keys = app.softKeys();
                if ("Đánh".equals(keys[1]) && app == bob && "Bỏ lượt".equals(keys[2])) {
                    app.key(RIGHT_KEY);
                    app.waitForBox("Bạn có chắc chắn muốn bỏ lượt không ?");
                    app.key(FIRE); // Có
                    app.waitForScreen("RoomScreen");
                } else if ("Đánh".equals(keys[1])) {
                    app.keys(FIRE, FIRE);
                }
            }
            Thread.sleep(100);
        }
        assertTrue(sent("alice1", "c36").contains("a37=") && sent("bobby1", "c50").length() > 0);
        // Alice played out first: bob and the robot pay her the stake.
        waitForSeatShows(alice, 0, "time_", "101000");
        waitForSeatShows(alice, 1, "time_", "99500");
        // Kick bob, then leave: the table list again.
        menu(alice, "Chức năng khác", "Kick", "bobby1");
        bob.waitForBox("Bạn đã bị chủ bàn mời ra khỏi bàn");
        waitForSeat(alice, 1, null);
        menu(alice, "Rời bàn");
        waitForList(alice, 3);
    }
}
