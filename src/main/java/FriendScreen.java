/*
 * Shows a player's profile from one server response and offers actions that depend on the relation
 * code in param 102. init builds a centred status line, a profile card and four label/value rows,
 * then fills a soft-key submenu and the left and center commands according to the relation.
 * handleCommand confirms and sends friend actions (41, 40), requests rankings (2), or opens an
 * edit form (93) prefilled from the stored response. handleServerReply closes the screen on a "0"
 * result for 40/41 and pushes a RankingScreen for 2. reload runs init again, replacing every item
 * built from the previous response.
 */
import javax.microedition.lcdui.Graphics;

public final class FriendScreen extends GameView {

    private RichTextItem statusLabel;
   
    private ListPanel container;
    private ScrollAnimator scroller = new ScrollAnimator();
    /**
     * The last response passed to init, kept so the edit form can prefill its fields from it.
     */
    private Command2 request;
    private String confirmText = "";
    /**
     * Selects the menu layout: 4 is used when param 102 is absent, below 3 adds the rankings item,
     * and 5 removes the left soft key.
     */
    private int relation;

    
    public FriendScreen(Command2 response) {
        init(response);
    }
    private void init(Command2 response) {
        request = response;
        relation = 4;
        String parameterValue;
        if ((parameterValue = response.getParam(102)) != null) {
            relation = Integer.parseInt(parameterValue);
        }
        // The fallback is compressed so that one decompress call handles both a real status and
        // the default text.
        statusLabel = new RichTextItem(Tokenizer.decompress(compose(response, 96, null, Tokenizer.compress("Không có status", "")), ""));
        statusLabel.showBorder = false;
        statusLabel.color = 0xFFFF00;
        int labelWidth = statusLabel.measureWidth(Integer.MAX_VALUE);
        // The label is measured with unlimited width so it stays on one line, then centred with x
        // clamped at 0. For screenWidth 240 and width 100, x is 70.
        statusLabel.setBounds(Math.max(0, (screenWidth - labelWidth) >> 1), 0, labelWidth, statusLabel.measureHeight(Integer.MAX_VALUE));
        String playerName = response.getParam(104);
        
        PlayerInfoItem infoItem = new PlayerInfoItem(response.getParam(86), playerName, response.getParam(70), response.getParam(105), response.getParam(61), response.getParam(79));
        
        screenManager.sendPacket(null);
        
        this.container = new ListPanel(new ObjectList(10));
        this.container.addItem(this.profileCard = infoItem);
        
        ColorText textItem = new ColorText(new StringBuffer().append(Resources.menuLabels[32]).append(":").toString(), 4333835, Tokenizer.decompress(compose(response, 29, null, Tokenizer.compress("Chưa cập nhật", "")), ""), 10293257);
        MenuItem item = new MenuItem(321, null).setText(textItem, 0);
        this.container.addItem(item);
        String genderValue;
        // "0" means the value is unset, "1" maps to the first gender label, and any other value
        // maps to the second.
        String gender = (genderValue = response.getParam(31)).equals("0") ? "Chưa cập nhật" : genderValue.equals("1") ? "Nam" : "Nữ";
        textItem = new ColorText(new StringBuffer().append(Resources.menuLabels[31]).append(":").toString(), 4333835, gender, 10293257);
        item = new MenuItem(321, null).setText(textItem, 0);
        this.container.addItem(item);
        // The birthday "00-00-0000" counts as unset, so compose shows the fallback text for it as
        // well as for a missing value.
        textItem = new ColorText(new StringBuffer().append(Resources.menuLabels[30]).append(":").toString(), 4333835, compose(response, 3, "00-00-0000", "Chưa cập nhật"), 10293257);
        item = new MenuItem(321, null).setText(textItem, 0);
        this.container.addItem(item);
        textItem = new ColorText(new StringBuffer().append(Resources.menuLabels[34]).append(":").toString(), 4333835, Tokenizer.decompress(compose(response, 1, null, Tokenizer.compress("Chưa cập nhật", "")), ""), 10293257);
        item = new MenuItem(321, null).setText(textItem, 0);
        this.container.addItem(item);
        container.setScrollOffset(screenHeight / 2);
        
        {
            container.measureWidth(screenWidth);
            container.setBounds(0, topBarY, screenWidth, screenHeight - barHeight - topBarY);
            container.setFocused(true);
        }
        Command2 subCmd = new Command2(41);
        subCmd.setParam(16, playerName);
        // The submenu starts as the back target. Relation 4 later replaces it with the rankings
        // command, so the left key requests rankings directly.
        ListPanel subPanel = new ListPanel(2);
        backTarget = subPanel;
        
        this.leftLabel = "Menu";
        Command2 rankCmd = new Command2(2);
        rankCmd.setParam(104, playerName);
        // Relation codes 3 and above get no rankings entry in the submenu.
        if (this.relation < 3) {
            {
                subPanel.addItem(new MenuItem("Chiến công", rankCmd));
            }
        }
        if (this.relation == 5) {
            this.leftLabel = null;
        } else
            switch (this.relation) {
                case 4:
                {
                    this.backTarget = rankCmd;
                    this.leftLabel = Resources.menuLabels[23];
                    break;
                }
                // Relations 1, 2 and 0 each add one entry issuing command 41 and set the prompt
                // that handleCommand shows before sending it.
                case 1:
                {
                    this.confirmText = "Hủy kết bạn?";
                    {
                        subPanel.addItem(new MenuItem("Hủy kết bạn", subCmd));
                    }
                    break;
                }
                case 2:
                {
                    this.confirmText = "Hủy lời mời?";
                    {
                        subPanel.addItem(new MenuItem("Hủy", subCmd));
                    }
                    break;
                }
                case 0:
                {
                    this.confirmText = "Từ chối?";
                    {
                        subPanel.addItem(new MenuItem("Từ chối", subCmd));
                    }
                    this.centerLabel = "Đồng ý";
                    // Relation 0 also gets an accept action: command 40 carrying the player name
                    // in param 16.
                    this.leftCommand = new Command2(this.relation == 0 ? 40 : 999999);
                    this.leftCommand.setParam(16, playerName);
                    break;
                }
                case 3:
                {
                    // Relation 3 gets entries for editing the profile (93) and command -1032
                    // instead of friend actions.
                    subPanel.addItem(new MenuItem("Sửa thông tin", 93));
                    subPanel.addItem(new MenuItem("Đổi mật khẩu", -1032));
                    break;
                }
            }
        this.rightLabel = Resources.menuLabels[28];
        this.rightCommand = new Command2(-11);
        gap = 16;
    }
    // Returns the fallback when the value is missing or equals the given default.
    private static String compose(Command2 cmd, int key, String def, String fallback) {
        String value = cmd.getParam(key);
        if (value != null && !value.equals(def)) {
            return value;
        }
        return fallback;
    }
    /**
     * Rebuilds the whole screen from new data, including the container and the soft-key setup.
     */
    public final void reload(Command2 data) {
        init(data);
    }
    
    public final void paintBackground(Graphics g) {
        super.paintBackground(g);
        int labelX = 0;
        // A label wider than the screen gets its x from the scroller each frame, so it slides
        // across the screen. A narrower label stays centred.
        if (this.statusLabel.getWidth() > screenWidth) {
            labelX = 0 + this.scroller.advanceOffset(screenWidth, this.statusLabel.getWidth());
        } else {
            // The shift binds after the subtraction, so for screenWidth 240 and width 100 this is
            // (240-100)>>1 = 70.
            labelX = screenWidth - this.statusLabel.getWidth() >> 1;
        }
        this.container.paint(g);
        paintTopBar(g);
        // The label is drawn after the top bar so it shows on top of it, and only x changes while
        // y stays as set in init.
        this.statusLabel.setLocation(labelX, this.statusLabel.y);
        this.statusLabel.paint(g);
        // Resets the clip to the full screen for whatever is drawn after this method.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    public final void dispatchInput(byte type, int x, int y) {
        this.container.handleKey(type, x, y);
    }
    public final boolean handleSoftKey(int keyCode) {
        // Only key codes -1 and -6 go to the container first. Every other key goes straight to the
        // soft-key action.
        if ((keyCode == -1 || keyCode == -6) && this.container.handleKey(keyCode)) {
            return true;
        }
        return handleSoftKeyAction(keyCode);
    }
    public final boolean handleCommand(Command2 cmd) {
        switch (cmd.commandId) {
            case -11:
            {
                GameCore.instance.removeScreen(this);
                break;
            }
            case 41:
            {
                // The submenu's unsealed command only asks for confirmation with the relation's
                // prompt. The sealed copy it issues is sent on the second pass.
                if (cmd.isReadOnly()) {
                    this.screenManager.sendPacket(cmd);
                    Dialog.notice("Đang gửi yêu cầu");
                } else {
                    Dialog.confirm(this.confirmText, cmd.copy().seal(), 0);
                }
                break;
            }
            case 40:
            {
                Dialog.notice("Đang gửi yêu cầu");
                this.screenManager.sendPacket(cmd);
                break;
            }
            case 2:
            {
                this.screenManager.sendPacket(cmd);
                Dialog.notice("Đang tải dữ liệu ");
                break;
            }
            case 93:
            {
                // Every field is built with this same command, and each is prefilled from the
                // stored response, with an empty string when a value is missing.
                ListPanel panel = new ListPanel(new ObjectList(5));
                {
                    TextInput status = new TextInput("Status", null, cmd, 0, 300, 0, true);
                    status.setNumeric(false);
                    status.initPredictive();
                    status.setText(Tokenizer.decompress(compose(this.request, 96, null, ""), ""));
                    panel.addItem(status);
                }
                {
                    TextInput passwordInput = new TextInput(Resources.menuLabels[32], null, cmd, 0, 50, 0, true);
                    passwordInput.setText(Tokenizer.decompress(compose(this.request, 29, null, ""), ""));
                    panel.addItem(passwordInput);
                }
                String[] genders = {
                    "Nam", "Nữ"
                };
                {
                    DropDownList genderList = new DropDownList(genders, Resources.menuLabels[31]);
                    genderList.compact = true;
                    // Only "2" selects the second choice, so "0" and "1" both start on the first.
                    genderList.selectedIndex2 = this.request.getParam(31).equals("2") ? 1 : 0;
                    panel.addItem(genderList);
                }
                {
                    DatePicker birthdayPicker = new DatePicker(Resources.menuLabels[30], this.request.getParam(3), cmd);
                    birthdayPicker.compactLayout = true;
                    panel.addItem(birthdayPicker);
                }
                {
                    TextInput mobileInput = new TextInput(Resources.menuLabels[34], cmd);
                    mobileInput.setText(Tokenizer.decompress(compose(this.request, 1, null, ""), ""));
                    panel.addItem(mobileInput);
                }
                panel.setPackedPosition(0, 2);
                panel.gap = 16;
                panel.setMargins(6, 6, 6, 6);
                // Creates the form from the panel and makes this screen its owner.
                FormBuilder.create(panel, 2, true, false, 3).setOwner(this);
                break;
            }
            default:
            {
                return false;
            }
        }
        return true;
    }
    
    public final boolean handleServerReply(Command2 cmd) {
        switch (cmd.commandId) {
            case 40:
            case 41:
            {
                GameCore.instance.removeTransients();
                String result = cmd.getParam(11);
                // A "0" result closes the screen but returns false, leaving the reply marked as
                // unhandled. Any other result shows the message in param 68.
                if (result.equals("0")) {
                    
                    GameCore.instance.removeScreen(this);
                    return false;
                }
                Dialog.message(cmd.getParam(68));
                break;
            }
            case 2: //rankings
            {
                // Rankings open in a new pushed screen, and relation below 3 is passed as a flag
                // to it.
                GameCore.instance.pushScreen(new RankingScreen().openWith(cmd, true, this.relation < 3));
                GameCore.instance.removeTransients();
                break;
            }
            default:
                return false;
        }
        return true;
    }
    /**
     * The profile card added first to the container, assigned again on every init.
     */
    private PlayerInfoItem profileCard;
}
