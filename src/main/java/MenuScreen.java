/*
 * Shows a menu of four icon entries in a grid below a banner and a tiled strip, and turns their
 * commands into pop-up forms, server requests or screen changes. The constructor builds and
 * positions the grid, and key events go straight to it. handleCommand either builds a form through
 * FormBuilder or sends the command through screenManager and shows a loading notice.
 * handleServerReply then opens the screen that matches the reply. The static savedIndex carries
 * the grid selection from one instance to the next: it is stored before leaving and restored in
 * the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameView {
    private Image banner = Resources.getImage("danhtinh");
    private Image leafImage = Resources.getImage("leaf");
    private GridList menu;
    private Image repeatImage = Resources.getImage("repeat");
    /**
     * Static so that it outlives this screen: the cases in handleCommand and handleServerReply
     * write it before leaving, and the next MenuScreen restores it.
     */
    private static int savedIndex = 0;

    public MenuScreen() {
        MenuScreen self = this;
        ObjectList items = new ObjectList(4);
        Image image = Resources.getImage("focus");
        String prefix = "services/danhtinh/";
        // The second arguments 78, 76, 2 and -1007 are the same values that handleCommand switches
        // on, and all four entries share one focus image.
        items.add(new LabeledIcon(Resources.menuLabels[20], 78, 20, prefix).setIcon(image));
        items.add(new LabeledIcon(Resources.menuLabels[21], 76, 21, prefix).setIcon(image));
        items.add(new LabeledIcon(Resources.menuLabels[23], 2, 23, prefix).setIcon(image));
        items.add(new LabeledIcon(Resources.menuLabels[24], -1007, 24, prefix).setIcon(image));
        screenManager.sendPacket(null);
        self.menu = new GridList(items, 17);
        // Spacing is screenWidth / 17 by default, for example 240 / 17 = 14. When either side is
        // at least 480 it becomes (shorter side - 150) / 4, for example (480 - 150) / 4 = 82 on a
        // 480x640 screen.
        int i = screenWidth / 17;
        if (screenWidth >= 480 || screenHeight >= 480) {
            i = (Math.min(screenWidth, screenHeight) - 150) / 4;
        }
        self.menu.setPackedPosition(i, i);
        // The top padding keeps the entries below the banner drawn at y = 5 and the strip drawn at
        // banner height + 15. For example, a 40 px banner and a 10 px strip give 75.
        int i1 = self.banner.getHeight() + self.repeatImage.getHeight() + 25;
        self.menu.setPadding(i1, 10, 0, 10);
        self.menu.setActiveIndex(savedIndex);
        self.leftLabel = "Menu";
        self.rightLabel = Resources.menuLabels[28];
        // The same Command2(-11) object is both the right soft command and the second back-panel
        // entry, so either one reaches case -11 in handleCommand.
        Command2 command = new Command2(-11);
        self.rightCommand = command;
        ListPanel panel;
        (panel = new ListPanel(2)).addItem(new MenuItem("Kiểu gõ", -1029));
        panel.addItem(new MenuItem("Thoát", command));
        self.backTarget = panel;
        self.leftLabel = "Menu";
        int menuWidth = self.menu.measureWidth(GameView.screenWidth);
        // Subtraction binds tighter than >>, so this centers the grid horizontally: (240 - 200) >>
        // 1 = 20. The height runs down to barY.
        self.menu.setBounds(screenWidth - menuWidth >> 1, 0, menuWidth, barY);
        self.menu.refresh(true);
    }

    public final void dispatchInput(byte b, int i, int i1) {
        menu.handleKey(b, i, i1);
    }

    public final void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        menu.paint(graphics);
        // Anchor 17 is HCENTER|TOP, so the banner is centered. Anchor 20 (TOP|LEFT) places the
        // leaf at the banner's right edge.
        graphics.drawImage(banner, screenWidth >> 1, 5, 17);
        graphics.drawImage(leafImage, (screenWidth >> 1) + (banner.getWidth() >> 1), 5, 20);
        int width = repeatImage.getWidth();
        // Counting down from screenWidth / width + 1 draws one extra tile so that the last partial
        // tile is covered. For example, width 240 with a 50 px tile draws tiles 5 to 0, which
        // cover 0 to 300.
        for (int i = screenWidth / width + 1; i >= 0; i--) {
            graphics.drawImage(repeatImage, i * width, banner.getHeight() + 15, 0);
        }
    }

    public final boolean handleSoftKey(int i) {
        // The grid gets the key first, and only keys it does not consume fall through to the base
        // soft-key handling.
        if (menu.handleKey(i)) {
            return true;
        }
        return handleSoftKeyAction(i);
    }

    public final boolean handleCommand(Command2 command) {
        switch (command.commandId) {
            case -1032: {
                GameCore.instance.removeTransients();
                ObjectList items = new ObjectList();
                Command2 cmd = new Command2(14);
                // All three inputs share one Command2(14).
                items.add(new TextInput("MK cũ", null, cmd, 2, 32, 0, false));
                items.add(new TextInput("MK mới", null, cmd, 2, 32, 0, false));
                items.add(new TextInput("Nhập lại", null, cmd, 2, 32, 0, false));
                ListPanel panel;
                (panel = new ListPanel(items)).setFocused(true);
                panel.setPackedPosition(0, 3);
                panel.setMargins(0, 10, 0, 10);
                panel.setPadding(5, 10, 5, 10);
                panel.wrap = true;
                panel.backgroundColor = 7472128;
                FormBuilder builder;
                (builder = FormBuilder.create(panel, 3, false, true, 33)).setTitle("Gửi", null);
                return true;
            }
            case -1029: {
                RichTextItem richText;
                (richText = new RichTextItem("Kiểu gõ mặc định khi mở khung nhập văn bản, khi nhập bạn có thể thay đổi bằng cách nhấn phím #")).color = 16759552;
                richText.center(true);
                richText.showBorder = false;
                richText.selectable = false;
                DropDownList dropDown;
                (dropDown = new DropDownList("Kiểu gõ:")).addItem("Có dấu");
                dropDown.addItem("Không dấu");
                // The drop-down starts on the stored GameMenuScreen.keyboardType, and confirming
                // the form issues command -1026.
                dropDown.selectedIndex2 = GameMenuScreen.keyboardType;
                ListPanel panel;
                (panel = new ListPanel(2)).addItem(richText);
                panel.addItem(dropDown);
                panel.backgroundColor = 9505792;
                panel.gap = 33;
                panel.setPadding(4, 6, 4, 4);
                FormBuilder.create(panel, 5, false, true, 33).setTitle("Ok", new Command2(-1026));
                return true;
            }
            case -1007: {
                RichTextItem richText;
                (richText = new RichTextItem(LoginScreen.serverMessage)).selectable = false;
                richText.color = 16777215;
                richText.backgroundColor = 10027008;
                richText.center(true);
                Command2 cmd = new Command2(82);
                TextInput textInput = new TextInput(null, "Số ĐT", cmd, 1, 15, 0, false);
                ListPanel panel;
                (panel = new ListPanel(new ObjectList(2))).addItem(richText);
                panel.addItem(textInput);
                FormBuilder builder;
                (builder = FormBuilder.create(panel, 4, false, true, 33)).setTitle("Từ DB", new Command2(-999990));
                builder.centerLabel = "Gửi";
                return true;
            }
            case -11: {
                // The selection is saved before another screen replaces this one, so a later
                // MenuScreen reopens on the same entry.
                savedIndex = menu.getActiveIndex();
                GameMenuScreen screen;
                (screen = new GameMenuScreen()).showServices();
                GameCore.instance.setTopScreen(screen);
                return true;
            }
            case 2: {
                savedIndex = menu.getActiveIndex();
                // The username is attached as param 104 and the command sealed only the first
                // time. A command that is already read-only is sent unchanged.
                if (!command.isReadOnly()) {
                    command.setParam(104, LoginScreen.savedUsername);
                    command.seal();
                }
                // The reply comes back through handleServerReply case 2, which opens a
                // RankingScreen.
                screenManager.sendPacket(command);
                Dialog.notice("Đang tải dữ liệu ");
                return true;
            }
            case 76: case 78: {
                savedIndex = menu.getActiveIndex();
                screenManager.sendPacket(command);
                Dialog.notice("Đang tải dữ liệu ");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Returns true only when the reply is consumed. Case 78 adds param 102 but returns false, so
     * the reply is still left for other handlers.
     */
    public final boolean handleServerReply(Command2 command) {
        switch (command.commandId) {
            case 2:
                // The ranking screen is pushed with pushScreen, while case 76 hands its reply to
                // setTopScreen instead.
                GameCore.instance.pushScreen(new RankingScreen().openWith(command, true, false));
                return true;
            case 76:
                savedIndex = menu.getActiveIndex();
                GameCore.instance.setTopScreen(new MenuScreen2(command));
                return true;
            case 78:
                command.setParam(102, "3");
                return false;
            default:
                return false;
        }
    }
}
