/*
 * Static store for images, fonts and menu strings. loadImage serves a caller's ImageReceiver from
 * an in-memory byte cache keyed by name hash. On a miss it sends a server request once per key and
 * queues receivers until handleImagePacket decodes the reply, caches the bytes and hands the image
 * to every waiter. getImage reads from the record store by name hash and falls back to a bundled
 * /img/ PNG. loadFont derives the bar metrics from the main font's line height. socketClient must
 * be set before any request is made.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Resources {
	public static SocketClient socketClient;
	private static IntHashMap netCache = new IntHashMap(32);
	private static IntHashMap imageCache = new IntHashMap(32);
	public static Image imageDot;
	public static Image bottomImage;
	public static Image overlayImage;
	public static Image smallDot;
	public static Image bigDot;
	public static Image levelImage;
	public static Image bossImage;
	public static Image readyImage;
	public static Image moneyImage;
	public static Image arrowImage;
	public static Image notifyImage;
	public static Image typingImage;
	public static Image msgImage;
	public static Image xamImage;
	public static Image[] toggleImages;
	public static Image chieuImage;
	public static Image denImage;
	public static Image lockImage;
	public static Image digit1;
	public static Image digit2;
	public static Image digit3;
	public static Image digit4;
	public static Image focusImage;
	public static Font numberFont;
	public static Font smallFont;
	public static Font largeFont;
	public static String[] menuLabels;

	public static final String[] gameNames = {"Tiến lên MN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc"};
	public static final String[] gameTags = {"tlmn", "phom", "xam", "maubinh", "xito", "xidach", "cao", "tamcuc", "games", "choque", "danhtinh", "tinthu", "trochuyen", "chiencong", "loalang", "banghoi", "naptien", "vatpham", "avatar", "theme", "thongtin", "taisan", "banghuu", "chiencong", "tanggame"};

	public static void loadImage(String key, ImageReceiver cb) {
		if (key != null) {
			// Entries are keyed by hashCode alone, so two names with equal hashes share cache and
			// queue entries.
			int hash = key.hashCode();
			byte[] cached;
			if ((cached = (byte[]) imageCache.get(hash)) != null) {
				try {
					// A decode error is printed and the receiver is not called.
					cb.setImage(Image.createImage(cached, 0, cached.length));
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} else {
				ObjectQueue queue;
				// Only the first caller for a key sends a request. Later callers join its queue,
				// so one reply serves them all.
				if ((queue = (ObjectQueue) netCache.get(hash)) == null) {
					requestImage(key);
					ObjectQueue newQueue;
					(newQueue = new ObjectQueue(5)).enqueue(cb);
					netCache.put(hash, newQueue);
					ByteBuffer buf;
					// A stored record copy is shown at once and its bytes are cached. The queue is
					// kept, so the server reply still reaches this receiver.
					if ((buf = RecordStorage.openReader(hash)) != null) {
						cb.setImage(Image.createImage(buf.data, buf.getPosition(), buf.remaining()));
						imageCache.put(hash, buf.readRemaining());
					}
				} else {
					queue.enqueue(cb);
				}
			}
		}
	}

	public static boolean handleImagePacket(Command2 pkt) {
		// Parameter 86 carries the same name that requestImage set.
		String key = pkt.getParam(86);
		int hash = key.hashCode();
		ObjectQueue queue;
		byte[] data;
		// Returns false when no request is pending for the key or the packet has no bytes. If
		// decoding fails, the queue has already been removed, so its receivers get no image.
		if ((queue = (ObjectQueue) netCache.remove(hash)) != null && (data = pkt.getBytes()) != null) {
			Image img;
			try {
				img = Image.createImage(data, 0, data.length);
			} catch (Throwable ex) {
				return false;
			}
			// Bytes are cached only after they decode successfully.
			imageCache.put(hash, data);

			ImageReceiver receiver;
			while ((receiver = (ImageReceiver) queue.dequeue()) != null) {
				receiver.setImage(img);
			}

			return true;
		} else {
			return false;
		}
	}

	public static Image getImage(String name) {
		ByteBuffer buf;
		// Returns null when neither the record store nor the bundled resource has the image.
		return (buf = RecordStorage.openReader(name.hashCode())) != null ? Image.createImage(buf.data, buf.getPosition(), buf.remaining()) : loadFallbackImage(name);
	}

	public static Image loadFallbackImage(String name) {
		try {
			return Image.createImage("/img/" + name + ".png");
		} catch (IOException ex) {
			return null;
		}
	}

	public static void loadFont(ByteBuffer buf) {
		Widget.theme = Font.loadFont(buf, "config/font/normal.hana".hashCode());
		int height = Widget.theme.getLineHeight();
		// The bar is 1.5 line heights, plus 5 when GameCore.isSupported() is true. A line height
		// of 14 gives 21, or 26.
		GameView.barHeight = (GameCore.isSupported() ? 5 : 0) + (height * 3 >> 1);
		GameView.barY = GameView.screenHeight - GameView.barHeight;
		MenuItem.createGradientImages();
		GameView.topBarY = height + 7;
	}

	public static void loadImages() {
		notifyImage = getImage("notify");
		bottomImage = loadFallbackImage("bottom");
		imageDot = loadFallbackImage("center");
		smallDot = loadFallbackImage("sdot");
		bigDot = loadFallbackImage("bdot");

		// A font stored in the record store under the config path's hash is preferred over the
		// bundled file.
		ByteBuffer buf = RecordStorage.openReader("config/font/normal.hana".hashCode());
		if (buf == null) {
			buf = loadResource("/fnt/normal.hana");
		}
		loadFont(buf);

		// 6400 pixels fill an 80×80 uniform ARGB overlay, created with alpha processing on.
		int[] pixels = new int[6400];

		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = -1302069248;
		}

		overlayImage = Image.createRGBImage(pixels, 80, 80, true);

		// Screens wider than 200 px get full labels and narrower ones get abbreviations. Both
		// arrays hold 36 entries in the same order, so an index means the same entry at any width.
		menuLabels = GameView.screenWidth > 200 ? new String[]{"Games", "Chợ quê", "Danh tính", "Tin thư", "Chat chit", "Ch.công", "Loa làng", "Bang hội", "Tiến lên MN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc", "Nạp tiền", "Vật phẩm", "Avatar", "Theme", "Thông tin", "Tài sản", "Bằng hữu", "Ch.công", "Tặng game", "Quay lại", "Đăng nhập", "Đăng xuất", "Trở về", "Đăng ký", "Ngày sinh", "Giới tính", "Họ tên", "Level", "Địa chỉ", "Ngẫu nhiên"} : new String[]{"Games", "Chợ quê", "D.tính", "T.thư", "Chat", "C.công", "Loa làng", "B.hội", "TLMN", "Phỏm", "Xâm", "Mậu binh", "Xì tố", "Xì dzách", "Bài cào", "Tam cúc", "N.tiền", "V.phẩm", "Avatar", "Theme", "T.tin", "Tài sản", "B.hữu", "Ch.công", "Tặng game", "Q.lại", "Đ.nhập", "Đ.xuất", "Tr.về", "Đ.ký", "N.sinh", "G.tính", "H.tên", "Lv", "Đ.chỉ", "Ng.Nhiên"};
	}

	public static void loadMoreImages() {
		arrowImage = getImage("arrow");
		levelImage = getImage("level");
		bossImage = getImage("boss");
		readyImage = getImage("ready");
		moneyImage = getImage("money");
		msgImage = getImage("msg");
		xamImage = getImage("xam");
		toggleImages = new Image[4];
		toggleImages[0] = getImage("on");
		toggleImages[1] = getImage("off");
		toggleImages[2] = getImage("in");
		toggleImages[3] = getImage("out");
		typingImage = getImage("typing");
		chieuImage = getImage("chieu");
		denImage = getImage("den");
		lockImage = getImage("lock");
		digit1 = getImage("1");
		digit2 = getImage("2");
		digit3 = getImage("3");
		digit4 = getImage("4");
		focusImage = getImage("b_focus");
		numberFont = Font.getFont("config/font/number.hana".hashCode());
	}

	public static void handleTextPacket(Command2 pkt) {
		String filename = pkt.getParam(106);
		byte[] data;
		if ((data = pkt.getBytes()) != null) {
			ByteBuffer buf = new ByteBuffer(data);
			// The payload is an int entry count, then for each entry a key string and a short
			// length followed by that many bytes, which are saved under the packet's parameter-106
			// name.
			int count = buf.readInt();

			while (--count >= 0) {
				String key = buf.readString((byte) 1);
				short chunkLen = buf.readShort();
				RecordStorage.saveRange(key, filename, buf.data, buf.getPosition(), chunkLen);
				buf.skip(chunkLen);
			}
		}
	}

	public static void requestImage(String name) {
		Command2 req = new Command2(70);
		req.setParam(86, name);
		// The record store's string for this name's hash is sent under parameter 106. The request
		// goes out on the client's next flush.
		String version = RecordStorage.getString(name.hashCode());
		req.setParam(106, version);
		socketClient.enqueue(req);
	}

	public static void requestIfMissing(String name, int status, int flag) {
		// Requests the image only when the flag bit is clear. Status 0b0101 with flag 0b0010 sends
		// a request.
		if ((status & flag) == 0) {
			requestImage(name);
		}
	}

	public static ByteBuffer loadResource(String path) {
		try {
			// Any Class instance can resolve an absolute resource path; an IOException is printed
			// and yields null.
			return new ByteBuffer(netCache.getClass().getResourceAsStream(path));
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
