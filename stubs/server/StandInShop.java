/*
 * Stand-in game server (part 3), not the real server: the shop "Chợ quê". Its catalogue is the
 * plain data file stubs/data/shop.txt (read at start); money and what each player owns are in
 * StandInPlayers.
 *
 *   c53  top-up list: entries named c16 (SMS options: a99 a65 a70 a66 a64 a0 "sms"; the scratch
 *        card: a99 a0 "card:<kind>")
 *   c17  scratch card: refused (nothing is paid), a68 says so. An SMS top-up credits nothing.
 *   c52  categories (a102 "2" avatars / "3" items, a80 parent); a102 "1" is the news (StandInNews)
 *   c51  avatars / c54 items of a category (a10); item entries are named c46 (the client's flag
 *        for a consumable), avatar entries c16
 *   c11  buy avatar / c12 buy item (a58): money taken, the thing goes to the player's inventory;
 *        answered with a text frame, or the question c15 (top up?) when the money is short
 *
 * `java -cp target/classes StandInShop [DATA_DIR]` draws a plain-colour placeholder PNG for every
 * shop/... image the catalogue names, and for the default avatar (stubs/data by default).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

final class StandInShop implements StandInHandler {
    static final int ITEM_ENTRY = 46;
    static final long DAY = 24L * 3600 * 1000;

    /** An avatar ('a') or an item ('i') of the catalogue. */
    static final class Goods {
        final char kind;
        final int id, category, price, days;
        final String name, description, image;

        Goods(char kind, String[] f) {
            this.kind = kind;
            id = Integer.parseInt(f[1]);
            category = Integer.parseInt(f[2]);
            name = f[3];
            description = f[4];
            image = f[5];
            price = Integer.parseInt(f[6]);
            days = Integer.parseInt(f[7]);
        }
    }

    private final List<String[]> topUps = new ArrayList<String[]>(), categories = new ArrayList<String[]>();
    private final List<Goods> goods = new ArrayList<Goods>();

    StandInShop(File dataDir) throws IOException {
        File file = new File(dataDir, "shop.txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("topup")) {
                topUps.add(f);
            } else if (f[0].equals("category")) {
                categories.add(f);
            } else if (f[0].equals("avatar") || f[0].equals("item")) {
                goods.add(new Goods(f[0].charAt(0), f));
            } else {
                throw new IOException("shop.txt: unknown record " + line);
            }
        }
    }

    static void install(StandInServer server) throws IOException {
        StandInShop shop = new StandInShop(server.state.dataDir);
        for (int id : new int[] {53, 17, 52, 51, 54, 11, 12}) {
            server.on(id, shop);
        }
    }

    Goods find(int id) {
        for (Goods g : goods) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    public void handle(StandInSession session, Command2 request) {
        if (request.commandId == 52 && "1".equals(request.getParam(102))) {
            StandInNews.sections(session, request);
            return;
        }
        StandInPlayers.forSelf(session, request, this::answer);
    }

    private void answer(StandInSession session, Command2 request, StandInPlayers.Player me) {
        StandInState state = session.server.state;
        Command2 reply = new Command2(request.commandId), tail = reply;
        switch (request.commandId) {
            case 53:
                for (String[] t : topUps) {
                    Command2 e = new Command2(StandInPlayers.ENTRY);
                    e.setParam(99, StandInPlayers.plain(t[2]));
                    if (t[1].equals("sms")) {
                        e.setParam(0, "sms");
                        e.setParam(65, StandInPlayers.plain(t[3]));
                        e.setParam(70, t[4]);
                        e.setParam(66, t[5] + " " + me.user);
                        e.setParam(64, state.smsNumber);
                    } else {
                        e.setParam(0, "card:" + t[3]);
                    }
                    tail = tail.next = e;
                }
                break;
            case 17:
                String serial = StandInPlayers.plain(request.getParam(91));
                session.log("scratch card " + request.getParam(97) + " " + serial + ": refused");
                reply.setParam(11, "1");
                reply.setParam(68, "Nạp thẻ không thành công: thẻ số " + serial + " chưa được thanh toán. "
                    + "Máy chủ thử không thu tiền nên không nạp được.");
                break;
            case 52: {
                String kind = "3".equals(request.getParam(102)) ? "3" : "2";
                String parent = String.valueOf(StandInPlayers.intParam(request, 80, 0));
                reply.setParam(102, kind);
                for (String[] c : categories) {
                    if (c[1].equals(kind) && c[3].equals(parent)) {
                        int children = 0;
                        for (String[] sub : categories) {
                            children += sub[3].equals(c[2]) ? 1 : 0;
                        }
                        Command2 e = new Command2(StandInPlayers.ENTRY);
                        e.setParam(99, StandInPlayers.b64(c[4]));
                        e.setParam(58, c[2]);
                        e.setParam(59, String.valueOf(children));
                        e.setParam(63, StandInPlayers.b64(c[5]));
                        e.setParam(86, c[6]);
                        tail = tail.next = e;
                    }
                }
                break;
            }
            case 51:
            case 54: {
                char kind = request.commandId == 51 ? 'a' : 'i';
                int category = StandInPlayers.intParam(request, 10, -1);
                for (Goods g : goods) {
                    if (g.kind == kind && g.category == category) {
                        Command2 e = new Command2(kind == 'i' ? ITEM_ENTRY : StandInPlayers.ENTRY);
                        e.setParam(99, StandInPlayers.plain(g.name));
                        e.setParam(63, StandInPlayers.plain(g.description));
                        e.setParam(86, g.image);
                        e.setParam(14, String.valueOf(g.days));
                        e.setParam(65, String.valueOf(g.price));
                        e.setParam(58, String.valueOf(g.id));
                        tail = tail.next = e;
                    }
                }
                break;
            }
            default: { // 11, 12
                Goods g = find(StandInPlayers.intParam(request, 58, -1));
                if (g == null || g.kind != (request.commandId == 11 ? 'a' : 'i')) {
                    session.sendText("Không có món hàng này");
                    return;
                }
                if (me.money < g.price) {
                    Command2 ask = new Command2(15);
                    ask.setParam(68, StandInPlayers.plain("Bạn cần " + g.price + "$ để mua " + g.name
                        + " nhưng chỉ có " + me.money + "$. Bạn có muốn nạp tiền không?"));
                    session.send(ask);
                    return;
                }
                me.money -= g.price;
                long expires = System.currentTimeMillis() + g.days * DAY;
                me.owned.add(new StandInPlayers.Owned(StandInPlayers.newId(), g, expires));
                session.sendText("Bạn đã mua " + g.name + " giá " + g.price + "$, dùng đến "
                    + StandInPlayers.date("dd/MM/yyyy", expires) + ". Bạn còn " + me.money
                    + "$. Xem trong Danh tính > Tài sản.");
                return;
            }
        }
        session.send(reply);
    }

    /** Draws the placeholder images of the catalogue (plain colours, like StandInResources). */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        List<String> images = new ArrayList<String>();
        images.add(StandInPlayers.DEFAULT_AVATAR);
        for (Goods g : new StandInShop(dataDir).goods) {
            images.add(g.image);
        }
        for (int i = 0; i < images.size(); i++) {
            if (!images.get(i).startsWith("shop/")) {
                continue;
            }
            BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB(i / (float) images.size(), 0.5f, 0.85f)));
            g.fillRect(0, 0, 40, 40);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, 39, 39);
            g.dispose();
            File out = new File(dataDir, images.get(i));
            out.getParentFile().mkdirs();
            ImageIO.write(img, "png", out);
        }
    }
}
