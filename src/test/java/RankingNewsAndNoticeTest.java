import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Jobs 13-15 of the README (ranking, news, notifications) and the paging of lists. */
public class RankingNewsAndNoticeTest extends JobTestBase {
    private static final int FIRE = AppDriver.FIRE, DOWN = AppDriver.DOWN, RIGHT = AppDriver.RIGHT,
        MENU = AppDriver.LEFT_SOFT, BACK = AppDriver.RIGHT_SOFT;
    private AppDriver app, bob;

    /** Starts the program in a home of its own and registers the users; the form keeps the last. */
    private AppDriver lobby(String home, String... users) throws Exception {
        AppDriver a = start(home);
        a.waitForScreen("LoginScreen");
        for (String user : users) {
            a.signUp(user, "secret1");
        }
        a.key(FIRE);
        a.waitForScreen("GameMenuScreen");
        return a;
    }

    /** The rows of a list that are laid out (have a height), by label or first text. */
    private static String shown(Object list) throws Exception {
        Object items = AppDriver.call(list, "getItems");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < (Integer) AppDriver.call(items, "size"); i++) {
            Object item = AppDriver.call(items, "get", i);
            Object label = AppDriver.field(item, "label");
            if ((Integer) AppDriver.field(item, "height") > 0) {
                s.append(label != null ? label : ((String[]) AppDriver.field(AppDriver.field(item, "labelText"), "texts"))[0]).append(';');
            }
        }
        return s.toString();
    }

    private static void waitFor(final AppDriver a, final String screen, final String field, final String value) throws Exception {
        a.waitFor(screen + "." + field + " = " + value, new AppDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.equals(a.topName()) && value.equals(String.valueOf(AppDriver.field(a.top(), field)));
            }
        });
    }

    /** Attribute a of every command c that the server received, in order. */
    private List<String> sent(String c, String a) throws Exception {
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("-> <cmd name=\"" + c + "\"[^\n]*? " + a + "=\"([^\"]*)\"").matcher(log());
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    @Test
    public void rankingShowsRichestBestPerGameAndARecord() throws Exception {
        app = lobby("alice1", "bobby1", "alice1");
        app.keys(DOWN, RIGHT, RIGHT, FIRE); // Chiến công
        waitFor(app, "RankingScreen", "pageLabel", "Chiến công");
        assertTrue(shown(AppDriver.field(app.top(), "list")).startsWith("Top đại gia;Cao thủ: Tiến lên MN;"));
        app.key(FIRE);
        waitFor(app, "RankingScreen", "centerLabel", "1/1");
        assertEquals("alice1;bobby1;", shown(AppDriver.field(app.top(), "list")));
        app.keys(BACK, DOWN, FIRE); // back to the categories, the first game
        waitFor(app, "RankingScreen", "pageLabel", "Cao thủ: Tiến lên MN");
        assertEquals("[0]", sent("c90", "a30").toString());
        assertEquals("alice1;bobby1;", shown(AppDriver.field(app.top(), "list")));
        app.keys(DOWN, FIRE); // bobby1's record: one panel per game
        waitFor(app, "RankingScreen", "pageLabel", "bobby1");
        assertEquals(8, shown(AppDriver.field(app.top(), "list")).split(";").length);
        app.keys(MENU, FIRE); // Thêm bạn
        app.waitForBox("Đã gửi lời mời kết bạn tới bobby1");
    }

    @Test
    public void newsShowsSectionsItemsAndText() throws Exception {
        app = lobby("alice1", "alice1");
        app.keys(DOWN, DOWN, FIRE); // Loa làng
        waitFor(app, "LoadingScreen", "centerLabel", "<1/1>");
        assertEquals("Tin làng;Hướng dẫn;", shown(AppDriver.field(app.top(), "list")));
        app.key(FIRE);
        waitFor(app, "LoadingScreen", "pageLabel", "Tin làng");
        assertTrue(shown(AppDriver.field(app.top(), "list")).endsWith(";Nạp tiền;"));
        app.key(FIRE);
        waitFor(app, "LoadingScreen", "menuId", "65");
        Object text = AppDriver.field(app.top(), "mainMenu");
        assertTrue(((String) AppDriver.call(text, "getText")).startsWith("Đây là máy chủ thử"));
        // the text is wrapped into lines of the screen's width
        assertTrue((Integer) AppDriver.call(AppDriver.call(text, "getItems"), "size") > 2);
    }

    @Test
    public void newsWithNoSectionsShowsAnEmptyList() throws Exception {
        // the stand-in's data, with an empty news file
        File data = tmp.newFolder("data");
        for (File f : new File(AppDriver.ROOT, "stubs/data").listFiles()) {
            if (!f.getName().equals("news.txt")) {
                Files.createSymbolicLink(new File(data, f.getName()).toPath(), f.getAbsoluteFile().toPath());
            }
        }
        new File(data, "news.txt").createNewFile();
        server("--data", data.getPath());
        app = lobby("alice1", "alice1");
        app.keys(DOWN, DOWN, FIRE); // Loa làng
        waitFor(app, "LoadingScreen", "centerLabel", "<0/0>");
        assertEquals("", shown(AppDriver.field(app.top(), "list")));
    }

    @Test
    public void mailNotificationIsShownListedAndOpensTheMail() throws Exception {
        app = lobby("alice1", "alice1");
        bob = lobby("bobby1", "bobby1");
        // alice has seen the ranking, so the avatar that the notification shows is already loaded
        app.keys(DOWN, RIGHT, RIGHT, FIRE, FIRE);
        waitFor(app, "RankingScreen", "centerLabel", "1/1");
        app.keys(BACK, BACK);
        app.waitForScreen("GameMenuScreen");

        bob.keys(DOWN, RIGHT, RIGHT, FIRE, FIRE);
        waitFor(bob, "RankingScreen", "centerLabel", "1/1");
        bob.key(FIRE); // alice1's record
        waitFor(bob, "RankingScreen", "pageLabel", "alice1");
        bob.keys(MENU, DOWN, DOWN, FIRE); // Gửi thư, to alice1
        bob.waitForScreen("FormBuilder");
        bob.key(DOWN);
        bob.type("Chao ban");
        bob.key(DOWN);
        bob.type("Hello");
        bob.key(FIRE);
        bob.waitForBox("Đã gửi thư tới alice1");

        app.waitForBox("Bạn có thư mới của bobby1: Chao ban");
        app.key(FIRE);
        app.waitForScreen("GameMenuScreen");
        app.keys(MENU, DOWN, DOWN, FIRE); // Thông báo
        app.waitForScreen("NotificationScreen");
        Object list = AppDriver.field(app.top(), "menuList");
        assertTrue(shown(list).startsWith("Bạn có thư mới"));
        Object entry = AppDriver.call(list, "getItem", 0);
        assertEquals("Thư mới", AppDriver.field(entry, "title"));
        assertNotNull(AppDriver.field(entry, "icon"));
        app.key(FIRE); // its action opens the mail
        app.waitForScreen("MessageScreen");
        assertEquals(1, sent("c64", "a58").size());
        assertEquals("Chao ban", AppDriver.call(AppDriver.field(app.top(), "recipientItem"), "getLabel"));
    }

    @Test
    public void listsPageForwardBackAndWrap() throws Exception {
        app = lobby("carol1", "alice1", "bobby1", "carol1");
        app.keys(DOWN, RIGHT, RIGHT, FIRE);
        waitFor(app, "RankingScreen", "pageLabel", "Chiến công");
        // Two rows a page (20 with enough memory, else 10), so three players fill two pages.
        AppDriver.setField(app.top(), "pageLength", 2);
        app.key(FIRE);
        waitFor(app, "RankingScreen", "centerLabel", "1/2");
        assertEquals("alice1;bobby1;", shown(AppDriver.field(app.top(), "list")));
        app.swipe(40, 60, 180, 60); // previous: none before the first page, nothing is asked
        app.swipe(180, 60, 40, 60); // next: the short last page still counts
        waitFor(app, "RankingScreen", "centerLabel", "2/2");
        assertEquals("carol1;", shown(AppDriver.field(app.top(), "list")));
        app.swipe(180, 60, 40, 60); // next after the last page: the first again
        waitFor(app, "RankingScreen", "centerLabel", "1/2");
        app.swipe(180, 60, 40, 60);
        waitFor(app, "RankingScreen", "centerLabel", "2/2");
        app.swipe(40, 60, 180, 60); // previous
        waitFor(app, "RankingScreen", "centerLabel", "1/2");
        assertEquals("[0, 2, 0, 2, 0]", sent("c71", "a95").toString());
        assertEquals("[2, 2, 2, 2, 2]", sent("c71", "a75").toString());
    }
}
