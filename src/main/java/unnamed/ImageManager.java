/*
 * Loads, caches and requests images for the UI, and sets up fonts, the fixed icon images and menu
 * labels at startup. An image is looked for in order: the in-memory byte cache, the record store,
 * then the server; bundled PNGs serve as a fallback in getImage. Server requests are de-duplicated
 * per image name. Waiting receivers are parked in a queue and released by applyImageResponse when
 * the reply arrives. All maps are keyed by String.hashCode of the name, so names are matched only
 * by hash.
 */
package unnamed;

import com.zalvano.core.IOnlineMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageManager
{
	public static boolean ready = false;
	public static NetworkClient connection;
	
	// image name hash -> queue of receivers waiting for the server's answer
	private static IntHashMap pendingCallbacks = new IntHashMap (32);
	// image name hash -> encoded image bytes
	private static IntHashMap imageBytes = new IntHashMap (32);

	public static void loadImage(String imageName, ImageReceiver callback) {
		if(imageName == null) return;
		int key = imageName.hashCode();
		// Only the encoded bytes are cached, so each hit decodes a new Image. A decode failure
		// here leaves the receiver without an image.
		byte[] imageData = (byte[])imageBytes.get(key);
		if(imageData != null) {
			try {
				
				callback.setImage(Image.createImage(imageData, 0, imageData.length));
			} catch(Exception ex) {
			}
			return;
		}
		
		ByteStream newData = RecordStore2.readRecord(key);
		if(newData != null) {
			// The record's bytes start at the stream's current position, not at zero, so the
			// position and remaining length are passed through. They are then copied into the byte
			// cache.
			callback.setImage(Image.createImage(newData.data, newData.getPosition(), newData.remaining()));
			imageBytes.put(key, newData.toByteArray());
			return;
		}
		
		// not available locally: ask the server once and wait for the answer
		DialogQueue callbackQueue = (DialogQueue)pendingCallbacks.get(key);
		// A missing queue means no request is in flight for this name. Any later caller for the
		// same name just joins the existing queue, so the server sees one request.
		if(callbackQueue == null) {
			requestImage(imageName);
			callbackQueue = new DialogQueue(5);
			pendingCallbacks.put(key, callbackQueue);
		}
		callbackQueue.enqueue(callback);
	}

	public static void loadImageList(ObjectList list) {
		ListItem item;
		// Each pass takes item 0 and removes every item sharing its name, so the list shrinks
		// until empty. If a cached entry fails to decode, the entry is dropped and the item stays,
		// so the next pass falls through to the record store or server.
		while(list.size() > 0) {
			item = (ListItem)list.get(0);
			String url = item.name;
			int key = url.hashCode();
			
			ListItem field;
			byte[] imageData = (byte[])imageBytes.get(key);
			if(imageData != null) {
				try {
					setImages(list, url, Image.createImage(imageData, 0, imageData.length));
				} catch(Exception ex) {
					imageBytes.remove(key);
				}
				continue;
			}
			
			ByteStream newData = RecordStore2.readRecord(key);
			if(newData != null) {
				setImages(list, url, Image.createImage(newData.data, newData.getPosition(), newData.remaining()));
				imageBytes.put(key, newData.toByteArray());
				continue;
			}
			
			
			DialogQueue callbackQueue = (DialogQueue)pendingCallbacks.get(key);
			if(callbackQueue == null) {
				requestImage(url);
				callbackQueue = new DialogQueue(5);
				pendingCallbacks.put(key, callbackQueue);
			}
			// move every item waiting for the same image into the queue
			for(int i = list.size(); --i >= 0;) {
				field = (ListItem)list.get(i);
				if(url.equals(field.name)) {
					callbackQueue.enqueue(field);
					list.removeAt(i);
				}
			}
		}
	}
	private static void setImages(ObjectList list, String url, Image image) {
		ListItem field;
		for(int i = list.size(); --i >= 0;) {
			field = (ListItem)list.get(i);
			if(url.equals(field.name)) {
				field.setImage(image);
				list.removeAt(i);
			}
		}
	}

	public static boolean applyImageResponse(Message response) {
		// Attribute 86 carries the image name that requestImage set, so hashing it gives back the
		// key used when queuing.
		int index = response.getStringAttribute(86).hashCode();
		// The queue is removed before decoding, so a reply that fails to decode returns false
		// without calling its receivers.
		DialogQueue queue = (DialogQueue)pendingCallbacks.remove(index);
		if(queue != null) {
			byte[] imageData = response.getPayload();
			if(imageData != null) {
				Image image;
				try {
					image = Image.createImage(imageData, 0, imageData.length);
				} catch(Exception ex) {
					return false;
				}
				imageBytes.put(index, imageData);
				ImageReceiver robj;
				while((robj = (ImageReceiver)queue.dequeue()) != null)
					robj.setImage(image);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the record store has no entry and no bundled /img/<name>.png exists.
	 */
	public static Image getImage(String imageName) {
		ByteStream newData = RecordStore2.readRecord(imageName.hashCode());
		if(newData != null) {
			return Image.createImage(newData.data, newData.getPosition(), newData.remaining());
		} else {
			return loadPngImage(imageName);
		}
	}

    public static Image loadPngImage(final String imageName) {
        try {
			return Image.createImage("/img/" + imageName + ".png");
		} catch(IOException ex) {
		}
		return null;
    }

    public static void initFont(ByteStream bs) {
		com.zalvano.core.Fonts.normalFont = Font.load(bs, "config/font/normal.hana".hashCode());
		int r = com.zalvano.core.Fonts.normalFont.getHeight();
		// Title bar height is 1.5 times the font height, plus 5 on devices needing padding. For
		// example, font height 14 gives 21, or 26 with padding. Content height takes the rest of
		// the screen. Widget.updateMetrics runs before rowHeight is set.
		com.zalvano.core.Layout.titleBarHeight = (com.zalvano.core.Device.needsExtraPadding() ? 5 : 0) + (r * 3 >> 1);
		com.zalvano.core.Layout.contentHeight = com.zalvano.core.Layout.screenHeight - com.zalvano.core.Layout.titleBarHeight;
		com.zalvano.core.Widget.updateMetrics();
		com.zalvano.core.Layout.rowHeight = r + 7;
		IOnlineMidlet.instance.initBottomHeight();
    }

    public static void loadCoreImages() {
    	// notifyImage goes through getImage, so a stored copy overrides the bundled one. The other
    	// four are read only from bundled PNGs.
    	notifyImage = getImage("notify");
		bottomImage = loadPngImage("bottom");
		centerImage = loadPngImage("center");
		sdotImage = loadPngImage("sdot");
		bdotImage = loadPngImage("bdot");
		// prefer the font stored in the record store, fall back to the bundled one
		ByteStream bs = RecordStore2.readRecord("config/font/normal.hana".hashCode());
		if(bs == null) bs = readResource("/fnt/normal.hana");
		initFont(bs);
		// 160 × 40 = 6400 ints fills exactly the 80 × 80 image. Every pixel gets the same ARGB
		// value, with alpha kept because processAlpha is true.
		int[] imgBuffer = new int[160 * 40];
		for(int i = 0; i < imgBuffer.length; ++i) {
			imgBuffer[i] = 0xB2640000;
		}
		blankImage = Image.createRGBImage(imgBuffer, 80, 80, true);
		// Wide screens (over 200 px) get full labels, others abbreviated ones. Both arrays hold 39
		// entries in the same order, so index lookups work with either.
		menuTitles = com.zalvano.core.Layout.screenWidth > 200 ? 
				new String[] {
			"Games",
			"Chợ quê",
			"Danh tính",
			"Tin thư",
			"Chat chit",
			"Ch.công",
			"Loa làng",
			"Bang hội",
			"Tiến lên MN",
			"Phỏm",
			"Xâm",
			"Mậu binh",
			"Xì tố",
			"Xì dzách",
			"Bài cào",
			"Tam cúc",
			"Liêng",					
			"Pocker",
			"Chương",
			"Nạp tiền",
			"Vật phẩm",
			"Avatar", 
			"Theme",
			"Thông tin",
			"Tài sản",
			"Bằng hữu",
			"Ch.công",
			"Tặng game",
			"Quay lại",
			"Đăng nhập",
			"Đăng xuất", 
			"Trở về", 
			"Đăng ký",
			"Ngày sinh",
			"Giới tính",
			"Họ tên",
			"Level",
			"Địa chỉ",
			"Ngẫu nhiên"
		} : 
		new String[] {
		"Games",
		"Chợ quê",
		"D.tính",
		"T.thư",
		"Chat",
		"C.công",
		"Loa làng",
		"B.hội",
		"TLMN",
		"Phỏm",
		"Xâm",
		"Mậu binh",
		"Xì tố",
		"Xì dzách",
		"Bài cào",
		"Tam cúc",
		"Liêng",					
		"Pocker",
		"Chương",
		"N.tiền",
		"V.phẩm",
		"Avatar", 
		"Theme",
		"T.tin",
		"Tài sản",
		"B.hữu",
		"Ch.công",
		"Tặng game",
		"Q.lại",
		"Đ.nhập",
		"Đ.xuất", 
		"Tr.về", 
		"Đ.ký",
		"N.sinh",
		"G.tính",
		"H.tên",
		"Lv",
		"Đ.chỉ",
		"Ng.Nhiên"
		};
	}
	
	public static void loadButtonImages() {
		toggleImages = new Image[4];
		toggleImages[0] = getImage("on");
		toggleImages[1] = getImage("off");
		toggleImages[2] = getImage("in");
		toggleImages[3] = getImage("out");
		typingImage = getImage("typing");
		arrowImage = getImage("arrow");
		levelImage = getImage("level");
		bossImage = getImage("boss");
		readyImage = getImage("ready");
		moneyImage = getImage("money");
		msgImage = getImage("msg");
		xamImage = getImage("xam");
		chieuImage = getImage("chieu");
		denImage = getImage("den");
		lockImage = getImage("lock");
		digit1Image = getImage("1");
		digit2Image = getImage("2");
		digit3Image = getImage("3");
		digit4Image = getImage("4");
		focusImage = getImage("b_focus");
		// These fonts are looked up by hash and not loaded here, so they must already be available
		// under those keys.
		numberFont = Font.getFont("config/font/number.hana".hashCode());
		expFont = Font.getFont("config/font/exp.hana".hashCode());
	}

    
    public static final String[] gameNames = {
    	"Tiến lên MN",
    	"Phỏm",
    	"Xâm",
    	"Mậu binh",
    	"Xì tố",
    	"Xì dzách",
    	"Bài cào",
    	"Tam cúc"
    };
    public static final String[] gameCodes = {
    	"tlmn", "phom", "xam", "maubinh", "xito", "xidach", "cao", "tamcuc",
    	"games", "choque", "danhtinh", "tinthu", "trochuyen",
    	"chiencong", "loalang", "banghoi",
    	"naptien", "vatpham", "avatar", "theme", "thongtin", "taisan",
    	"banghuu", "chiencong", "tanggame"
    };
	// stores every entry of a received bundle (name, size, bytes) in the record store
	public static void handleBundle(Message m) {
		String name = m.getStringAttribute(106);
		byte[] bytes = m.getPayload();
		if(bytes != null) {
			ByteStream data = new ByteStream(bytes);
			ByteStream bs = data;
			// The payload is a count followed by entries of name, short size and bytes. The loop
			// stops when the count runs out, the stream is empty, or a size is negative or exceeds
			// what remains. A short size caps each entry at 32767 bytes.
			for(int i = bs.readInt(); --i >= 0 && bs.remaining() > 0;) {
				String url = bs.readString((byte)1);
				short size = bs.readShort();
				if(size < 0 || size > bs.remaining()) break;
				RecordStore2.storeRecord(url, name, bs.data, bs.getPosition(), size);
				// data and bs are the same stream, so skipping here advances past the bytes just
				// stored.
				data.skip(size);
			}
		}
	}
    
    
    public static void requestImage(String imageName) {
    	Message m;
    	(m = new Message(70)).setAttribute(86, imageName);
    	// Attribute 106 carries the record name tied to this image's key. handleBundle reads the
    	// same attribute as the name to store entries under.
    	m.setAttribute(106, RecordStore2.getRecordName(imageName.hashCode()));
        connection.enqueuePacket(m);
        System.out.println("request:" + imageName);
	}
    public static void requestIfMissing(String imageName, int key, int flags) {
		System.out.println("callrequest:" + imageName);
		// The request is sent only when key and flags share no set bits. For example, key 4 with
		// flags 3 gives 0, so it requests; key 2 with flags 3 does not.
		if((key & flags) == 0) {
			System.out.println("ok:" + imageName);
			requestImage(imageName);	
		}
	}
	public static Image blankImage;
	public static Image sdotImage;
	public static Image bdotImage;
	public static Image levelImage;
	public static Image bossImage;
	public static Image readyImage;
	public static Image moneyImage;
	public static Image arrowImage;
	public static Image notifyImage;
	public static Image xamImage;
	public static Image typingImage;
	public static Image msgImage;
	public static Image chieuImage;
	public static Image denImage;
	public static Image lockImage;
	
	public static Image bottomImage;
	public static Image centerImage;
	public static Image digit1Image, digit2Image, digit3Image, digit4Image;
	public static Image focusImage;
	public static Image[] toggleImages;
	public static Font numberFont, bodyFont, titleFont, expFont;
	public static String[] menuTitles;

	public static ByteStream readResource(String filename)
	{
		try {
			// The class object only serves to resolve the absolute resource path. Returns null on
			// an IOException.
			return new ByteStream(pendingCallbacks.getClass().getResourceAsStream(filename));		}
		catch (IOException ex) {
		}
		return null;
	}
}
