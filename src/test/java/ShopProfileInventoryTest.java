/*
 * Drives the running program by key presses to check the shop, the profile and the inventory,
 * reading screens and widgets through AppDriver and checking the commands recorded in the server's
 * log. Each test first calls lobby, which starts the program, registers the users and leaves it in
 * the lobby as the last of them. Navigation goes through choose, which moves the focus one key at
 * a time and presses Fire only once the target row is painted inside its list. buyFirst chains
 * these helpers into a whole purchase and ends back in the lobby, so tests can stack several
 * purchases. Tests that need SMS or contacts set their system properties before lobby starts the
 * program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/** Jobs 8-10 of the README: the shop "Chợ quê", the profile "Danh tính" and the inventory. */
public class ShopProfileInventoryTest extends JobTestBase {
    /**
     * Aliases for AppDriver's key codes: MENU is the left soft key, BACK the right soft key.
     */
    private static final int FIRE = AppDriver.FIRE, DOWN = AppDriver.DOWN, RIGHT = AppDriver.RIGHT,
        MENU = AppDriver.LEFT_SOFT, BACK = AppDriver.RIGHT_SOFT;
    /** Lobby services: Chợ quê, Danh tính, Chiến công. */
    private static final int SHOP = 1, PROFILE = 2, RANKING = 5;
    /**
     * Set by lobby and replaced whenever a test stops and restarts the program.
     */
    private AppDriver app;

    /** Starts the server and the program, registers each user and logs in as the last one. */
    private void lobby(String... users) throws Exception {
        // The restart tests start again with the same "home", which is how they find the saved
        // login form and settings.
        app = start("home");
        // Each registration ends on a confirmation box that Fire closes, returning to LoginScreen;
        // the wait at the top of each pass depends on that.
        for (String user : users) {
            app.waitForScreen("LoginScreen");
            app.register(user, "secret1", "secret1");
            app.waitForBox("Đăng ký thành công tài khoản " + user);
            app.key(FIRE);
        }
        app.waitForScreen("LoginScreen");
        app.key(FIRE); // the form keeps the last account
        app.waitForScreen("GameMenuScreen");
    }

    /** Moves the focus of the top screen's list to index with key, then presses Fire. */
    private void choose(String list, int index, int key) throws Exception {
        // The list is looked up once; after ten presses the loop gives up and Fire goes to
        // whatever row has the focus.
        Object l = AppDriver.field(app.top(), list);
        for (int i = 0; i < 10; i++) {
            // Read before the key press so that the wait below can tell when the focus has
            // actually moved.
            Object at = AppDriver.call(l, "getActiveIndex");
            if ((Integer) at == index) {
                break;
            }
            app.key(key); // the game loop takes keys in its own time
            // Without this wait the next pass could read the old index and send another key,
            // overshooting the target.
            app.waitFor("the focus to move", () -> !at.equals(AppDriver.call(l, "getActiveIndex")));
        }
        // Fire is sent only when the focused row lies wholly inside the list's box.
        waitInView(l, AppDriver.call(l, "getActiveItem"));
        app.key(FIRE);
    }

    /** Waits for the screen (a class name) with the given left soft key. */
    private void waitFor(String screen, String leftKey) throws Exception {
        // The soft key label tells apart states of one screen class, e.g. BuyScreen shows "Mua"
        // over things to buy and "Chọn" over the top-up offers.
        app.waitFor(screen + " [" + leftKey, () -> screen.equals(app.topName()) && leftKey.equals(app.softKeys()[0]));
    }

    /** Waits for a shop list whose first row is label. */
    private void waitForRow(String label) throws Exception {
        // Matches on the label of row 0 of the top screen's list, and only while BuyScreen is on
        // top.
        app.waitFor("a list starting with " + label, () -> "BuyScreen".equals(app.topName()) && label.equals(
            AppDriver.call(AppDriver.call(AppDriver.field(app.top(), "list"), "getItem", 0), "getLabel")));
    }

    /** Back (right soft key) until the lobby shows. */
    private void toLobby() throws Exception {
        // At most five Back presses, half a second apart, then the wait for the lobby follows
        // whether or not it was reached.
        for (int i = 0; i < 5 && !"GameMenuScreen".equals(app.topName()); i++) {
            app.key(BACK);
            Thread.sleep(500);
        }
        app.waitForScreen("GameMenuScreen");
    }

    /** Chợ quê → shop entry (1 items, 2 avatars) → first category → first thing → Mua → Có. */
    private void buyFirst(int entry, String name) throws Exception {
        // The lobby is a grid moved with RIGHT; SHOP is index 1.
        choose("currentScreen", SHOP, RIGHT);
        app.waitForScreen("ServiceMenuScreen");
        choose("menu", entry, RIGHT);
        // Entry 1 expects a first row of "Quà tặng"; any other entry expects "Nam".
        waitForRow(entry == 1 ? "Quà tặng" : "Nam");
        app.key(FIRE);
        waitFor("BuyScreen", "Mua");
        app.key(FIRE);
        // name must match the first thing of the first category exactly, e.g. "Chàng nông dân" for
        // entry 2.
        app.waitForBox("Bạn có chắc chắn muốn mua: " + name + "?");
        app.key(FIRE);
        app.waitForBox("Bạn đã mua " + name);
        app.key(FIRE);
        toLobby();
    }

    /** Waits until item is painted inside the box of list, as the user sees it. */
    private void waitInView(Object list, Object item) throws Exception {
        app.waitFor("the item in view", () -> {
            // The item counts as in view only when it has a height and its top and bottom both
            // fall within the list's y and y + height.
            int y = (Integer) AppDriver.field(item, "y"), top = (Integer) AppDriver.field(list, "y");
            return (Integer) AppDriver.field(item, "height") > 0 && y >= top
                && y + (Integer) AppDriver.field(item, "height") <= top + (Integer) AppDriver.field(list, "height");
        });
    }

    /** Row i of the profile, e.g. "Họ tên:Alice", once it is in view. */
    private String profileRow(int i) throws Exception {
        Object list = AppDriver.field(app.top(), "container");
        Object row = AppDriver.call(AppDriver.call(list, "getItems"), "get", i);
        waitInView(list, row);
        // Row text comes in two parts joined without a separator, so "Họ tên:" and "Alice" give
        // "Họ tên:Alice".
        String[] texts = (String[]) AppDriver.field(AppDriver.field(row, "labelText"), "texts");
        return texts[0] + texts[1];
    }

    @Test
    public void shopBrowsesBuysAnAvatarAndAnItemAndTopsUpBySms() throws Exception {
        // The outbox path is set before lobby starts the program, and the test reads the sent
        // messages back from that file.
        File outbox = new File(tmp.getRoot(), "sms.txt");
        System.setProperty("sms.outbox", outbox.getPath());
        lobby("alice1");
        buyFirst(2, "Chàng nông dân");
        // Vật phẩm → Bùa → Bùa ngày → Bùa may mắn
        choose("currentScreen", SHOP, RIGHT);
        app.waitForScreen("ServiceMenuScreen");
        choose("menu", 1, RIGHT);
        waitForRow("Quà tặng");
        // Focus moves to the second category, whose first row is "Bùa ngày"; Fire then opens that
        // first row.
        choose("list", 1, DOWN);
        waitForRow("Bùa ngày");
        app.key(FIRE);
        waitFor("BuyScreen", "Mua");
        app.key(FIRE);
        app.waitForBox("Bạn có chắc chắn muốn mua: Bùa may mắn?");
        app.key(FIRE);
        app.waitForBox("Bạn đã mua Bùa may mắn giá 3000$");
        // Only the presence of each command is checked, not the order in which they were sent.
        assertTrue(log().contains("<cmd name=\"c51\" a10=\"1\""));
        assertTrue(log().contains("<cmd name=\"c11\" a58=\"101\""));
        assertTrue(log().contains("<cmd name=\"c52\" a80=\"4\" a102=\"3\""));
        assertTrue(log().contains("<cmd name=\"c54\" a10=\"5\""));
        assertTrue(log().contains("<cmd name=\"c12\" a58=\"211\""));

        app.key(FIRE);
        toLobby();
        // Avatar → Nam → Ông địa chủ (60000$): bought once, then the money is short
        choose("currentScreen", SHOP, RIGHT);
        app.waitForScreen("ServiceMenuScreen");
        choose("menu", 2, RIGHT);
        waitForRow("Nam");
        app.key(FIRE);
        waitFor("BuyScreen", "Mua");
        // The same purchase runs twice: the first answer is the success box, the second the offer
        // to top up; closing the second leaves BuyScreen with "Chọn".
        for (String answer : new String[]{"Bạn đã mua Ông địa chủ", "Bạn có muốn nạp tiền không?"}) {
            choose("list", 2, RIGHT);
            app.waitForBox("Bạn có chắc chắn muốn mua: Ông địa chủ?");
            app.key(FIRE);
            app.waitForBox(answer);
            app.key(FIRE);
        }
        waitFor("BuyScreen", "Chọn"); // Nạp tiền
        app.key(FIRE); // the first SMS offer
        app.waitForBox("Bạn có chắc chắn muốn gửi tin đến số 8000?");
        app.key(FIRE);
        app.waitForBox("đã gửi tin nhắn thành công tới đầu số 8000");
        // Each sent message is one line in the outbox: the number, a tab, then the text.
        assertEquals("8000\tNAP5 alice1\n", AppDriver.read(outbox));
        app.key(FIRE);
        waitFor("BuyScreen", "Chọn");
        app.key(BACK);
        waitFor("BuyScreen", "Mua"); // the avatars again, and they paint
        // Image is loaded through the program's own class loader, so that the Graphics passed to
        // paint is of the class the program itself uses.
        Class<?> image = app.top().getClass().getClassLoader().loadClass("javax.microedition.lcdui.Image");
        // Painting on a 240 by 320 image; the test passes as long as paint completes without an
        // exception.
        AppDriver.call(app.top(), "paint", AppDriver.call(AppDriver.call(image, "createImage", 240, 320), "getGraphics"));
    }

    @Test
    public void scratchCardIsRefusedEmptyByTheFormAndUnpaidByTheServer() throws Exception {
        lobby("alice1");
        choose("currentScreen", SHOP, RIGHT);
        app.waitForScreen("ServiceMenuScreen");
        choose("menu", 0, RIGHT);
        waitFor("BuyScreen", "Chọn");
        choose("list", 2, DOWN); // Thẻ cào điện thoại
        waitFor("ComponentScreen", "Gửi");
        app.key(FIRE);
        app.waitForBox("Không được để trống");
        app.key(FIRE);
        waitFor("ComponentScreen", "Gửi");
        app.type("12345");
        app.key(DOWN);
        app.type("67890");
        app.key(FIRE);
        app.waitForBox("Gửi mã thẻ nạp?");
        assertFalse(log().contains("c17"));
        app.key(FIRE);
        app.waitForBox("thẻ số 12345 chưa được thanh toán");
        // The two typed values appear as a91 (first field, 12345) and a81 (second field, 67890).
        assertTrue(log().contains("<cmd name=\"c17\" a81=\"67890\" a97=\"mobile\" a91=\"12345\""));
    }

    @Test
    public void profileShowsOwnAndAnotherPlayersAndIsUpdated() throws Exception {
        // lobby logs in as alice1, the last user; bobby1 exists only so that the ranking has
        // another player to open.
        lobby("bobby1", "alice1");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        choose("menu", 0, RIGHT); // Thông tin
        app.waitForScreen("FriendScreen");
        assertEquals("Họ tên:Chưa cập nhật", profileRow(1));
        assertEquals("Giới tính:Chưa cập nhật", profileRow(2));

        app.key(MENU);
        app.key(FIRE); // Sửa thông tin
        app.waitForScreen("FormBuilder");
        app.type("Xin chao");
        app.key(DOWN);
        app.type("Alice");
        app.keys(DOWN, FIRE, DOWN, FIRE); // Giới tính: Nữ
        app.keys(DOWN, DOWN);
        app.type("Ha Noi");
        app.keys(MENU, FIRE); // Xong
        app.waitForBox("Gửi thông tin cập nhật?");
        app.key(FIRE);
        // The status label showing "Xin chao" marks that the updated profile has come back from
        // the server.
        app.waitFor("the updated profile", () -> "FriendScreen".equals(app.topName())
            && "Xin chao".equals(AppDriver.call(AppDriver.field(app.top(), "statusLabel"), "getLabel")));
        assertEquals("Họ tên:Alice", profileRow(1));
        assertEquals("Giới tính:Nữ", profileRow(2));
        // Scrolls down so that row 4 can come into view; profileRow still waits until it does.
        app.keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals("Địa chỉ:Ha Noi", profileRow(4));
        assertTrue(log().contains("a29=\"QWxpY2U=\" a31=\"2\""));

        // Chiến công → Top đại gia → bobby1 → Menu → Xem thông tin
        toLobby();
        choose("currentScreen", RANKING, RIGHT);
        app.waitForScreen("RankingScreen");
        app.key(FIRE);
        // Two registered players give two rows in the ranking.
        app.waitFor("the ranking", () -> (Integer) AppDriver.call(AppDriver.call(AppDriver.field(app.top(), "list"), "getItems"), "size") == 2);
        Object list = AppDriver.field(app.top(), "list");
        // The order of the two players is not fixed here, so DOWN is pressed only if bobby1 does
        // not already have the focus.
        if (!"bobby1".equals(AppDriver.call(AppDriver.call(list, "getActiveItem"), "getLabel"))) {
            app.key(DOWN);
        }
        app.key(FIRE);
        app.waitFor("bobby1's record", () -> "bobby1".equals(AppDriver.field(app.top(), "pageLabel")));
        app.keys(MENU, DOWN, FIRE);
        app.waitFor("bobby1's profile", () -> "FriendScreen".equals(app.topName()));
        assertEquals(5, AppDriver.field(app.top(), "relation"));
        assertEquals("Họ tên:Chưa cập nhật", profileRow(1));
        assertTrue(log().contains("<cmd name=\"c78\" a104=\"bobby1\""));
    }

    @Test
    public void changedPasswordIsKeptAndLogsIn() throws Exception {
        lobby("alice1");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        app.key(FIRE);
        app.waitForScreen("FriendScreen");
        app.keys(MENU, DOWN, FIRE); // Đổi mật khẩu
        waitFor("FormBuilder", "Gửi");
        app.type("secret1");
        app.key(DOWN);
        app.type("newpass2");
        app.key(DOWN);
        app.type("newpass2");
        app.key(FIRE);
        app.waitForBox("Đổi mật khẩu thành công");

        app.stop();
        app = start("home");
        app.waitForScreen("LoginScreen");
        // Restarting with the same home, the login form is filled in already, so Fire alone logs
        // in with the new password.
        app.key(FIRE); // the form holds the new password
        app.waitForScreen("GameMenuScreen");
        assertTrue(log().contains("a78=\"" + Tokenizer.toEncodedText("newpass2") + "\""));
    }

    @Test
    public void inviteByPhoneTypedOrPickedFromTheContacts() throws Exception {
        File outbox = new File(tmp.getRoot(), "sms.txt"), contacts = new File(tmp.getRoot(), "contacts.txt");
        FileOutputStream out = new FileOutputStream(contacts);
        // One contact per line: a name, then its numbers, separated by ';'; "Bạn An" has two
        // numbers.
        out.write("Mẹ;0901111222\nBạn An;0912333444;0987000111\n".getBytes("UTF-8"));
        out.close();
        System.setProperty("sms.outbox", outbox.getPath());
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        lobby("alice1");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        choose("menu", 3, RIGHT); // Mời bạn
        waitFor("FormBuilder", "Từ DB");
        app.type("0901234567");
        app.key(FIRE);
        app.waitForBox("đã gửi tin nhắn thành công tới đầu số 0901234567");
        app.key(FIRE);

        app.waitForScreen("MenuScreen");
        app.key(FIRE);
        waitFor("FormBuilder", "Từ DB");
        app.key(MENU);
        waitFor("FormBuilder", "Chọn");
        app.keys(DOWN, FIRE); // Bạn An, two numbers
        app.waitFor("the numbers", () -> "ComponentScreen".equals(app.topName()));
        // Picks the second number of "Bạn An", 0987000111.
        app.keys(DOWN, FIRE);
        waitFor("FormBuilder", "Từ DB");
        app.key(FIRE);
        app.waitForBox("đã gửi tin nhắn thành công tới đầu số 0987000111");
        String text = "alice1 mời bạn chơi bài cùng. Hãy cài trò chơi và đăng ký một tài khoản.";
        // Both invitations sit in the outbox in the order they were sent, with the same text.
        assertEquals("0901234567\t" + text + "\n0987000111\t" + text + "\n", AppDriver.read(outbox));
    }

    @Test
    public void keyboardTypeIsKeptAcrossRestarts() throws Exception {
        lobby("alice1");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        app.keys(MENU, FIRE); // Kiểu gõ
        waitFor("FormBuilder", "Ok");
        // '#' switches the choice to "Không dấu" and the left soft key confirms with "Ok".
        app.keys('#', MENU); // Không dấu, Ok
        app.waitForScreen("MenuScreen");

        app.stop();
        app = start("home");
        app.waitForScreen("LoginScreen");
        app.logIn("alice1", "secret1");
        app.waitForScreen("GameMenuScreen");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        app.keys(MENU, FIRE);
        waitFor("FormBuilder", "Ok");
        // Item 1 of the form's panel is the keyboard choice, read after the restart to show the
        // setting was kept.
        Object choice = AppDriver.call(AppDriver.call(AppDriver.field(app.top(), "panel"), "getItems"), "get", 1);
        assertEquals("Không dấu", AppDriver.call(choice, "getSelected"));
    }

    @Test
    public void inventoryUsesAnAvatarAndSellsAnItem() throws Exception {
        lobby("alice1");
        buyFirst(2, "Chàng nông dân");
        buyFirst(1, "Bó hoa");
        choose("currentScreen", PROFILE, RIGHT);
        app.waitForScreen("MenuScreen");
        choose("menu", 1, RIGHT); // Tài sản
        app.waitForScreen("MenuScreen2");
        // Fire acts on the first item of the inventory, the avatar bought first.
        app.key(FIRE); // Dùng
        app.waitForBox("Sử dụng avatar: Chàng nông dân?");
        app.key(FIRE);
        app.waitForBox("Bạn đang dùng avatar Chàng nông dân");
        app.key(FIRE);
        app.waitForScreen("MenuScreen2");
        Object panel = AppDriver.field(app.top(), "panel"), items = AppDriver.call(AppDriver.field(app.top(), "itemList"), "getItems");
        assertEquals("shop/avatar101.png", AppDriver.field(panel, "avatarId"));

        // RIGHT moves to the second item, the flowers, before the menu's first entry, Bán.
        app.keys(RIGHT, MENU, FIRE); // Bó hoa → Bán
        app.waitForBox("Bạn có chắc chắn muốn bán: Bó hoa?");
        app.key(FIRE);
        app.waitForBox("Bạn đã bán Bó hoa được 1000$");
        // amount is held as a String, so the wait compares text.
        app.waitFor("the money", () -> "79000".equals(AppDriver.field(panel, "amount")));
        assertEquals("Chàng nông dân", AppDriver.call(AppDriver.call(items, "get", 0), "getName"));
        // After the sale, slot 1 holds a placeholder instead of being removed.
        assertEquals(Boolean.TRUE, AppDriver.call(AppDriver.call(items, "get", 1), "isPlaceholder"));
        assertTrue(log().contains("<cmd name=\"c75\" a58=\"2\""));
    }
}
