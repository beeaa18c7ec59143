/*
 * Runs the client's top-level control: it reads the bundled connection config, opens the first
 * network screen, and routes connection events, server packets and dialog results to screens and
 * dialogs. Packets sent while offline wait in pendingPacket until the server's handshake (event
 * -3) arrives, and are then sent. Joining a table is gated on resourceFlags: startGameLoad
 * requests missing fonts, card set and per-game config, each resource response (event 70) sets a
 * bit, and tryEnterTable sends the saved join packet once all needed bits are set. paintGame draws
 * the scrolling banner, effects and the sliding toast queue each frame, and enforces the logout
 * timeout.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.IOnlineMidlet;
import com.zalvano.core.TextParser;
import com.zalvano.core.text.BitmapFont;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameCanvas extends GameCore implements ResponseListener {
	public static final Command2 quitMessage = new Command2(-12);
	private String serverHost;
	private final String configPath;
	private static String currentTable;
	/**
	 * FIFO of toast MessageBoxes; only the head is drawn, and it is removed once it has slid back
	 * out of view.
	 */
	private static final ObjectQueue dialogQueue = new ObjectQueue(4);
	private static int titleWidth;
	private static int titleX;
	/**
	 * Number of full passes the banner still has to scroll; paintGame decrements it each time the
	 * text leaves the left edge.
	 */
	private static int titleFrames;

	private static final ObjectList effects = new ObjectList(10);
	private static Command2 pendingTableMsg;
	// bit 0: card set, bits 2-4: fonts, bits 8+: per-game configs
	private static int resourceFlags;
	public static NotificationScreen gameController;
	/**
	 * Time after which a fully shown toast starts sliding out; set 3500 ms after it reaches y = 0.
	 */
	private long shakeDeadline;
	private int chatIndex;
	/**
	 * Host list downloaded from configPath; onError is the only method that adds to it, and
	 * chatIndex is the next entry to try.
	 */
	private ObjectList chatHistory;
	/**
	 * Only one packet waits for the handshake; a later offline send overwrites both this and
	 * pendingStatus.
	 */
	private Command2 pendingPacket;
	private String pendingStatus;
	/**
	 * Absolute time in ms at which a pending logout forces a disconnect; -1 or 0 means no logout
	 * is pending.
	 */
	private long logoutDeadline = -1;
	/**
	 * Automatic re-logins allowed after a drop on a table screen; reset to 1 on each handshake, so
	 * at most one retry per connection.
	 */
	private int reconnectCount = 1;
	public static String sessionToken = null;
	public static boolean inviteEnabled = true;
	private boolean shakeDown;
	private static boolean paused;

	public MainGameCanvas(IOnlineMidlet midlet) {
		super(midlet);
		// key for the bundled config resource (placeholder)
		byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		SequenceCodec codec = new SequenceCodec(key);
		ByteStream stream;
		(stream = ImageManager.readResource("/c.ion")).wrap(
				ByteDecoder.decode(codec.decrypt(stream.data, 0, stream.remaining())));
		String config = stream.readString((byte) 1);
		System.out.println(config);
		// The config is split on ';' into, in order: server host, host-list path, login fallback
		// text and version text.
		StringUtil tokens = new StringUtil(config, ';');
		serverHost = tokens.nextToken();
		configPath = tokens.nextToken();
		LoginScreen.fallbackText = tokens.nextToken();
		LoginScreen.versionText = tokens.nextToken();
		Command2.loadTables(stream);
	}

	public final void openInitialScreen() {
		ByteStream host;
		// The store is opened before the read; a saved "ip" record, if any, takes priority over
		// the bundled host.
		RecordStore2.open();
		host = RecordStore2.read("ip".hashCode());
		setScreen(new NetworkClient(
				host != null ? host.readUtf8(host.remaining()) : serverHost));
		ImageManager.loadCoreImages();
		gameController = new NotificationScreen();
		// The bundled host is used only for this first client, so it is dropped here.
		serverHost = null;
		new LoginScreen();
	}

	public final void setScreen(NetworkClient screen) {
		super.setScreen(screen);
		// Image requests in ImageManager go through whichever client is current, so it is kept in
		// step here.
		ImageManager.connection = screen;
	}

	public final void handleConnectionEvent(byte state, String message) {
		switch (state) {
		// -6 has no handling here and breaks straight to the close dialog at the end, which shows
		// the network-permission text.
		case -6:
			break;
		case -5:
			// The host list is downloaded only on the first -5. When every entry has been tried,
			// control breaks to the final "cannot connect" dialog.
			if (chatHistory == null) {
				MainGameCanvas self = this;
				chatHistory = new ObjectList(10);
				ByteStream data = NetworkClient.downloadData(self.configPath);
				TextParser.parse(new String(data.data, 0, data.remaining()), self);
			}
			// try the next server address from the downloaded list
			if (chatIndex < chatHistory.size()) {
				connection.setHost((String) chatHistory.get(chatIndex++));
				while (!connection.connect())
					;
				Dialogs.showNotice("Đang đổi địa chỉ IP");
				return;
			}
			break;
		case -4:
			if (getCurrentScreen() instanceof LoginScreen)
				return;
			// On a table screen the client re-logs in with the saved user, encoded password and,
			// if present, the session token. Packet 57's reply in handleServerMessage then decides
			// whether to return to login.
			if (getCurrentScreen() instanceof GameTable && reconnectCount > 0) {
				System.out.println("reconnect");
				reconnectCount--;
				Command2 login;
				(login = new Command2(57)).setAttribute(104, LoginScreen.savedUser);
				login.setAttribute(78, StringUtil.encode(LoginScreen.savedPassword));
				if (sessionToken != null) {
					login.setAttribute(131, sessionToken);
				}
				sendPacketOrQueue(login, "Đang đăng nhập", true);
				return;
			}
			// An unexpected drop shows a close dialog whose -24 command returns to login; during a
			// logout the login screen opens directly.
			if (!loggingOut) {
				Dialogs.showCloseDialog(message, new Command2(-24));
				return;
			}
			logoutDeadline = -1;
			new LoginScreen();
			return;
		case -3:
			// On the login screen the dialog carries -11. On other screens control falls through
			// to -2, shows the plain message and stops at the default return.
			if (getCurrentScreen() instanceof LoginScreen) {
				Dialogs.showCloseDialog(message, new Command2(-11));
				return;
			}
		case -2:
			Dialogs.showMessage(message);
		default:
			return;
		case -1:
			Dialogs.showMessage("Gửi tin nhắn không thành công");
			return;
		// Once connected, sends a type-3 header and saves the working host under "ip", so
		// openInitialScreen prefers it next start.
		case 10: {
			Command2 header;
			(header = new Command2(0)).setCommandType((byte) 3);
			connection.sendPacket(header);
			RecordStore2.write("ip", "0", connection.getHost().getBytes());
			return;
		}
		}
		Dialogs.showCloseDialog(
				state == -6 ? "Bạn chưa cho phép kết nối mạng..."
						: "Tạm thời không thể kết nối tới server...vui lòng đăng nhập vào lúc khác",
				new Command2(-12).consume());
	}

	/**
	 * Optionally stamps the packet with stored properties, device id, platform, screen size,
	 * version and locale. It then sends the packet, or starts a connect and parks it until event
	 * -3.
	 */
	public final void sendPacketOrQueue(Command2 packet, String status, boolean addCredentials) {
		if (addCredentials) {
			Command2 p = packet;
			packet.setAttribute(114,
					GameCore.instance.getProperty(Command2.getKey(114)));
			p.setAttribute(28,
					GameCore.instance.getProperty(Command2.getKey(28)));
			p.setAttribute(19, GameCore.getDeviceId());
			p.setAttribute(82, "j2me");
			p.setAttribute(108, Integer.toString(LoginScreen.clientWidth));
			p.setAttribute(54, Integer.toString(LoginScreen.clientHeight));
			p.setAttribute(106, LoginScreen.versionText);
			p.setAttribute(60, "vi-VN");
		}
		if (!connection.isConnected()) {
			connection.connect();
			this.pendingStatus = status;
			this.pendingPacket = packet;
			Dialogs.showNotice("Đang kết nối tới server");
		} else {
			connection.sendPacket(packet);
			Dialogs.showNotice(status);
		}
	}

	public final void resetConnection() {
		RecordStore2.close();
		FriendChatScreen.saveRecords();
		connection.disconnect((byte) 0, null);
	}

	/**
	 * The anchors come from MIDP Graphics: 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT and 20 is
	 * TOP|LEFT, all placed around x = width / 2 and y = height of the top image.
	 */
	public final void paintLoading(Graphics graphics, int width, int height) {
		graphics.setColor(9505792);
		graphics.fillRect(0, 0, width, height);
		Image above = ImageManager.loadPngImage("loading_khomtre");
		Image center = ImageManager.loadPngImage("b");
		Image below = ImageManager.loadPngImage("g");
		Image bottom = ImageManager.loadPngImage("loading_logo");
		int w = width >> 1;
		int sy = above.getHeight();
		graphics.drawImage(above, w, 0, 17);
		graphics.drawImage(below, w, sy, 40);
		graphics.drawImage(center, w, sy - below.getHeight(), 20);
		graphics.drawImage(bottom, w, sy, 17);
	}

	public final void handleServerMessage(Command2 packet) {
		switch (packet.eventType) {
		case -3:
			// The handshake supplies the packet decoder first, so the parked packet is sent only
			// after setDecoder. It also restores the one re-login retry.
			reconnectCount = 1;
			Command2.setDecoder(packet.getPayload());
			connection.sendPacket(pendingPacket);
			Dialogs.showNotice(pendingStatus);
			pendingPacket = null;
			pendingStatus = null;
			break;
		case -2:
			Dialogs.showMessage(packet.getAttribute(68));
			break;
		case 15:
			Dialogs.showConfirm(packet.getAttribute(68), new Command2(53), 0);
			break;
		case 19:
			FriendChatScreen.handleNetMessage(packet);
			break;
		// Invitations are ignored while on a table. The packet itself becomes the confirm command,
		// so accepting it returns through handleDialogResult case 45.
		case 45:
			if (!(getCurrentScreen() instanceof GameTable)) {
				closePopups();
				Dialogs.showConfirm(packet.getText(68), packet, 0);
			}
			break;
		case 47:
			if ("1".equals(packet.getAttribute(11))) {
				showPasswordDialog(packet);
			} else {
				GameCore.instance.showScreen(new GameTable(packet));
			}
			break;
		case 53:
			ItemShopScreen.open(packet, GameSettings.screenWidth / 16);
			break;
		case 57:
			// Result codes -1 and 3 end the session and return to login. On a table, a successful
			// re-login shows no message.
			sessionToken = packet.getAttribute(131);
			if ("-1".equals(packet.getAttribute(11))
					|| "3".equals(packet.getAttribute(11))) {
				connection.disconnect((byte) 0, null);
				new LoginScreen();
				return;
			}
			if (getCurrentScreen() instanceof GameTable) {
				break;
			}
			Dialogs.showMessage(packet.getAttribute(68));
			break;
		case 58:
			connection.flushPackets(
					new Command2(25), false);
			break;
		case 62:
			// Notifications for another user only clear the controller's list.
			if (LoginScreen.savedUser.equals(packet
					.getAttribute(104))) {
				// Attribute -2 marks a packet already passed to the controller, so each packet is
				// handed over once.
				if (packet.getAttribute(-2) == null) {
					packet.setAttribute(-2, configPath);
					gameController.handlePacket(packet);
				}
				String type = packet.getAttribute(102);
				String text;
				if ("3".equals(type)) {
					// scrolling banner text, shown twice
					if ((text = packet.getAttribute(68)) != null) {
						currentTable = text;
						titleWidth = BitmapFont.stringWidth(text);
						// The banner starts at mid-screen, moves 2 px per frame and wraps to the
						// right edge. With titleFrames = 2 it scrolls from the middle once, then
						// crosses the full width once more.
						titleX = GameSettings.screenWidth >> 1;
						titleFrames = 2;
					} else {
						titleFrames = 0;
					}
					return;
				}
				if ("2".equals(type)) {
					text = packet.getAttribute(68);
					MainGameCanvas self = this;
					MessageBox box;
					(box = new MessageBox(text)).textColor = 7478035;
					box.setScrollable(false);
					box.titleColor = 15726350;
					int maxWidth = GameSettings.screenWidth * 3 >> 2;
					int boxWidth = box.preferredWidth(maxWidth);
					int boxHeight = box.preferredHeight(maxWidth);
					// The toast starts just above the screen at the right edge. If the queue was
					// empty, the slide-out flag is cleared so it slides in.
					box.setBounds(GameSettings.screenWidth - boxWidth, -boxHeight, boxWidth, boxHeight);
					boolean idle = dialogQueue.isEmpty();
					dialogQueue.enqueue(box);
					if (idle) {
						self.shakeDown = false;
					}
					break;
				}
				// A first character other than '0' in attribute 116 selects the linked popup
				// variant; attribute 121, when present, sets a timeout on the dialog.
				if (packet.getAttribute(116).charAt(0) != '0') {
					text = packet.getAttribute(68);
					String title = packet.getAttribute(27);
					String link = packet.getAttribute(86);
					MessageBox box;
					(box = new MessageBox(text, title, link)).titleColor = 4729111;
					box.textColor = 16379313;
					box.accentColor = 16772352;
					TimedScreen screen = Dialogs.createAction(box, null, null, null, null, "Đóng",
							null);
					connection.sendPacket((Command2) null);
					String timeout = packet.getAttribute(121);
					if (timeout != null) {
						screen.setTimeout(Integer.parseInt(timeout));
					}
					break;
				}
				text = packet.getAttribute(68);
				String title = packet.getAttribute(27);
				MessageBox box;
				(box = new MessageBox(text, title)).titleColor = 16181513;
				box.textColor = 4068115;
				box.accentColor = 16446361;
				TimedScreen screen = Dialogs.createAction(box, null, null, null, null, "Đóng",
						null);
				String timeout = packet.getAttribute(121);
				if (timeout != null) {
					screen.setTimeout(Integer.parseInt(timeout));
				}
				break;
			}
			gameController.clearList();
			break;
		case 70: {
			Command2 packet2 = packet;
			MainGameCanvas self = this;
			String path = packet2.getAttribute(86);
			// Each known resource sets its bit. For "config/games/5.xml", the text between the
			// last '/' and the last '.' is "5", giving bit 8 + 5 = 13, value 8192.
			if ("config/pocker.hn".equals(path)) {
				resourceFlags |= 1;
			} else if (("config/font/finish.hana").equals(path)) {
				resourceFlags |= 4;
			} else if (("config/font/money.hana").equals(path)) {
				resourceFlags |= 8;
			} else if (("config/font/exp.hana").equals(path)) {
				resourceFlags |= 16;
			} else if (path.startsWith("config/games/")) {
				resourceFlags |= 1 << 8
						+ Integer.parseInt(path.substring(path.lastIndexOf(47) + 1,
								path.lastIndexOf(46)));
			} else {
				// Any other path is treated as an image. It is stored only if ImageManager
				// accepted it, and no table entry is attempted.
				if (ImageManager.applyImageResponse(packet2)) {
					RecordStore2.write(packet2.getAttribute(86),
							packet2.getAttribute(106), packet2.getPayload());
				}
				break;
			}
			// Every tracked resource that arrives retries the pending join before its payload is
			// stored, if the packet has one.
			self.tryEnterTable();
			byte[] payload;
			if ((payload = packet2.getPayload()) != null) {
				RecordStore2.write(path, packet2.getAttribute(106),
						payload);
			}
			break;
		}
		case 78:
			FriendInfoScreen.loadParams(packet);
			GameCore.instance.hideNotice();
			break;
		}
	}

	/**
	 * The join packet is saved first, so tryEnterTable can send it at once if all resources are
	 * present, or later from event 70. The game config is always requested, while fonts and cards
	 * are requested only if their bits are clear.
	 */
	private void startGameLoad(Command2 table) {
		pendingTableMsg = table;
		if (tryEnterTable()) {
			return;
		}
		int gameId = Integer.parseInt(table.getAttribute(30));
		if ((resourceFlags & 4) == 0) {
			ImageManager.requestImage("config/font/finish.hana");
		}
		if ((resourceFlags & 8) == 0) {
			ImageManager.requestImage("config/font/money.hana");
		}
		// Every table screen draws the card deck (Piece.resetCache), Tam cúc included.
		if ((resourceFlags & 1) == 0) {
			ImageManager.requestImage("config/pocker.hn");
		}
		ImageManager.requestImage(new StringBuffer().append("config/games/")
				.append(gameId).append(".xml").toString());
		connection.sendPacket((Command2) null);
		Dialogs.showNoticeThen(new StringBuffer().append("Đang tải game ")
				.append(ImageManager.gameNames[gameId]).toString(),
				new Command2(-100));
	}

	// enters the pending table once its game config and the shared resources are loaded
	private boolean tryEnterTable() {
		// 13 is bits 0, 2 and 3: card set, finish font and money font. The exp font (16) is not
		// required. For game 5, bit 13 must also be set.
		if (pendingTableMsg != null
				&& (resourceFlags & 1 << 8 + Integer
						.parseInt((pendingTableMsg).getAttribute(30))) != 0
				&& (resourceFlags & 13) == 13) {
			connection.sendPacket(pendingTableMsg);
			pendingTableMsg = null;
			Dialogs.showNotice("Đang vào bàn");
			return true;
		}
		return false;
	}

	/**
	 * Shows the SOLO rules only when invites are enabled, attribute 89 is "1" and the command is
	 * not yet consumed. OK sends a copy marked with attribute 55 and event -1037, and Cancel sends
	 * a bare -1037.
	 */
	private static boolean showSoloInvite(Command2 command) {
		String text = command.getAttribute(125);
		if (!inviteEnabled || !"1".equals(command.getAttribute(89)) || command.isConsumed()) {
			return false;
		}
		MessageBox dialog;
		(dialog = new MessageBox(
				new StringBuffer().append("\n").append(StringUtil.valueOr(text, "")).toString(),
				"Luật phòng SOLO")).setAnchor(36);
		dialog.captionAnchor = 33;
		dialog.textColor = 16777110;
		Command2 okCmd = command.copy();
		Command2 cancelCmd = new Command2(-1037);
		okCmd.setAttribute(55, "1");
		okCmd.eventType = -1037;
		Dialogs.createAction(dialog, "Ok", okCmd, "Hủy", cancelCmd, "", okCmd);
		return true;
	}

	public final boolean handleDialogResult(Command2 command) {
		switch (command.eventType) {
		case -1037:
			// An unconsumed -1037 first asks whether to hide the rules. A consumed one disables
			// later invites if attribute 0 was set. If it came from OK (attribute 55), it is
			// re-dispatched as 47, where showSoloInvite now returns false because the command is
			// consumed.
			if (command.isConsumed()) {
				if (command.getAttribute(0) != null) {
					inviteEnabled = false;
				}
				if (command.getAttribute(55) != null) {
					command.eventType = 47;
					return dispatch(command);
				}
			} else {
				Command2 hideRules;
				(hideRules = command.copy().consume()).setAttribute(0, "1");
				Dialogs.showChoice("Ẩn luật chơi khi vào bàn solo?", hideRules, command.consume(), 0);
			}
			return true;
		case -102:
			Dialogs.showMessage("Chức năng này đang phát triển");
			return false;
		case -100:
			// Clears the join that startGameLoad was waiting on, so later resource arrivals no
			// longer send it.
			pendingTableMsg = null;
			return true;
		case -28:
			gameController.showNotifications();
			return true;
		case -27:
			try {
				// Opens the part of hotlineText after its first ':'; for "Hotline:123" that is
				// "123".
				openUrl(LoginScreen.hotlineText.substring(LoginScreen.hotlineText.indexOf(58) + 1));
			} catch (ConnectionNotFoundException ignored) {
			}
			break;
		case -24:
			logoutDeadline = -1;
			new LoginScreen();
			return true;
		case -12:
			// A first, unconsumed command shows a confirm carrying a consumed clone; only that
			// clone reaches exit.
			if (!command.isConsumed()) {
				Dialogs.showConfirm("Bạn có chắc chắn muốn thoát không ?", command.cloneConsumed(), 0);
			} else {
				GameCore.instance.exit();
			}
			return true;
		case 45:
			if (showSoloInvite(command)) {
				return true;
			}
			command.eventType = 47;
			startGameLoad(command);
			return true;
		case 47: {
			if (showSoloInvite(command)) {
				return true;
			}
			Command2 request = command;
			MainGameCanvas self = this;
			// Joining from a rank badge copies the current game, zone and room ids from GameTable,
			// and a locked badge asks for a password first.
			if ((request.source) instanceof RankBadge) {
				RankBadge badge = (RankBadge) request.source;
				request.setAttribute(4, badge.getRankText());
				request.setAttribute(30, GameTable.gameId);
				request.setAttribute(20, GameTable.zoneId);
				request.setAttribute(88, GameTable.roomId);
				if (badge.isLocked()) {
					showPasswordDialog(request);
					return true;
				}
			} else {
				request.setAttribute(78, (request.source).getRankText());
			}
			self.startGameLoad(request);
			return true;
		}
		case 53:
			connection.sendPacket(command);
			Dialogs.showNotice("Đang lấy danh mục nạp tiền");
			return true;
		case 58:
			if (!command.isConsumed()) {
				Dialogs.showConfirm("Bạn có chắc chắn muốn đăng xuất không ?", command.cloneConsumed(),
						0);
			} else {
				// The logout packet is sent with a 3 s deadline. If the server has not closed the
				// link by then, paintGame disconnects and opens the login screen.
				connection.sendPacket(command);
				Dialogs.showNoticeThen("Đang đăng xuất...", new Command2(-24));
				GameCore.loggingOut = true;
				logoutDeadline = GameCore.currentTime() + 3000;
			}
			return true;
		case 78: {
			String name = (command.source).getRankText();
			command.setAttribute(104, name);
			connection.sendPacket(command);
			Dialogs.showNotice(
					new StringBuffer().append("Đang lấy thông tin của ").append(name).toString());
			return true;
		}
		}
		return false;
	}

	private static void showPasswordDialog(Command2 target) {
		GameCore.instance.hideNotice();
		VietnameseTextBox input;
		(input = new VietnameseTextBox(target, "Mật khẩu", 2)).setInputMode(2);
		Dialogs.createLabel(input, "Ok", "Hủy");
	}

	public final void onAnswer(String name, String path) {
	}

	public final void paintBackground(Graphics graphics) {
		// Tiles blankImage every 80 px, anchoring each tile's bottom-right corner from the
		// screen's bottom-right corner.
		for (int x = GameSettings.screenWidth; x > 0; x -= 80) {
			for (int y = GameSettings.screenHeight; y > 0; y -= 80) {
				graphics.drawImage(ImageManager.blankImage, x, y, 40);
			}
		}
	}

	protected final void paintGame(Graphics graphics) {
		// Enforces the logout deadline set in handleDialogResult case 58, then resets it.
		if (logoutDeadline > 0 && logoutDeadline < GameCore.currentTime()) {
			if (connection.isConnected()) {
				connection.disconnect((byte) 0, "");
				resetScreens();
				new LoginScreen();
			}
			logoutDeadline = -1;
		}
		if (getState() == 1) {
			if (titleFrames != 0 && currentTable != null && !paused) {
				graphics.setColor(16776960);
				BitmapFont.drawString(currentTable, titleX, GameSettings.headerHeight >> 1, 6, graphics);
				if ((titleX -= 2) < -titleWidth) {
					titleX = GameSettings.screenWidth;
					titleFrames--;
				}
			}
			Bubble effect;
			int j = effects.size();
			// Effects are walked backwards, so removeAt does not shift entries that have not been
			// visited yet. An effect whose update returns false is painted one last time.
			while (--j >= 0) {
				effect = (Bubble) effects.get(j);
				effect.paint(graphics);
				if (!effect.update()) {
					effects.removeAt(j);
				}
			}
			if (!dialogQueue.isEmpty()) {
				// slide the top message in from above, hold it, then slide it out
				MessageBox box = (MessageBox) dialogQueue.peek();
				int y = box.y;
				if (shakeDown) {
					int hiddenY = -box.height;
					if (y == hiddenY) {
						dialogQueue.dequeue();
						shakeDown = false;
						return;
					}
					// Each frame halves the remaining distance with integer division. For a box 40
					// high, the slide-in runs -40, -20, -10, -5, -2, -1, 0 and the slide-out runs
					// 0, -20, -30, -35, -38, -39, -40, after which the next frame dequeues it.
					y = hiddenY - (hiddenY - y) / 2;
				} else if (y != 0) {
					y = 0 - (0 - y) / 2;
					if (y == 0) {
						shakeDeadline = GameCore.currentTime() + 3500;
					}
				} else if (GameCore.currentTime() >= shakeDeadline) {
					shakeDown = true;
				}
				box.y = y;
				graphics.setColor(10040064);
				graphics.fillRect(box.x, box.y, box.width, box.height);
				graphics.setColor(10048768);
				graphics.drawRoundRect(box.x, box.y, box.width - 1,
						box.height - 1, 4, 4);
				box.paint(graphics);
			}
		}
	}

	public static void setPaused(boolean paused) {
		MainGameCanvas.paused = paused;
	}

	/**
	 * The paused flag is not checked here; only a set text and passes remaining count.
	 */
	public static boolean isBannerActive() {
		if (titleFrames != 0 && currentTable != null) {
			return true;
		}
		return false;
	}

	public static void setEffects(ObjectList list) {
		effects.addAll(list);
	}

	public static void addEffect(Bubble effect) {
		effects.add(effect);
	}

	public final void onDone() {
	}

	/**
	 * Trims each received text and adds it to the host list; blank entries are skipped.
	 */
	public final void onError(String text) {
		String ip;
		if ((ip = text.trim()).length() > 0) {
			chatHistory.add(ip);
		}
	}
}
