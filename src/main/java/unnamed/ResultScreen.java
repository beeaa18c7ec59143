/*
 * Builds a menu of four ItemSlot entries under an optional header and a tiled strip, and routes
 * keys, pointer events and commands to it. initScreen must run before paint or input, since it
 * creates the menu and images. Two commands send a data request; handleMessage opens the shop view
 * for message 52. selectedIndex is static, so the highlighted entry carries over to a new
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvano.core.GameCore;

public final class ResultScreen extends com.zalvano.core.GameSettings {

	private Image headerImage, leafImage;
	private Image repeatImage;
	private MessageList menu;
	private int menuTop;
	private static int selectedIndex = 0;

	public final void initScreen() {
		if (screenWidth > 128) {
			headerImage = ImageManager.getImage("choque");
			leafImage = ImageManager.getImage("leaf");
		}
		repeatImage = ImageManager.getImage("repeat");
		int sline = 16;
		ObjectList list = new ObjectList(4);
		Image focus = ImageManager.getImage("focus");
		final String pathRoot = "services/choque/";
		list.add(new ItemSlot(ImageManager.menuTitles[19], 53, sline++, pathRoot).setImage2(focus));
		list.add(new ItemSlot(ImageManager.menuTitles[20], -1012, sline++, pathRoot).setImage2(focus));
		list.add(
				new ItemSlot(ImageManager.menuTitles[21], -1014, sline++, pathRoot).setImage2(focus));

		list.add(new ItemSlot(ImageManager.menuTitles[22], -102, sline++, pathRoot)
				.setImage2(focus));

		controller.dispatch((Command2) null);
		menu = new MessageList(list, 17);
		// Cell size is screenWidth / 17 (14 at 240), (shorter side - 150) / 4 when either side
		// reaches 480 (82 for 480x800), and 2 below 172 wide.
		menuTop = screenWidth / 17;
		if (screenWidth >= 480 || screenHeight >= 480) {
			menuTop = (Math.min(screenWidth, screenHeight) - 150) / 4;
		} else {
			if (screenWidth < 172) {
				menuTop = 2;
			}
		}
		menu.setCellSize(menuTop, menuTop);

		int sp = screenWidth < 240 ? 2 : 10;
		// menuTop is reused as the menu's top padding, leaving room for the header and strip, or
		// for the strip and Effect height.
		menuTop = headerImage != null ? headerImage.getHeight() + repeatImage.getHeight() + 25
				: repeatImage.getHeight() + Effect.getHeight() + 4;
		menu.setSelectedIndex(selectedIndex);
		menu.setPadding(menuTop, sp, 0, sp);
		title = ImageManager.menuTitles[31];
		backCommand = new Command2(-11);
		closeCommand = new Command2(-1021);
		actionLabel = "Xem";
		int width = menu.measureWidth(screenWidth);
		menu.setBounds((screenWidth - width) >> 1, 0, width, panelHeight);
		menu.refresh(true);
	}

	public final void forwardEvent(byte type, int x, int y) {
		menu.onPointer(type, x, y);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		menu.paint(g);
		if (headerImage != null) {
			g.drawImage(headerImage, screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(leafImage, (screenWidth >> 1) + (headerImage.getWidth() >> 1), 5,
					Graphics.TOP | Graphics.LEFT);
		}
		int imageWidth = repeatImage.getWidth();
		// Starts one tile past screenWidth / imageWidth so a partial last tile is drawn: 240 / 32
		// draws tiles 0 to 8.
		for (int x = screenWidth / imageWidth + 1; x >= 0; x--)
			g.drawImage(repeatImage, x * imageWidth, menuTop - 10, 0);
	}

	public final boolean handleKey(int keyCode) {
		if (menu.handleKey(keyCode))
			return true;
		return super.handleDefaultKey(keyCode);
	}

	public final boolean handleCommand(Command2 command) {
		// Saved before any command so the next initScreen restores the highlight.
		selectedIndex = menu.getSelectedIndex();
		switch (command.eventType) {
			case -11 :
				GameCore.game.setScreen(new LobbyScreen().enterLobby());
				break;
			case -1021 :
				GameCore.game.goBack();
				handleKey(-8);
				break;
			case -1012 :
			case -1014 :
				Dialogs.showNotice("Đang tải dữ liệu ");
				// Code -1012 sends type "3" and -1014 sends "2"; the other attributes are fixed.
				String type = command.eventType == -1012 ? "3" : "2";
				Command2 req = new Command2(52);
				req.setAttribute(102, type);
				req.setAttribute(80, "0");
				req.setAttribute(95, "0");
				req.setAttribute(75, "1000");
				controller.dispatch(req);
				break;
			default :
				return false;
		}
		return true;
	}

	public final boolean handleMessage(Command2 msg) {
		switch (msg.eventType) {
			case 4 :
				String lvp = msg.getAttribute(123);
				// Only a value other than "0" is shown, and it must parse as an integer.
				if (lvp != null && !lvp.equals("0"))
					LobbyScreen.showXp(Integer.parseInt(lvp));
				break;
			case 52 :
				ItemShopScreen.open(msg, 0);
				break;
			default :
				return false;
		}
		return true;
	}
}
