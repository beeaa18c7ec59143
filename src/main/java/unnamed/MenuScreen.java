/*
 * Main menu screen with a four-slot service grid under a header strip, plus an options menu for
 * password change, input type and exit. activate loads the images, builds the grid and sizes its
 * cells from the screen, then reuses itemSize as the header height, both for the grid's top
 * padding and for where paint draws the tiled strip. handleCommand opens dialogs for the options,
 * returns to the lobby, or sends grid commands to the connection with a loading notice. Before
 * these hand-offs it stores the grid selection in the static savedIndex, so the next activate
 * restores it. handleResponse dispatches, annotates or shows errors for replies.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameSettings {
	
	private Image headerImage;
	private Image leafImage;
	private MessageList menuView;
	private Image repeatImage;
	private static int savedIndex = 0;
	private int itemSize;
	
	/** Builds the service grid, the soft keys and the options menu. */
	public final void activate() {
		// Header and leaf images load only on screens wider than 128 pixels; when headerImage
		// stays null, paint skips both and the header height uses the text line height instead.
		if (screenWidth > 128) {
			this.headerImage = ImageManager.getImage("danhtinh");
			this.leafImage = ImageManager.getImage("leaf");
		}
		this.repeatImage = ImageManager.getImage("repeat");
		{
			ObjectList l = new ObjectList(4);
			final Image focusImage = ImageManager.getImage("focus");
			String ticon = "services/danhtinh/";
			l.add(new ItemSlot(ImageManager.menuTitles[23], 78, 20, ticon).setImage2(focusImage));
			l.add(new ItemSlot(ImageManager.menuTitles[24], 76, 21, ticon).setImage2(focusImage));
			l.add(new ItemSlot(ImageManager.menuTitles[26], 2, 23, ticon).setImage2(focusImage));
			l.add(new ItemSlot(ImageManager.menuTitles[27], -1007, 24, ticon).setImage2(focusImage));
			connection.send((Command2) null);
			this.menuView = new MessageList(l, 1 | 16);
		}
		this.itemSize = screenWidth / 17;
		// Cell size defaults to screenWidth / 17, e.g. 14 at 240 wide; if either side is at least
		// 480 it becomes (smaller side - 150) / 4, e.g. 82 at 480x800; below 172 wide it is 2.
		if (screenWidth >= 480 || screenHeight >= 480) this.itemSize = (Math.min(screenWidth, screenHeight) - 150) / 4;
		else if (screenWidth < 172) this.itemSize = 2;
		this.menuView.setCellSize(this.itemSize, this.itemSize);
		// from here on itemSize holds the height of the header area
		this.itemSize = this.headerImage != null ? this.headerImage.getHeight() + this.repeatImage.getHeight() + 25
				: (this.repeatImage.getHeight() + Effect.getLineHeight() + 4);
		int gridPad = screenWidth < 172 ? 2 : 10;
		// The header height becomes the grid's top padding, so cells start below the header and
		// below the strip drawn at itemSize - 10.
		this.menuView.setPadding(this.itemSize, gridPad, 0, gridPad);
		
		// savedIndex is static, so the selection outlives each MenuScreen instance.
		this.menuView.setSelectedIndex(savedIndex);
		this.title = "Menu";
		this.leftLabel = ImageManager.menuTitles[31];
		final Command2 cancel = new Command2(-11);
		this.leftCommand = cancel;
		PagedList items = new PagedList(2);
		items.add(new MenuItem("Đổi mật khẩu", -1032));
		items.add(new MenuItem("Kiểu gõ", -1029));
		items.add(new MenuItem("Thoát", cancel));
		this.menu = items;
		this.title = "Menu";
		int groupWidth = this.menuView.preferredWidth(GameSettings.screenWidth);
		// Centered horizontally and spanning from the top of the screen down to bottomY.
		this.menuView.setBounds(screenWidth - groupWidth >> 1, 0, groupWidth, bottomY);
		this.menuView.refresh(true);
	}
	
	public final boolean onKeyPressed(int keyCode) {
		if (this.menuView.handleKey(keyCode)) return true;
		return handleKeyFallback(keyCode);
	}
	
	public final boolean handleCommand(Command2 cmd) {
		switch (cmd.eventType) {
			case -1032: {
				ObjectList items = new ObjectList();
				Command2 passwordCommand = new Command2(14);
				// All three password boxes share one command object of event type 14.
				VietnameseTextBox ti = new VietnameseTextBox("MK cũ", null, passwordCommand, 2, 32, 0, false);
				items.add(ti);
				ti = new VietnameseTextBox("MK mới", null, passwordCommand, 2, 32, 0, false);
				items.add(ti);
				ti = new VietnameseTextBox("Nhập lại", null, passwordCommand, 2, 32, 0, false);
				items.add(ti);
				
				PagedList container = new PagedList(items);
				container.setScrollable(true);
				container.setSelection(0, 3);
				container.setPadding(5, 10, 5, 10);
				container.circular = true;
				container.backgroundColor = 0x720400;
				ContactMenu menu = ContactMenu.create(container, 3, false, true, 1 | 32, screenWidth / 16);
				menu.setHeader("Gửi", null);
				return true;
			}
			case -1029: {
				SpeechBubble tip = new SpeechBubble(
						"Kiểu gõ mặc định khi mở khung nhập văn bản, khi nhập bạn có thể thay đổi bằng cách nhấn phím #");
				tip.textColor = 0xFFBB00;
				tip.dismiss(true);
				tip.visible = false;
				tip.focusable = false;
				DropDown dropDown = new DropDown("Kiểu gõ:");
				dropDown.addItem("Có dấu");
				dropDown.addItem("Không dấu");
				// Preselects the current setting, with indexes 0 and 1 following the order of the
				// addItem calls.
				dropDown.selectedIndex = LobbyScreen.keyboardType;
				PagedList container = new PagedList(new ObjectList(2));
				container.add(tip);
				container.add(dropDown);
				container.backgroundColor = 0x910C00;
				container.anchor = 1 | 32;
				container.setPadding(2, 4, 2, 4);
				ContactMenu menu = ContactMenu.create(container, 5, false, true, 1 | 32, screenWidth / 16);
				menu.setHeader("Ok", new Command2(-1026));
				return true;
			}
			case -11: {
				// The selection is stored before a new LobbyScreen replaces this screen.
				savedIndex = menuView.getSelectedIndex();
				LobbyScreen lobby = new LobbyScreen();
				lobby.enterLobby();
				GameCore.navigator.show(lobby);
				return true;
			}
			case -1007: {
				SpeechBubble tip = new SpeechBubble(LoginScreen.supportText);
				tip.focusable = false;
				tip.textColor = 0xffFFff;
				tip.backgroundColor = 0x990000;
				tip.visible = false;
				tip.dismiss(true);
				Command2 sendCommand = new Command2(82);
				// Input mode 1, which InputScreen opens on its numbers layout.
				VietnameseTextBox ti = new VietnameseTextBox(null, "Số ĐT", sendCommand, 1, 15, 0, false);
				PagedList container = new PagedList(new ObjectList(2));
				container.add(tip);
				container.add(ti);
				container.setPadding(2, 4, 2, 4);
				ContactMenu menu = ContactMenu.create(container, 4, false, true, 1 | 32, screenWidth / 16);
				menu.setHeader("Từ DB", new Command2(-999990));
				menu.okLabel = "Gửi";
				return true;
			}
			case 78:
			case 76: {
				savedIndex = menuView.getSelectedIndex();
				connection.send(cmd);
				Dialogs.showNotice("Đang tải dữ liệu ");
				return true;
			}
			case 2: {
				savedIndex = menuView.getSelectedIndex();
				// The consumed flag means the saved user name attribute is added only on the first
				// send of a given command object.
				if (!cmd.isConsumed()) {
					cmd.setAttribute(104, LoginScreen.savedUser);
					cmd.consume();
				}
				connection.send(cmd);
				Dialogs.showNotice("Đang tải dữ liệu ");
				return true;
			}
		}
		return false;
	}
	
	public final boolean handleResponse(Command2 cmd) {
		switch (cmd.eventType) {
			case 2: {
				CommandDispatcher.dispatch(cmd, false);
				return true;
			}
			case 78: {
				// Adds attribute 102 and then, like unmatched events, returns false.
				cmd.setAttribute(102, "3");
				break;
			}
			case 76: {
				savedIndex = menuView.getSelectedIndex();
				Command2 cmd2 = cmd;
				GameCore.navigator.showOverlay(new ErrorScreen(cmd2));
				return true;
			}
		}
		return false;
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
		this.menuView.paint(g);
		int cx = screenWidth >> 1;
		if (this.headerImage != null) {
			g.drawImage(this.headerImage, cx, 5, Graphics.HCENTER | Graphics.TOP);
			// The leaf sits just right of the header's right edge, since the header is centered on
			// cx.
			g.drawImage(this.leafImage, (cx + (this.headerImage.getWidth() >> 1)), 5, Graphics.LEFT | Graphics.TOP);
		}
		// tile the separator strip across the whole width
		int wwidth = this.repeatImage.getWidth();
		// Starts one tile past screenWidth / tileWidth and counts down to 0, e.g. a 240-wide
		// screen with 32-pixel tiles draws at x = 256 down to 0, covering the leftover width at
		// the right edge.
		int i = (screenWidth / wwidth) + 1;
		while (i >= 0) {
			g.drawImage(this.repeatImage, i * wwidth, this.itemSize - 10, 0);
			i--;
		}
	}
	
	public final void forwardPointer(byte type, int x, int y) {
		this.menuView.handlePointer(type, x, y);
	}
}
