package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class FriendInfoScreen extends GameSettings {

	private SpeechBubble statusText;

	private PlayerInfoPanel profileInfo;

	private PagedList actionMenu;

	private Command2 requestData;

	private BobAnimator scroller = new BobAnimator();

	private String confirmText = "";

	private int relationType;

    private FriendInfoScreen(Command2 message) {
        initView(message);
    }

    public final static void loadParams(Command2 info) {
        GameCore.instance.pushScreen(new FriendInfoScreen(info));
    }

    private void initView(Command2 info) {
        top = screenWidth / 16;
        left = top;
        width = screenWidth - (left << 1);
        height = screenHeight - (left << 1);

        requestData = info;
        relationType = 4;
        String relat = info.getAttribute(102);
        if (relat != null) {
            relationType = Integer.parseInt(relat);
        }

        statusText = new SpeechBubble(StringUtil.clean(textOr(info, 96, null,
                StringUtil.prepare("Không có status", "")), ""));
        statusText.visible = false;
        statusText.textColor = 16776960;
        int sw = statusText.preferredWidth(Integer.MAX_VALUE);
        statusText.setBounds(left + Math.max(0, screenWidth - sw >> 1), top, sw, statusText.preferredHeight(Integer.MAX_VALUE));

        String zone = info.getAttribute(104);
        profileInfo = new PlayerInfoPanel(
                info.getAttribute(86),
                zone,
                info.getAttribute(70),
                info.getAttribute(105),
                info.getAttribute(61),
                info.getAttribute(79));

        connection.send((Command2) null);

        actionMenu = new PagedList(new ObjectList(10));
        actionMenu.addItem(profileInfo);

        int w = Math.max(font.stringWidth(ImageManager.menuTitles[35]),
                Math.max(font.stringWidth(ImageManager.menuTitles[34]),
                        Math.max(font.stringWidth(ImageManager.menuTitles[33]),
                                font.stringWidth(ImageManager.menuTitles[37]))));
        String value = textOr(info, 29, null,
                StringUtil.prepare("Chưa cập nhật", ""));
        ColoredText text = new ColoredText(new StringBuffer().append(ImageManager.menuTitles[35])
                .append(":").toString(), 4333835, StringUtil.clean(value, ""),
                        10293257);
        text.setLabelWidth(w);
        MenuItem item = new MenuItem(321, null).setLine(text, 0);
        actionMenu.addItem(item);

        String gender = info.getAttribute(31);
        value = gender.equals("0") ? "Chưa cập nhật" : (gender.equals("1") ? "Nam" : "Nữ");
        text = new ColoredText(
                new StringBuffer().append(ImageManager.menuTitles[34]).append(":").toString(),
                4333835, value, 10293257);
        text.setLabelWidth(w);
        item = new MenuItem(321, null).setLine(text, 0);
        actionMenu.addItem(item);

        value = textOr(info, 3, "00-00-0000", "Chưa cập nhật");
        text = new ColoredText(
                new StringBuffer().append(ImageManager.menuTitles[33]).append(":").toString(),
                4333835, value, 10293257);
        text.setLabelWidth(w);
        item = new MenuItem(321, null).setLine(text, 0);
        actionMenu.addItem(item);

		value = textOr(info, 1, null, StringUtil.prepare("Chưa cập nhật", ""));
        text = new ColoredText(new StringBuffer()
                .append(ImageManager.menuTitles[37]).append(":").toString(),
                4333835, StringUtil.clean(value, ""),
				10293257);
		text.setLabelWidth(w);
		item = new MenuItem(321, null).setLine(text, 0);
		actionMenu.addItem(item);

        actionMenu.setMaxHeight(screenHeight / 2);
		actionMenu.setContentWidth(width);
        actionMenu.setBounds(left, top + titleHeight, width, height - softKeyHeight - titleHeight);
		actionMenu.setSelected(true);

		Command2 jumpCmd = new Command2(41);
		jumpCmd.setAttribute(16, zone);
        PagedList menu = new PagedList(2);
		leftAction = menu;
        leftLabel = "Menu";

		Command2 uploadCmd = new Command2(2);
		uploadCmd.setAttribute(104, zone);
		if (relationType < 3) {
            menu.addItem(new MenuItem("Chiến công", uploadCmd));
		}
		if (relationType == 5) {
			leftLabel = null;
		} else {
			switch (relationType) {
			case 0:
				confirmText = "Từ chối?";
                menu.addItem(new MenuItem("Từ chối", jumpCmd));
                centerLabel = "Đồng ý";
                centerAction = new Command2(
                        (relationType == 0) ? 40
                                : 999999);
				centerAction.setAttribute(16, zone);
				break;
			case 2:
				confirmText = "Hủy lời mời?";
                menu.addItem(new MenuItem("Hủy", jumpCmd));
				break;
			case 1:
				confirmText = "Hủy kết bạn?";
                menu.addItem(new MenuItem("Hủy kết bạn", jumpCmd));
				break;
			case 3:
                menu.addItem(new MenuItem("Sửa thông tin", 93));
				break;
			case 4:
                leftAction = uploadCmd;
                leftLabel = ImageManager.menuTitles[26];
				break;
			default:
				break;
			}
		}
        rightLabel = ImageManager.menuTitles[31];
		rightAction = new Command2(-11);
		align = 16;
	}

	private final static String textOr(Command2 response, int type,
			String value, String defaultt) {
		String og = response.getAttribute(type);
		return og == null || og.equals(value) ? defaultt
				: og;
	}

	public final void drawScreen(Graphics g) {
        g.setClip(left, top, width, height - softKeyHeight);
		g.setColor(9505792);
        g.fillRect(left, top, width, height - softKeyHeight);

        g.drawImage(ImageManager.centerImage, screenWidth >> 1, top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);

		// a status wider than the screen scrolls, otherwise it is centered
		int x = 0;
		if (statusText.width > width) {
			x += scroller.step(width, statusText.width);
		} else {
			x = left + (width - statusText.width >> 1);
		}
		actionMenu.paintItems(g);

        g.setClip(left, top, width, height);
        drawSoftKeys(g, left, top);
		statusText.moveTo(x, statusText.top);
		statusText.paint(g);

        drawBorder(g, left, top, width, height - softKeyHeight);
	}

	public final void onPointer(byte action, int x, int y) {
		actionMenu.handlePointer(action, x, y);
	}

	public final boolean onKeyCode(int keyCode) {
		if ((keyCode == -1 || keyCode == -6)
				&& actionMenu.handleKey(keyCode)) {
			return true;
		} else {
			return handleSoftKey(keyCode);
		}
	}

	public final boolean onMessage(Command2 action) {
		switch (action.eventType) {
        case -1035:
            ItemShopScreen.requestShop();
            return true;
        case -11:
            GameCore.instance.closeScreen(this);
            return true;
		case 41:
			if (action.isConsumed()) {
				connection.send(action);
				Dialogs.showNotice("Đang gửi yêu cầu");
			} else {
				Dialogs.showSimpleConfirm(confirmText, action.copy().consume(),
						0);
			}
			return true;
		case 40:
			Dialogs.showNotice("Đang gửi yêu cầu");
			connection.send(action);
			return true;
        case 2:
			connection.send(action);
			Dialogs.showNotice("Đang tải dữ liệu ");
			return true;

        case 93:
            PagedList list = new PagedList(new ObjectList(5));
			VietnameseTextBox box;
            box = new VietnameseTextBox("Status", null, action, 0, 300, 0, true);
            box.setInputLocked(false);
            box.initPredictive();
            box.setText(StringUtil.clean(textOr(requestData, 96, null, ""), ""));
			list.addItem(box);
			box = new VietnameseTextBox(ImageManager.menuTitles[35], null, action,
                    0, 50, 0, true);
			box.setText(StringUtil.clean(textOr(requestData, 29, null, ""), ""));
			list.addItem(box);
			DropDown dropDown = new DropDown(new String[] { "Nam", "Nữ" },
					ImageManager.menuTitles[34]);
			dropDown.rightAligned = true;
            dropDown.selectedIndex = (requestData.getAttribute(31).equals("2") ? 1 : 0);
			list.addItem(dropDown);
			DatePicker picker = new DatePicker(
					ImageManager.menuTitles[33], requestData
							.getAttribute(3), action);
			picker.compact = true;
			list.addItem(picker);
			box = new VietnameseTextBox(
					ImageManager.menuTitles[37], action);
			box.setText(StringUtil.clean(textOr(requestData, 1, null, ""), ""));
			list.addItem(box);

			list.setSpacing(0, 2);
            list.align = 16;
			list.setMargins(6, 6, 6, 6);
            ContactMenu.create(list, 2, true, false, 3, screenWidth / 16).setOwner(this);
			return true;
		}
		return false;
	}

	public final void updateFrom(Command2 lastMessage) {
        initView(lastMessage);
    }

	public final boolean handleNetMessage(Command2 action) {
		switch (action.eventType) {
		case 40:
		case 41:
			GameCore.instance.hideNotice();
			if (action.getAttribute(11).equals("0")) {
                    GameCore.instance.closeScreen(this);
                    break;
			}
			Dialogs.showMessage(action.getAttribute(68));
			return true;
		case 52:
            GameCore.instance.closeScreen(this);
			GameCore.instance.hideNotice();
            ItemShopScreen.open(action, screenWidth / 16);
			return true;
		case 2:
			CommandDispatcher.showAchievements(action, relationType < 3);
			GameCore.instance.hideNotice();
			return true;
		}

		return false;
	}
}
