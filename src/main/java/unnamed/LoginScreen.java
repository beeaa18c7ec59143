/*
 * Login and registration screen: a PagedList of text fields and a checkbox sits under a bouncing
 * logo, while rootPanel holds the command menu. Login (event 57) and registration (67) read the
 * fields through validateInput, which fills the static savedUser and savedPassword, and then send
 * the message. Event -18 swaps in the registration form and -11 rebuilds the login form. After a
 * successful login response the screen requests any missing config resources and records their
 * arrival as bits in loadFlags; it opens the lobby once all five bits (31) are set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvano.core.GameCore;
import com.zalvano.core.MenuItem;
import com.zalvano.core.Screen;

public final class LoginScreen extends Screen {

	/**
	 * Top edge of the form menu; the logo is drawn bottom-aligned just above it and raised by
	 * bounceOffset.
	 */
	private int menuY;
	private int bounceStep = 10;
	private int bounceVelocity = 0;
	private int bounceOffset = 0;
	private boolean bouncing = true;
	private PagedList menu;
	private Image leftDecor;
	private Image rightDecor;
	public static String savedUser;
	public static String savedPassword;
	private static boolean rememberMe = true;
	private Image loadingImage;
	/**
	 * Bit set of received resources: 1 normal font, 2 number font, 4 chat file (and any other
	 * path), 8 ionline.cf, 16 exp font.
	 */
	private static int loadFlags = 0;
	public static String hotlineText;
	public static String supportText;
	public static String versionText;
	public static String fallbackText;
	public static String serverNotice;
	private boolean loginMode = true;
	private long lastBounceTime = 0;

	public LoginScreen() {
		MainGameCanvas.inviteEnabled = true;
		GameCore.core.setScreen(this);
		this.titleText = "Menu";
		this.logoImage = ImageManager.getImage("loading_logo");
		this.loadingImage = ImageManager.getImage("loading_khomtre");
		this.rootPanel = new PagedList(6);
		menu = new PagedList(new ObjectList(3));
		menu.setPadding(0, 5);
		menu.setMargins(0, 0, 5, 0);
		menu.centered = true;
		// Uses the stored hotline bytes from the unread part of the stream, or fallbackText when
		// none are saved.
		ByteStream hotlineData = RecordStore2.load("h".hashCode());
		hotlineText = "Hotline: "
				+ (hotlineData != null ? new String(hotlineData.data,
						hotlineData.getPosition(), hotlineData.remaining())
						: fallbackText);
		this.buildMenu();
		GameCore.busy = false;
		MainGameCanvas.sessionToken = null;
	}

	private void buildMenu() {
		this.leftSoftKey = ImageManager.menuTitles[29];
		bounceVelocity = 0;
		// The logo starts half a screen above its resting place and falls back in drawScreen.
		bounceOffset = screenHeight / 2;
		bouncing = true;
		menu.clearItems();
		Message loginMsg = new Message(57);
		VietnameseTextBox userField = new VietnameseTextBox(null,
				"Tài khoản", loginMsg, 0, 32, (-width << 1) / 3, false);
		VietnameseTextBox passField = new VietnameseTextBox(null, "Mật khẩu",
				loginMsg, 2, 32, (width << 1) / 3, false);
		CheckBoxItem rememberCheck = new CheckBoxItem("Lưu thông tin");
		rememberCheck.offsetX = (-width << 1) / 3;
		rememberCheck.offsetY = 0;

		menu.addItem(userField);
		menu.addItem(passField);
		menu.addItem(rememberCheck);
		this.rightSoftKey = ImageManager.menuTitles[32];
		this.backMessage = new Message(-18);
		// Saved credentials are read only while savedUser is still null, in the order
		// saveCredentials writes them: remember flag, user, password.
		if (savedUser == null && RecordStore2.loadBytes() != null) {
			ByteStream stream = new ByteStream(RecordStore2.loadBytes());
			rememberMe = stream.readBoolean();
			savedUser = stream.readString((byte) 1);
			savedPassword = stream.readString((byte) 1);
		}
		rememberCheck.checked = rememberMe;
		if (rememberMe) {
			userField.setText(savedUser);
			passField.setText(savedPassword);
		}
		showMenu(true);
		layoutMenu();
	}

	private void layoutMenu() {
		int contentWidth;
		if (width >= 240) {
			if (leftDecor == null) {
				leftDecor = ImageManager.loadPngImage("b");
				rightDecor = ImageManager.loadPngImage("g");
			}
		} else {
			leftDecor = null;
			rightDecor = null;
		}
		if (loginMode) {
			// Login-mode example: height 320 and menuHeight 120 give menuY = min(180, 200) = 180,
			// so the menu never runs past the bottom.
			contentWidth = width >= 240 ? 180 : Math.min(160, width - 4);
			int menuWidth = menu.width(contentWidth);
			int menuHeight = Math.min(menu.height(contentWidth), height);
			menuY = Math.min(height * 9 / 16, height - menuHeight);
			menu.setBounds(width - menuWidth >> 1, menuY, menuWidth, menuHeight);
		} else {
			if (width > 240) {
				contentWidth = Math.min(width * 5 / 6, 4 * font.width("Mật khẩu"));
			} else if (width == 240) {
				contentWidth = 180;
			} else {
				contentWidth = Math.min(160, width - 4);
			}
			int menuWidth = menu.width(contentWidth);
			int menuHeight = Math.min(height, menu.height(contentWidth));
			// The shift applies after the subtraction: height 320 and menuHeight 120 give 400 / 3
			// = 133.
			menuY = (height - menuHeight << 1) / 3;
			menu.setBounds(width - menuWidth >> 1, menuY, menuWidth, menuHeight);
		}
		menu.setSelected(true);
	}

	private void showMenu(boolean loginMode) {
		this.loginMode = loginMode;
		((PagedList) this.rootPanel).reset();
		ObjectList items = ((PagedList) this.rootPanel).getItems();
		items.clear();
		items.add(new MenuItem("Quên mật khẩu ?", -1016));
		items.add(new MenuItem("Gọi trợ giúp", -27));
		// Both inserts go to index 0, so the login item ends up first and the register item (-18),
		// when present, second.
		if (loginMode) {
			if (VietnameseTextBox.altInputEnabled) {
				items.insert(new MenuItem(ImageManager.menuTitles[32], -18), 0);
			}
			items.insert(new MenuItem(ImageManager.menuTitles[29], 57), 0);
		} else {
			if (VietnameseTextBox.altInputEnabled) {
				items.add(new MenuItem("Quay lại", backMessage));
			}
		}
		items.add(new MenuItem("Thoát", MainGameCanvas.quitMessage));
	}

	public final void forwardTouch(byte touchType, int x, int y) {
		menu.handlePointer(touchType, x, y);
	}

	public final void drawScreen(Graphics g) {
		g.setColor(0x910C00);
		g.fillRect(0, 0, width, height);
		g.drawImage(loadingImage, width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		if (loginMode && leftDecor != null) {
			if (width == 240) {
				g.drawImage(rightDecor, 30, 30,
						Graphics.LEFT | Graphics.TOP);
				g.drawImage(leftDecor, 140, 40, Graphics.LEFT
						| Graphics.TOP);
			} else {
				g.drawImage(rightDecor, this.menu.menuX + 5, menuY - 80,
						Graphics.RIGHT | Graphics.TOP);
				g.drawImage(leftDecor, this.menu.menuX + this.menu.menuWidth
						- 30, menuY - 70, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setColor(0xCCCCCC);
		font.drawText("Version: " + versionText, width - 2, screenHeight
				- this.footerHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, g);
		font.drawText(hotlineText, width - 5, 5, Graphics.RIGHT
				| Graphics.TOP, g);
		g.drawImage(this.logoImage, width >> 1, menuY - bounceOffset, Graphics.HCENTER | Graphics.BOTTOM);

		// Bounce physics run at most once every 35 ms. Each tick velocity grows by bounceStep and
		// is subtracted from the offset, so from 160 the logo falls to 150, 130, 100 and so on.
		long now = GameCore.currentTime();
		if (this.bouncing && now - this.lastBounceTime > 35L) {
			this.bounceVelocity += this.bounceStep;
			this.bounceOffset -= this.bounceVelocity;
			// On reaching the rest point, velocity is cut to three quarters and made non-positive,
			// so the next ticks lift the logo again by a smaller amount.
			if (this.bounceOffset <= 0) {
				this.bounceOffset = 0;
				this.bounceVelocity = this.bounceVelocity * 3 / 4;
				this.bounceVelocity = this.bounceVelocity > 0 ? -this.bounceVelocity : this.bounceVelocity;
			}

			// The animation ends once the logo is within 4 pixels of rest and moving down at less
			// than 5 per tick.
			if (this.bounceOffset < 4 && this.bounceVelocity >= 0
					&& this.bounceVelocity < 5) {
				this.bouncing = false;
			}

			this.lastBounceTime = now;
		}

		this.menu.paintItems(g);
	}

	public final boolean handleKey(int keyCode) {
		if (this.menu.handleKey(keyCode)) {
			return true;
		}
		return this.isDismissKey(keyCode);
	}

	public final boolean handleCommand(Message msg) {
		switch (msg.eventType) {
		case 57: {
			// The previous values are kept here because validateInput overwrites the statics.
			String previousUser = savedUser;
			String previousPassword = savedPassword;
			if (validateInput()) {
				msg.setAttribute(104, savedUser);
				msg.setAttribute(78, StringUtil.copy(savedPassword));
				GameCore.core.sendPacketOrQueue(msg, "Đang đăng nhập", true);
				boolean newRememberMe = ((CheckBoxItem) this.menu.getItems()
						.get(2)).checked;
				// This reads as changed checkbox OR (changed credentials AND remember on), so new
				// credentials are saved only while remembering is on.
				if (newRememberMe != rememberMe
						|| (!savedUser.equals(previousUser) || !savedPassword
								.equals(previousPassword)) && newRememberMe) {
					rememberMe = newRememberMe;
					saveCredentials();
				}
			}
			return true;
		}
		case 67:
			// Item 2 of the registration form is the retype field; it is compared with the
			// password that validateInput just took from item 1.
			if (validateInput()) {
				String inputPassword = ((VietnameseTextBox) this.menu.getItems()
						.get(2)).getText();
				if (!savedPassword.equals(inputPassword)) {
					Dialogs.showMessage("Mật khẩu nhập lại không khớp");
				} else {
					msg.setAttribute(104, savedUser);
					msg.setAttribute(78, savedPassword);
					GameCore.core.sendPacketOrQueue(msg, "Đang đăng kí", true);
					rememberMe = true;
				}
			}
			return true;
		case -1016:
			Dialogs.showInput(new VietnameseTextBox(null, "Nhập tên tài khoản",
					new Message(38), 0, 32, 0, false), "Gửi", "Hủy");
			return true;
		case -11:
			this.buildMenu();
			return true;
		// Replaces the login form with the registration form; its back message -11 leads to
		// buildMenu, which restores the login form.
		case -18:
			LoginScreen loginScreen = LoginScreen.this;
			leftSoftKey = ImageManager.menuTitles[32];
			loginScreen.rightSoftKey = ImageManager.menuTitles[28];
			loginScreen.backMessage = new Message(-11);
			bounceVelocity = 0;
			bounceOffset = screenHeight / 2;
			loginScreen.menu.clearItems();
			bouncing = true;
			Message registerMsg = new Message(67);
			loginScreen.menu.addItem(new VietnameseTextBox(
					width > 240 ? "Tên" : "Tên đăng nhập", null, registerMsg,
					0, 32, (width << 1) / 3, false));
			loginScreen.menu.addItem(new VietnameseTextBox("Mật khẩu", null,
					registerMsg, 2, 32, (-width << 1) / 3, false));
			loginScreen.menu.addItem(new VietnameseTextBox("Nhập lại", null,
					registerMsg, 2, 32, (width << 1) / 3, false));
			showMenu(false);
			this.layoutMenu();
			return true;
		case 68:
			new SmsSender(GameCore.core, msg.getAttribute(64),
					msg.getAttribute(66)).start2();
			return true;
		case -26:
			try {
				String url = msg.getAttribute(74);
				if (url.startsWith("http")) {
					GameCore.core.openUrl(url);
				} else {
					int separatorIdx = url.lastIndexOf(':');
					int slashIdx = url.lastIndexOf('/');
					SmsSender sender = new SmsSender(GameCore.core,
							url.substring(slashIdx + 1, separatorIdx),
							url.substring(separatorIdx + 1));
					sender.start2();
					Dialogs.showNotice("Đang gửi tin nhắn");
				}
			} catch (Exception ignored) {
				Dialogs.showMessage("Không thể thực hiện");
			}
			return true;
		case 38:
			// The branch depends on msg.consume(). One path reads the name from the source text
			// box and sends a request; the other sends the SMS built from attributes 64 and 66.
			if (!msg.consume()) {
				String userName = ((VietnameseTextBox) msg.source).getText();
				if (StringUtil.length(userName) != 0) {
					Dialogs.showMessage("Tên tài khoản không hợp lệ");
					return false;
				} else {
					msg.setAttribute(104, userName);
					GameCore.core.sendPacketOrQueue(msg, "Đang gửi yêu cầu",
							false);
					return true;
				}
			} else {
				new SmsSender(GameCore.core, msg.getAttribute(64),
						msg.getAttribute(66)).start2();
				return true;

			}
		}
		return false;
	}

	public final boolean handleResponse(Message msg) {
		switch (msg.eventType) {
		case 57: {
			boolean loginSuccess;
			String errorMsg;
			serverNotice = msg.getAttribute(124);
			supportText = msg.getAttribute(69);
			String hotlineSms = msg.getAttribute(74);
			// When attribute 74 is present, the message is retagged -26 (the link or SMS event in
			// handleCommand) and offered in a confirm dialog with a consumed copy of the quit
			// message. No other part of the response is handled then.
			if (hotlineSms != null) {
				msg.eventType = -26;
				Dialogs.showConfirm(
						msg.getAttribute(68),
						msg,
						MainGameCanvas.quitMessage.cloneConsumed(),
						0);
				return true;
			}
			loginSuccess = true;
			errorMsg = msg.getAttribute(11);
			// Attribute 11 equal to "0" means success; any other value, including null, makes the
			// method return false.
			if (!"0".equals(errorMsg)) {
				loginSuccess = false;
			} else {
				MainGameCanvas.sessionToken = msg.getAttribute(131);
				MainGameCanvas.gameController.setSavedUser(savedUser);
				// If attribute 107 is present, the resource requests are skipped. With all five
				// bits already set, the lobby opens at once; otherwise each missing resource is
				// requested.
				if (msg.getAttribute(107) != null) {
					ImageManager.loadButtonImages();
				} else if (loadFlags == 31) {
					GameCore.core.setScreen(new LobbyScreen().enterLobby());
				} else {
					if ((loadFlags & 2) == 0) {
						ImageManager.requestIfMissing(
								"config/font/number.hana", loadFlags, 2);
					}
					if ((loadFlags & 4) == 0) {
						ImageManager.requestIfMissing("config/chat.t",
								loadFlags, 4);
					}
					if ((loadFlags & 1) == 0) {
						ImageManager.requestIfMissing(
								"config/font/normal.hana", loadFlags,
								1);
					}
					if ((loadFlags & 8) == 0) {
						Message requestMsg = new Message(70);
						requestMsg.setAttribute(106, RecordStore2
								.loadString("xam".hashCode()));
						requestMsg.setAttribute(86, "config/ionline.cf");
						canvas.sendPacket(requestMsg);
					}
					if ((loadFlags & 16) == 0) {
						ImageManager.requestIfMissing("config/font/exp.hana",
								loadFlags, 16);
					}

					canvas.handleServerMessage((Message) null);
					Dialogs.showNotice("Đang tải dữ liệu ");
				}
			}
			String hotlineNumber = msg.getAttribute(57);
			// The part of hotlineText after ':' is compared with the received number, and the
			// number is stored only when it differs.
			if (hotlineNumber != null
					&& !hotlineNumber.equals(hotlineText.substring(hotlineText
							.indexOf(':') + 1))) {
				RecordStore2.save("h", "0", hotlineNumber.getBytes());
			}
			return loginSuccess;
		}
		case 38:
			Dialogs.showSimpleConfirm("Để lấy lại mật khẩu, cần gửi tin đến số "
					+ msg.getAttribute(64) + ", ok?", msg.markConsumed(), 0);
			return true;
		case 67:
			String registerError = msg.getAttribute(68);
			if ("0".equals(msg.getAttribute(11))) {
				Dialogs.showCloseDialog(registerError, backMessage);
			} else {
				Dialogs.showMessage(registerError);
			}
			return true;
		case 68:
			Dialogs.showSimpleConfirm(msg.getAttribute(68), msg,
					0);
			return true;
		case 70: {
			String resourcePath = msg.getAttribute(86);
			System.out.println(">>>" + resourcePath);
			// ionline.cf goes to handleBundle. Every other path sets its bit and, when a payload
			// came, is stored under its path with attribute 106. The normal font payload also
			// initialises the font.
			if ("config/ionline.cf".equals(resourcePath)) {
				ImageManager.handleBundle(msg);
				loadFlags |= 8;
			} else {
				byte[] payload = msg.getPayload();
				if ("config/font/normal.hana".equals(resourcePath)) {
					loadFlags |= 1;
					if (payload != null) {
						ImageManager.initFont(new ByteStream(
								payload));
					}
				} else if ("config/font/number.hana".equals(resourcePath)) {
					loadFlags |= 2;
				} else if ("config/font/exp.hana".equals(resourcePath)) {
					loadFlags |= 16;
				} else {
					loadFlags |= 4;
				}
				if (payload != null) {
					RecordStore2.save(resourcePath,
							msg.getAttribute(106), payload);
				}
			}
			if (loadFlags == 31) {
				ImageManager.loadButtonImages();
				GameCore.core.setScreen(new LobbyScreen().enterLobby());
			} else {
				// Each of the five resources adds 20 percent
				int progress = 0;
				for (int idx = 0; idx < 5; idx++) {
					if ((loadFlags & (1 << idx)) != 0) {
						progress += 20;
					}
				}
				Dialogs.showNoticeThen("Đang tải dữ liệu " + progress
						+ "%...vui lòng chờ...", new Message(-12)
						.markConsumed());
			}
			return true;
		}
		}
		return false;
	}

	public static void saveCredentials() {
		// Writes in the order buildMenu reads back: remember flag, user, password.
		ByteStream stream = new ByteStream(64);
		stream.writeBoolean(rememberMe);
		stream.writeString(savedUser, (byte) 1);
		stream.writeString(savedPassword, (byte) 1);
		stream.flip();
		RecordStore2.save(stream.toByteArray());
	}

	private boolean validateInput() {
		// Reads items 0 and 1 of the current form. On success it stores the user name lower-cased
		// and the password as given, for handleCommand and saveCredentials to use; otherwise it
		// shows a rule message and returns false.
		String userName = ((VietnameseTextBox) this.menu.getItems().get(0))
				.getText();
		String password = ((VietnameseTextBox) this.menu.getItems().get(1))
				.getText();
		if (StringUtil.length(userName) != 0) {
			Dialogs.showMessage("Tài khoản phải có độ dài phải từ 5 đến 32 ký tự, chỉ được sử dụng ký tự a-z, A-Z, 0-9, và dấu gạch dưới, KHÔNG phân biệt chữ hoa chữ thường");
		} else if (StringUtil.length(password) != 0) {
			Dialogs.showMessage("Mật khẩu phải có độ dài phải từ 5 đến 32 ký tự, chỉ được sử dụng ký tự a-z, A-Z, 0-9, và dấu gạch dưới, CÓ phân biệt chữ hoa chữ thường");
		} else {
			savedUser = userName.toLowerCase();
			savedPassword = password;
			return true;
		}
		return false;
	}
}
