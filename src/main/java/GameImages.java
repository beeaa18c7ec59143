/*
 * Holds the app's shared images, fonts and menu label tables, and loads images from ResourceStore
 * entries keyed by the name's hashCode, from bundled PNGs under /img/, or from the server. Server
 * loading is asynchronous: loadImage queues the waiting Labeled in imageCache and calls
 * requestImage, which sends command 70 through session. When the reply arrives, storeImage caches
 * its bytes in dataCache and hands one decoded Image to every queued label. Both maps are keyed by
 * hashCode, so two names with equal hashes share one queue and one cached byte array, and this
 * class never removes entries.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameImages {

    /**
     * requestImage dereferences this, so it must be assigned before any image is requested.
     */
    public static ImageBank session;

    // hash of image name -> queue of labels waiting for that image
    private static IntMap imageCache = new IntMap(32);
    // hash of image name -> encoded image bytes
    private static IntMap dataCache = new IntMap(32);

    public static Image center;
    public static Image bottom;

    public static Image sdot;
    public static Image bdot;

    public static Image shadowPanel;

    public static Image level;
    public static Image boss;
    public static Image ready;
    public static Image money;
    public static Image arrow;
    public static Image xam;
    public static Image typing;
    public static Image msg;
    /**
     * Filled by loadIcons with four images in the order on, off, in, out.
     */
    public static Image toggleImages[];
    public static Image chieu;
    public static Image den;
    public static Image lock;
    public static Image numeral1;
    public static Image numeral2;
    public static Image numeral3;
    public static Image numeral4;
    public static Image focusBorder;

    public static TextFont titleFont;
    public static TextFont labelFont;
    public static TextFont numberFont;

    /**
     * Both variants built in loadImages hold 36 labels in the same order, so callers use the same
     * index on any screen width. LobbyScreen reads 0–7 for the service grid, 8–15 for game names
     * and 25, 27 and 35 for keys and dialogs.
     */
    public static String menuLabels[];
    public static final String gameNames[] = {
            "Tiến lên MN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc"
    };

    /**
     * The first eight codes pair by index with gameNames, so index 3 is both "maubinh" and "Mậu
     * binh".
     */
    public static final String gameCodes[] = {
            "tlmn", "phom", "xam", "maubinh", "xito", "xidach", "cao", "tamcuc", "games", "choque", "danhtinh", "tinthu", "trochuyen", "chiencong", "loalang", "banghoi", "naptien", "vatpham", "avatar", "theme", "thongtin", "taisan", "banghuu", "chiencong", "tanggame"
    };

    /**
     * Resolves in order. Bytes already in dataCache are decoded and set at once, and a decode
     * failure is printed and leaves the label's image unchanged. If a queue is pending for the
     * same hash, the label is only appended, so one server request serves every caller. Otherwise
     * a request is sent and a new queue is started. A null name does nothing.
     */
    public static void loadImage(String s, Labeled labeled) {
        if (s == null)
            return;
        int i = s.hashCode();
        byte abyte0[];
        if ((abyte0 = (byte[]) dataCache.get(i)) != null) {
            try {
                labeled.setImage(Image.createImage(abyte0, 0, abyte0.length));
                return;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        ObjectQueue objectlist;
        if ((objectlist = (ObjectQueue) imageCache.get(i)) == null) {
            requestImage(s);
            ObjectQueue objectlist1 = new ObjectQueue(5);
            objectlist1.enqueue(labeled);
            imageCache.put(i, objectlist1);
            ResourceReader resourcereader;
            // The request has already gone out even when a local entry exists. The local image is
            // shown at once and its bytes are cached, so later calls take the dataCache path.
            if ((resourcereader = ResourceStore.find(i)) != null) {
                labeled.setImage(Image.createImage(resourcereader.data, resourcereader.getOffset(), resourcereader.getLength()));
                dataCache.put(i, resourcereader.getBytes());
            }
        } else {
            objectlist.enqueue(labeled);
            return;
        }
    }

    /**
     * Matches a server reply to waiting labels by hashing field 86, the field requestImage fills.
     * Returns false when nobody waits for that name, the reply has no data, or decoding fails.
     * Bytes are cached before decoding, so a failed decode still leaves them in dataCache.
     */
    public static boolean storeImage(Localizer command) {
        int i = command.getString(86).hashCode();
        ObjectQueue objectlist;
        byte abyte0[];
        if (
                (objectlist = (ObjectQueue) imageCache.peek(i)) != null && (abyte0 = command.getData()) != null
        ) {
            dataCache.put(i, abyte0);
            Image image;
            try {
                image = Image.createImage(abyte0, 0, abyte0.length);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return false;
            }
            Labeled labeled;
            // Every waiting label gets the same Image instance. peek leaves the emptied queue in
            // imageCache.
            while ((labeled = (Labeled) objectlist.dequeue()) != null) {
                labeled.setImage(image);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A ResourceStore entry for the name's hash wins over the bundled PNG. The result is null only
     * when no entry exists and reading the file throws IOException.
     */
    public static Image getImage(String s) {
        ResourceReader resourcereader;
        if ((resourcereader = ResourceStore.find(s.hashCode())) != null) {
            return Image.createImage(resourcereader.data, resourcereader.getOffset(), resourcereader.getLength());
        } else {
            return loadFileImage(s);
        }
    }

    /**
     * Builds a classpath path, so "arrow" becomes /img/arrow.png. An IOException is printed and
     * yields null.
     */
    public static Image loadFileImage(String s) {
        try {
            return Image.createImage("/img/" + s + ".png");
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return null;
    }

    /**
     * Font height drives the bar and header geometry. The soft-key bar is one and a half font
     * heights, plus 5 pixels on compact screens, and the header is the height plus 7. For a
     * 12-pixel font barHeight is 36 >> 1 = 18 (23 compact), headerY is 19, and barY is barHeight
     * above the bottom.
     */
    public static void initFont(ResourceReader resourcereader) {
        Component.font = TextFont.load(resourcereader, ("config/font/normal.hana").hashCode());
        byte byte0;
        byte0 = 5;
        int i = Component.font.getHeight();
        Screen.barHeight = Navigator.isCompact() ? byte0 + ((i << 1) + i >> 1) : (i << 1) + i >> 1;
        Screen.barY = Screen.height - Screen.barHeight;

        BaseItem.init();

        Screen.headerY = i + 3 + 4;
    }

    /**
     * Reads Screen.width and, through initFont, Screen.height, so the screen size must be known
     * first. The normal font comes from a ResourceStore entry when one exists, else from the
     * bundled file.
     */
    public static void loadImages() {
        bottom = loadFileImage("bottom");
        center = loadFileImage("center");
        sdot = loadFileImage("sdot");
        bdot = loadFileImage("bdot");
        ResourceReader resourcereader;
        if ((resourcereader = ResourceStore.find(("config/font/normal.hana").hashCode())) == null) {
            resourcereader = loadResourceFile("/fnt/normal.hana");
        }
        initFont(resourcereader);

        // 6400 pixels fill the 80 by 80 panel. Every pixel gets the same ARGB value, and
        // createRGBImage is told to honour its alpha byte.
        int ai[] = new int[6400];
        for (int i = 0; i < ai.length; i++) {
            ai[i] = 0xb2640000;
        }

        shadowPanel = Image.createRGBImage(ai, 80, 80, true);

        // Screens wider than 200 pixels get full labels and narrower ones get abbreviations. Both
        // arrays must keep the same length and order.
        menuLabels = Screen.width > 200 ? (new String[]{

                "Games", "Chợ quê", "Danh tính", "Tin thư", "Chat chit", "Ch.công", "Loa làng", "Bang hội", "Tiến lên MN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc",

                "Nạp tiền", "Vật phẩm", "Avatar", "Theme", "Thông tin", "Tài sản", "Bằng hữu", "Ch.công", "Tặng game", "Quay lại",

                "Đăng nhập", "Đăng xuất", "Trở về", "Đăng ký",

                "Ngày sinh", "Giới tính", "Họ tên", "Level", "Địa chỉ", "Ngẫu nhiên"
        }) : (new String[]{
                "Games", "Chợ quê", "D.tính", "T.thư", "Chat", "C.công", "Loa làng", "B.hội", "TLMN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc",
                "N.tiền", "V.phẩm", "Avatar", "Theme", "T.tin", "Tài sản", "B.hữu", "Ch.công", "Tặng game", "Q.lại",
                "Đ.nhập", "Đ.xuất", "Tr.về", "Đ.ký",
                "N.sinh", "G.tính", "H.tên", "Lv", "Đ.chỉ", "Ng.Nhiên"
        });
    }

    /**
     * PlayerSeat.paintSeat and LobbyScreen's table grid dereference chieu, den, lock, the
     * numerals, focusBorder and numberFont, so this must run before a table list is shown.
     */
    public static void loadIcons() {
        arrow = getImage("arrow");
        level = getImage("level");
        boss = getImage("boss");
        ready = getImage("ready");
        money = getImage("money");
        msg = getImage("msg");
        xam = getImage("xam");
        toggleImages = new Image[4];
        toggleImages[0] = getImage("on");
        toggleImages[1] = getImage("off");
        toggleImages[2] = getImage("in");
        toggleImages[3] = getImage("out");
        typing = getImage("typing");
        chieu = getImage("chieu");
        den = getImage("den");
        lock = getImage("lock");
        numeral1 = getImage("1");
        numeral2 = getImage("2");
        numeral3 = getImage("3");
        numeral4 = getImage("4");
        focusBorder = getImage("b_focus");
        numberFont = TextFont.find(("config/font/number.hana").hashCode());
    }

    /**
     * Field 106 names the group, and the data is a count followed by entries. Each entry is passed
     * to ResourceStore.store as an offset and length into the reply's byte array. A reply without
     * data stores nothing.
     */
    public static void loadSpriteSheet(Localizer command) {
        String s = command.getString(106);
        byte abyte0[];
        if ((abyte0 = command.getData()) != null) {
            ResourceReader resourcereader = new ResourceReader(abyte0);
            // each entry: name, length, then that many bytes of data
            for (int i = resourcereader.readCount(); --i >= 0; ) {
                String s1 = resourcereader.readString((byte) 1);
                short word0 = resourcereader.readShort();
                // The offset is read before skip, so it points at this entry's first data byte.
                // Skipping afterwards moves to the next entry's name.
                ResourceStore.store(s1, s, resourcereader.data, resourcereader.getOffset(), word0);
                resourcereader.skip(word0);
            }

        }
    }

    /**
     * Field 86 carries the name, which storeImage later hashes to find the waiting labels. Field
     * 106 carries whatever ResourceStore.load returns for the name's hash.
     */
    public static void requestImage(String s) {
        Localizer command = new Localizer(70);
        command.put(86, s);
        command.put(106, ResourceStore.load(s.hashCode()));
        session.sendRequest(command);
    }

    /**
     * Requests only when none of j's bits are set in i. For example, i = 5 and j = 2 give 5 & 2 =
     * 0, so the request is sent.
     */
    public static void requestIfUnset(String s, int i, int j) {
        if ((i & j) == 0)
            requestImage(s);
    }

    /**
     * Resolves an absolute classpath resource through IntMap's class. An IOException is printed
     * and null is returned.
     */
    public static ResourceReader loadResourceFile(String s) {
        try {
            return new ResourceReader(imageCache.getClass().getResourceAsStream(s));
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return null;
        }
    }
}
