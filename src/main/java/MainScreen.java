/*
 * Runs the client's top-level screen. The constructor reads connection settings from an encrypted
 * resource, and init restores the last working server address and starts login. onMessage turns
 * connection events into dialogs or reconnects, and onRequest turns server packets into screens,
 * dialogs and outgoing requests. A table join goes through dispatchRequest and tryEnterRoom, which
 * hold it in pendingMessage until loadedFlags shows the card deck, two fonts and the game's config
 * file. paintFrame animates a scrolling title, sprites and a queue of sliding message boxes, all
 * kept as static state.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends GameCore implements Callback {
	public static final Command2 closeMessage = new Command2(-12);
	/**
	 * Sliding message boxes from type-2 notifications; only the head is drawn, and it is dequeued
	 * once it has slid back out.
	 */
	private static final ObjectQueue effects = new ObjectQueue(4);
	private static final ObjectList sprites = new ObjectList(10);
	private static Command2 pendingMessage;
	/**
	 * Bit set of downloaded config files: bit 0 the deck, bits 2 and 3 the two fonts, and bit 8 +
	 * id each game's XML.
	 */
	private static int loadedFlags;
	public static NotificationScreen session;
	/**
	 * Scrolling title state: scrollLimit is the text's pixel width, scrollX its current x and
	 * scrollRounds the passes left.
	 */
	private static int scrollLimit, scrollX, scrollRounds;
	private static String pendingGameTitle;
	private static boolean paused2;

	/**
	 * Time after which a fully shown message box starts sliding back up.
	 */
	private long nextBlinkTime;
	private String defaultIp;
	private final String ipListUrl;
	/**
	 * Next entry of ipList to try after a failed connection.
	 */
	private int ipIndex;

	private ObjectList ipList;
	private boolean slideBack;

	public MainScreen(MIDlet app) {
		super(app);
		// The decrypted bytes are decoded again, then read as one ';'-separated string followed by
		// the command tables, so the token order below is fixed by that layout.
		XteaCipher cipher = new XteaCipher(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		ByteBuffer b = Resources.loadResource("/c.ion");
		b.setData(Cipher.decode(cipher.decrypt(b.data, 0, b.remaining())));
		Tokenizer tk = new Tokenizer(b.readString((byte)1), ';');
		defaultIp = tk.nextToken();
		ipListUrl = tk.nextToken();
		LoginScreen.defaultHotline = tk.nextToken();
		LoginScreen.clientId = tk.nextToken();
		LoginScreen.clientVersion = tk.nextToken();
		// Reads the rest of the same buffer, so it must run after the string has been consumed.
		Command2.loadTables(b);
	}

	public final void init() {
		// Must come before openReader, which only finds records indexed by load.
		RecordStorage.load();
		// This is the same hash that save("ip", ...) produces, so it finds the address stored
		// after the last successful connect.
		ByteBuffer b = RecordStorage.openReader("ip".hashCode());
		setScreen(new SocketClient(b != null ? b.readUtf8(b.remaining()) : defaultIp));
		Resources.loadImages();
		session = new NotificationScreen();
		defaultIp = null;
		new LoginScreen();
	}

	public final void setScreen(SocketClient server) {
		super.setScreen(server);
		// Also kept in Resources, so that field follows the current client.
		Resources.socketClient = server;
	}

	/**
	 * Handles connection events by code; 10, -5 and -6 are the codes SocketConnector posts for
	 * success, unreachable server and refused permission. Only -6 and an exhausted -5 reach the
	 * exit prompt after the switch; every other case returns early.
	 */
	public final void onMessage(byte cmdId, String arg1) {
		switch (cmdId) {
			case -6 :
				break;
			case 10 :
				// First packet after connecting; the address that worked is then saved under "ip"
				// so the next start connects to it directly.
				Command2 lq = new Command2(0);
				lq.setEncoding((byte) 3);
				screen.sendPacket(lq);
				RecordStorage.save("ip", "0", screen.getUrl().getBytes());
				return;
			case -4 :
				// Command -24 leads back to a new LoginScreen through handleEvent.
				Dialog.message(arg1, new Command2(-24));
				ChatScreen.saveToStore();
				return;
			case -3 :
				// On the login screen the message carries command -11; elsewhere execution falls
				// through to -2.
				if (getBaseScreen() instanceof LoginScreen) {
					Dialog.message(arg1, new Command2(-11));
					return;
				}
				// otherwise shown as a plain message
			case -2 :
				Dialog.message(arg1);
				return;
			case -1 :
				Dialog.message("Gửi tin nhắn không thành công");
				return;
			case -5 :
				// The list is fetched only on the first failure; ipList is filled through this
				// class's Callback methods, of which onError adds the lines.
				if (ipList == null) {
					ipList = new ObjectList(10);
					ByteBuffer html = SocketClient.download(ipListUrl);
					ByteBuffer.parseMarkup(new String(html.data, 0, html.remaining()), this);
				}
				// Each failure moves to the next address; with three addresses, the fourth failure
				// falls through to the exit prompt.
				if (ipIndex < ipList.size()) {
					screen.setUrl((String) ipList.get(ipIndex++));
					while(!screen.connect()){
						
					}
					Dialog.notice("Đang đổi địa chỉ IP");
					return;
				}
				break;
			default:
				return;
		}
		// -6 gets the no-network-permission text, an exhausted list the try-later text; command
		// -12 sends closing into handleEvent's exit handling.
		Dialog.message(cmdId == -6 ? "Bạn chưa cho phép kết nối mạng..."
				: "Tạm thời không thể kết nối tới server...vui lòng đăng nhập vào lúc khác",
				new Command2(-12).seal());
	}

	/**
	 * Saves the record index and chat before disconnecting; flush also closes the record stores.
	 */
	public final void onStop() {
		RecordStorage.flush();
		ChatScreen.saveToStore();
		screen.disconnect((byte)0, null);
	}

	/**
	 * Draws the loading screen: a red fill, the top image centred at the top, the gold image left
	 * and the red image right of the centre line with their tops level, and the logo centred below
	 * the top image.
	 */
	protected final void paintOverlay(Graphics g, int w, int h) {
		g.setColor(0x910C00);
		g.fillRect(0, 0, w, h);

		Image kht = Resources.loadFallbackImage("loading_khomtre");
		Image red16 = Resources.loadFallbackImage("b");
		Image gold16 = Resources.loadFallbackImage("g");
		Image logo = Resources.loadFallbackImage("loading_logo");

		int w2 = w >> 1;
		int kh = kht.getHeight();
		// Anchors are Graphics constants: 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT and 20 is
		// TOP|LEFT.
		g.drawImage(kht, w2, 0, 17);
		g.drawImage(gold16, w2, kh, 40);
		g.drawImage(red16, w2, kh - gold16.getHeight(), 20);
		g.drawImage(logo, w2, kh, 17);
	}

	/**
	 * Handles server packets by command id; ids with no case are ignored.
	 */
	public final void onRequest(Command2 lq) {
		switch (lq.commandId) {
			case -2 :
				Dialog.message(lq.getParam(68));
				break;
			case 15 :
				Dialog.confirm(lq.getParam(68), new Command2(53), 0);
				break;
			case 19 :
				ChatScreen.handleIncoming(lq);
				break;
			case 45 :
				// Outside a room screen the packet itself becomes the confirm command, which
				// handleEvent's case 45 turns into a 47 join request.
				if (!(getBaseScreen() instanceof RoomScreen)) {
					removeOverlays();
					Dialog.confirm(lq.getParamAlt(68), lq, 0);
					return;
				} else {
					break;
				}
			case 47 :
				// Param 11 of "1" means the room needs a password, which is asked before joining.
				if ("1".equals(lq.getParam(11))) {
					showPasswordDialog(lq);
				} else {
					GameCore.instance.setTopScreen(new RoomScreen(lq));
				}
				break;
			case 53 :
				GameCore.instance.pushScreen(new BuyScreen(lq));
				break;
			case 57 :
				// "-1" ends the session and returns to login; the message is still shown
				// afterwards.
				if ("-1".equals(lq.getParam(11))) {
					screen.disconnect((byte)0, null);
					new LoginScreen();
				}
				Dialog.message(lq.getParam(68));
				break;
			case 62 :
				// Only notifications for the logged-in user are handled. Param 102 picks the
				// display: 3 a scrolling title, 2 a sliding box, else a dialog styled by param
				// 116.
				if (LoginScreen.savedUsername.equals(lq.getParam(104))) {
					String x = lq.getParam(-2);
					// Notifications without param -2 get the address-list URL there and are also
					// passed to the notification screen.
					if (x == null) {
						lq.setParam(-2, ipListUrl);
						session.handleNotification(lq);
					}

					String serial = lq.getParam(102);
					if ("3".equals(serial)) {
						String game = lq.getParam(68);
						pendingGameTitle = game;
						// The title starts at mid-screen and scrolls for two passes in paintFrame.
						scrollLimit = Widget.theme.getStringWidth(pendingGameTitle);
						scrollX = GameView.screenWidth >> 1;
						scrollRounds = 2;
					} else if ("2".equals(serial)) {
						String text = lq.getParam(68);
						MessageBox mb = new MessageBox(text);
						mb.backgroundColor = 0x721B13;
						mb.setScrollable(false);
						mb.color = 0xEFF70E;
						// The box is measured against three quarters of the screen width (240 px
						// gives 180), right-aligned and placed just above the top edge, so
						// paintFrame can slide it down.
						int w2 = GameView.screenWidth;
						w2 = w2 * 3 >> 2;
						int textWidth = mb.measureWidth(w2);
						int textHeight = mb.measureHeight(w2);
						mb.setBounds(GameView.screenWidth - textWidth, -textHeight, textWidth, textHeight);
						effects.enqueue(mb);
					} else if (lq.getParam(116).charAt(0) != '0') {
						String contentx = lq.getParam(68);

						String topColor = lq.getParam(27);
						String botColor = lq.getParam(86);

						MessageBox box = new MessageBox(contentx, topColor, botColor);
						box.color = 0x482917;
						box.backgroundColor = 0xF9EDB1;
						box.borderColor = 0xFFED00;

						ComponentScreen panel = Dialog.box(box, null, null, null, null, "Đóng", null);
						screen.sendPacket(null);
						// Param 121, when present, is the lifetime passed to scheduleExpiry.
						String lifeTime = lq.getParam(121);
						if (lifeTime != null) {
							panel.scheduleExpiry(Integer.parseInt(lifeTime));
						}
					} else {
						String content = lq.getParam(68);
						String topColor = lq.getParam(27);

						MessageBox box = new MessageBox(content, topColor);
						box.color = 0xF6E909;
						box.backgroundColor = 0x3E1313;
						box.borderColor = 0xFAF399;
						ComponentScreen panel = Dialog.box(box, null, null, null, null, "Đóng", null);
						String lifeTime = lq.getParam(121);
						if (lifeTime != null) {
							panel.scheduleExpiry(Integer.parseInt(lifeTime));
						}
					}
				}
				break;
			case 78 :
				pushScreen(new FriendScreen(lq));
				break;
			case 70 :
				String filename = lq.getParam(86);
				// Config downloads set a bit in loadedFlags and may release a pending join; other
				// files go to handleImagePacket and are stored only if it returns true.
				if ("config/pocker.hn".equals(filename)) {
					loadedFlags |= 1 << 0;
				} else if ("config/font/finish.hana".equals(filename)) {
					loadedFlags |= 1 << 2;
				} else if ("config/font/money.hana".equals(filename)) {
					loadedFlags |= 1 << 3;
				} else if (filename.startsWith("config/games/")) {
					// The id is the name between the last '/' and the last '.', so
					// "config/games/5.xml" gives 5 and sets bit 13, because + binds tighter than
					// <<.
					int roomId = Integer.parseInt(filename.substring(filename.lastIndexOf('/') + 1,
							filename.lastIndexOf('.')));
					loadedFlags |= 1 << 8 + roomId;
				} else {
					if (Resources.handleImagePacket(lq)) {
						RecordStorage.save(lq.getParam(86), lq.getParam(106), lq.getBytes());
					}
					break;
				}

				tryEnterRoom();
				byte[] drd = lq.getBytes();
				if (drd != null)
					RecordStorage.save(filename, lq.getParam(106), drd);
				break;
		}
	}

	/**
	 * Holds the join request until all resources are there: if they already are it goes out at
	 * once; otherwise each missing font and the deck are requested, and the game's XML is
	 * requested every time. Param 30 must be a numeric game id. Command -100, given to the notice,
	 * makes handleEvent drop the pending request.
	 */
	private void dispatchRequest(Command2 lq) {
		pendingMessage = lq;
		if (tryEnterRoom()) {
			return;
		}
		int id = Integer.parseInt(lq.getParam(30));
		if ((loadedFlags & 1 << 2) == 0) {
			Resources.requestImage("config/font/finish.hana");
		}
		if ((loadedFlags & 1 << 3) == 0) {
			Resources.requestImage("config/font/money.hana");
		}
		// Every table screen draws the card deck (CardSprite.loadImages), Tam cúc included.
		if ((loadedFlags & 1 << 0) == 0) {
			Resources.requestImage("config/pocker.hn");
		}

		Resources.requestImage("config/games/" + id + ".xml");
		screen.sendPacket(null);
		Dialog.notice("Đang tải game " + Resources.gameNames[id], new Command2(-100));
	}

	/**
	 * Sends the pending join once its game's XML bit and the low bits are set; runs on each config
	 * download and from dispatchRequest, and returns true only when it sent.
	 */
	private boolean tryEnterRoom() {
		if (pendingMessage != null) {
			int id = Integer.parseInt(pendingMessage.getParam(30));
			if ((loadedFlags & 1 << 8 + id) != 0) {
				int mask = (1 << 8) - 1;
				// the poker deck and both fonts (bits 0, 2 and 3) are loaded
				if ((loadedFlags & mask) == 13) {
					screen.sendPacket(pendingMessage);
					pendingMessage = null;
					Dialog.notice("Đang vào bàn");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles UI commands; returns true when consumed here, and false for unknown ids and for -27
	 * and -102.
	 */
	public final boolean handleEvent(Command2 lq) {
		int commandId = lq.commandId;
		switch (commandId) {
			case -12 :
				// The first -12 asks for confirmation with a read-only copy; only that copy coming
				// back read-only quits.
				if (lq.isReadOnly()) {
					GameCore.instance.destroy();
				} else {
					String m = "Bạn có chắc chắn muốn thoát không ?";
					lq = lq.copyReadOnly();
					Dialog.confirm(m, lq, 0);
				}
				break;
			case 45 :
				// A confirmed room invitation is sent on as a join request (47).
				lq.commandId = 47;
				dispatchRequest(lq);
				break;
			case -100 :
				pendingMessage = null;
				break;
			case -27 :
				try {
					// Only the text after the first ':' is passed, so "Hotline:123" becomes "123".
					callPhone(LoginScreen.hotlineText.substring(LoginScreen.hotlineText.indexOf(':') + 1));
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				return false;
			case 53 :
				screen.sendPacket(lq);
				Dialog.notice("Đang lấy danh mục nạp tiền");
				break;
			case 78 :
				// The selected item's label is the user name sent in param 104.
				String user = lq.font.getLabel();
				lq.setParam(104, user);
				screen.sendPacket(lq);
				Dialog.notice("Đang lấy thông tin của " + user);
				break;
			case 47 :
				// Choosing a table fills in the game, zone, room and server from RoomScreen; a
				// locked table asks for a password first, with the request held by the input.
				if (lq.font instanceof AvatarItem) {
					AvatarItem selection = (AvatarItem) lq.font;
					lq.setParam(4, selection.getLabel());
					lq.setParam(30, RoomScreen.gameIndex);
					lq.setParam(20, RoomScreen.zoneId);
					lq.setParam(88, RoomScreen.roomId);
					lq.setParam(89, RoomScreen.serverId);

					if (selection.isLocked()) {
						showPasswordDialog(lq);
						break;
					}
				} else {
					// Param 30 must already be set here, since dispatchRequest parses it.
					String s = lq.font.getLabel();
					lq.setParam(78, s);
				}
				dispatchRequest(lq);
				break;
			case -28 :
				session.open();
				break;
			case -24 :
				new LoginScreen();
				break;
			case -102 :
				Dialog.message("Chức năng này đang phát triển");
				return false;
			default :
				return false;
		}
		return true;
	}

	private static void showPasswordDialog(Command2 lq) {
		GameCore.instance.removeTransients();
		TextInput node = new TextInput(lq, "Mật khẩu", 2);
		node.setInputMode(2);
		Dialog.box(node, "Ok", "Hủy");
	}

	public final void paint(Graphics g) {
		// Tiles the overlay in 80-pixel steps from the bottom-right corner, leftward and upward,
		// over the area above barY.
		for (int x = GameView.screenWidth; x > 0; x -= 80) {
			for (int y = GameView.barY; y > 0; y -= 80) {
				g.drawImage(Resources.overlayImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	protected final void paintFrame(Graphics g) {
		// Effects are drawn only while one screen is open.
		if (getScreenCount() == 1) {
			if (scrollRounds != 0 && pendingGameTitle != null && !paused2) {
				g.setColor(0xffff00);
				Widget.theme.drawString(pendingGameTitle, scrollX, GameView.topBarY >> 1, 6, g);
				// Moves 2 pixels per frame; once the text has fully left the left edge, it
				// restarts at the right edge and one pass is used up.
				scrollX -= 2;
				if (scrollX < -scrollLimit) {
					scrollX = GameView.screenWidth;
					scrollRounds--;
				}
			}
			// Counting down keeps removeAt from skipping a sprite; a sprite is dropped once update
			// returns false.
			for (int i = sprites.size(); --i >= 0;) {
				AnimatedIcon iu = (AnimatedIcon) sprites.get(i);
				iu.paint(g);
				if(!iu.update()){
					sprites.removeAt(i);
				}
			}
			if (!effects.isEmpty()) {
				MessageBox mb = (MessageBox) effects.peek();
				int dy = mb.y;

				// Each frame halves the distance to the target, rounding toward it: from -40 the
				// box goes -20, -10, -5, -2, -1, 0. After 3.5 seconds at 0 it slides back the same
				// way to minus its height and is dequeued the frame after it arrives.
				if (slideBack) {
					int targetY = -mb.getHeight();
					if (dy == targetY) {
						effects.dequeue();
						slideBack = false;
						return;
					}
					dy = targetY - (targetY - dy) / 2;
				} else if (dy != 0) {
					int targetY = 0;
					dy = targetY - (targetY - dy) / 2;
					if (dy == 0) {
						nextBlinkTime = getLastTime() + 3500;
					}
				} else {
					if (getLastTime() >= nextBlinkTime) {
						slideBack = true;
					}
				}
				mb.y = dy;
				g.setColor(0x993300);
				g.fillRect(mb.x, mb.y, mb.width, mb.height);
				g.setColor(0x995500);
				g.drawRoundRect(mb.x, mb.y, mb.width - 1, mb.height - 1, 4, 4);
				mb.paint(g);
			}
		}
	}

	public final void onCancel() {
	}

	public final void onConfirm(String name, String value) {
	}

	public final void onError(String line) {
		// Lines from the downloaded address list; blank lines are skipped.
		line = line.trim();
		if (line.length() > 0)
			ipList.add(line);
	}

	/**
	 * Freezes the scrolling title while true.
	 */
	public static void setPaused(boolean b) {
		paused2 = b;
	}

	/**
	 * True only while the scrolling title still has passes left.
	 */
	public static boolean isGameLoaded() {
		if (scrollRounds == 0 || pendingGameTitle == null) {
			return false;
		}
		return true;
	}

	public static void addSprite(ObjectList list) {
		sprites.addAll(list);
	}
}
