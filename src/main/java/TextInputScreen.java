/*
 * Implements an on-screen keyboard as a single reusable screen. show() creates it once, fills in
 * its labels and commands for the caller's TextInput, and pushes it. A grid of 30 KeyButtons sits
 * above a row holding a preview field between two side buttons, and layoutIndex picks which row of
 * keyLayouts applies. Soft keys -99 and -100 switch layouts, and other keys are forwarded to the
 * source TextInput. The screen removes itself once that source is marked invisible.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInputScreen extends ComponentScreen {
    /**
     * Compared by identity in handleSoftKey: passing this object as the target or left command to
     * show makes the matching soft key close the keyboard.
     */
    public static final Command2 cancelCommand = new Command2(28);
    // Rows: upper case, lower case, symbols, digits with symbols; negative codes are special keys
    static int[][] keyLayouts = new int[][] {
        {
            0x51, 0x57, 0x45, 0x52, 0x54, 0x59, 0x55, 0x49, 0x4F, 0x50,
            0x41, 0x53, 0x44, 0x46, 0x47, 0x48, 0x4A, 0x4B, 0x4C, (byte) 236,
            90, 0x58, 0x43, 0x56, 0x20, 0x42, 0x4E, 0x4D, -100, -99
        },
        {
            0x71, 0x77, 0x65, 0x72, 0x74, 0x79, 0x75, 0x69, 0x6F, 0x70,
            0x61, 0x73, 0x64, 0x66, 0x67, 0x68, 0x6A, 0x6B, 0x6C, (byte) 236,
            0x7A, 0x78, 0x63, 0x76, 0x20, 0x62, 0x6E, 0x6D, -100, -99
        },
        {
            0x21, 0x40, 0x23, 0x24, 0x25, 0x5E, 0x26, 0x2A, 0x28, 0x29,
            0x7E, 0x2D, 0x2B, 92, 0x3B, 0x22, 0x3D, 0x5B, 0x5D, (byte) 236,
            0x2C, 0x2E, 0x2F, 0x3C, 0x20, 0x3E, 0x3F, 0x3A, -100, -99
        },
        {
            0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30,
            0x7E, 0x5F, 0x2B, 0x7C, 0x3B, 0x22, 0x3D, 0x7B, 0x7D, (byte) 236,
            0x2C, 0x2E, 0x2F, 0x3C, 0x20, 0x3E, 0x3F, 0x3A, -100, -99
        }
    };
    /**
     * Ranges over 0 to 3. The arithmetic in handleSoftKey keeps it in that range.
     */
    int layoutIndex;
    private TextInput inputField;
    private KeyButton leftButton;
    private KeyButton rightButton;
    /**
     * The value (screenWidth - 22) / 10 fits ten keys per row, for example (240 - 22) / 10 = 21.
     */
    int buttonWidth;
    int buttonHeight;
    private TextInput textSource;
    private static TextInputScreen instance;
    /**
     * A copy of the source text taken when the screen is set up, used by command -103 to restore
     * it on cancel.
     */
    private String currentText;

    private TextInputScreen() {
        KeyButton.keypad = this;
        buttonWidth = (screenWidth - 22) / 10;
        buttonHeight = barHeight - 2;
        ObjectList keys = new ObjectList(30);
        for (int i = 0; i < 30; i++) keys.add(new KeyButton(i));
        GridList grid;
        (grid = new GridList(keys, 33)).setPackedPosition(2, 2);
        grid.scrollable = true;
        content = grid;
        leftButton = new KeyButton(-2);
        rightButton = new KeyButton(-5);
        rightLabel = "Hủy";
        rightCommand = new Command2(-103);
        inputField = new TextInput(null, null);
        layoutButtons();
    }

    public static void show(TextInput source, String leftLabel, Object target, String centerLabel, Command2 leftCommand) {
        if (instance == null) instance = new TextInputScreen();
        instance.leftLabel = leftLabel;
        instance.backTarget = target;
        instance.centerLabel = centerLabel;
        instance.leftCommand = leftCommand;
        instance.textSource = source;
        GameCore.instance.pushScreen(instance);
    }

    public final void onExit() {
        // The layout is redone only if barHeight has changed since the last layout, because
        // layoutButtons sets buttonHeight to barHeight - 2.
        if (buttonHeight + 2 != barHeight) layoutButtons();
        currentText = textSource.getLabel();
        textSource.visible = true;
        int type = textSource.getInputMode();
        inputField.setInputMode(type);
        // Input mode 1 opens on layout 3. Any other mode opens on layout 1.
        layoutIndex = type == 1 ? 3 : 1;
        inputField.setText(currentText);
        inputField.setCursor(textSource.getComposingText());
    }

    public final void onEnter() {
        currentText = null;
    }

    private void layoutButtons() {
        buttonHeight = barHeight - 2;
        content.invalidateLayout();
        int h = content.measureHeight(screenWidth);
        int w = content.measureWidth(screenWidth);
        // The grid is centered horizontally, and its bottom sits 2 px above barY.
        content.setBounds(screenWidth - w >> 1, barY - (h + 2), w, h);
        // The preview leaves room for two side buttons plus 8 px of margins. For example, 240 - (8
        // + 42) = 190.
        int inputWidth = inputField.measureWidth(screenWidth - (8 + (buttonWidth << 1)));
        int inputHeight = inputField.measureHeight(inputWidth);
        viewHeight = content.height + inputHeight + 6;
        // The preview and side buttons sit at the top of a panel that spans the grid height, the
        // preview height and 6 px.
        int y = barY - viewHeight + 2;
        inputField.setBounds(screenWidth - inputWidth >> 1, y, inputWidth, inputHeight);
        inputField.setFocused(true);
        leftButton.setBounds(2, y, buttonWidth, buttonHeight);
        rightButton.setBounds(screenWidth - (2 + buttonWidth), y, buttonWidth, buttonHeight);
    }

    public final void dispatchInput(byte b, int i, int i1) {
        leftButton.handleKey(b, i, i1);
        rightButton.handleKey(b, i, i1);
        content.handleKey(b, i, i1);
    }

    public final boolean handleSoftKey(int i) {
        // -99 switches between letters and symbols, -100 toggles case
        if (i == -99) {
            // Adding 2 mod 4 swaps between pairs: 0↔2 and 1↔3.
            layoutIndex = (layoutIndex + 2) % 4;
        } else if (i == -100) {
            // This flips within a pair: 0↔1 and 2↔3.
            layoutIndex = layoutIndex % 2 == 0 ? (layoutIndex + 1) : (layoutIndex - 1);
        } else if (i == -21 && backTarget == cancelCommand || i == -8 && leftCommand == cancelCommand
                || !textSource.handleKey(i) && handleSoftKeyAction(i)) {
            textSource.visible = false;
        }
        if (!textSource.visible) GameCore.instance.removeScreen(this);
        // Codes of 32 and above also reach the preview, though paintBackground copies the source
        // text back over it on each paint.
        if (i >= 32) inputField.handleKey(i);
        return false;
    }

    public final void paintBackground(Graphics graphics) {
        inputField.setText(textSource.getLabel());
        inputField.setCursor(textSource.getComposingText());
        graphics.setColor(10066329);
        graphics.fillRect(0, barY - viewHeight, screenWidth, viewHeight);
        content.paint(graphics);
        leftButton.paint(graphics);
        rightButton.paint(graphics);
        inputField.paint(graphics);
    }

    public final boolean handleCommand(Command2 command) {
        switch (command.commandId) {
            // This is the right soft command set in the constructor. It puts back the text
            // captured in onExit.
            case -103:
                textSource.setText(currentText);
                return true;
            default:
                return false;
        }
    }

    public final boolean handleServerReply(Command2 command) { return false; }
}
