/**
 * The dialogs the screens open: notices (a WaitPopup, removed by the next pushScreen), message
 * and question boxes, and boxes around any cell with three soft keys.
 */
public final class Dialog {
    /** The colour behind the text of message and question boxes. */
    private static final int BOX_COLOR = 0xffff96;

    /** A passing notice such as "Đang tải ...". */
    public static void notice(String text) {
        notice(text, null);
    }

    /** A passing notice; after 20 s it offers "Hủy", which dispatches the command. */
    public static void notice(String text, Command2 cancel) {
        GameCore.instance.pushScreen(new WaitPopup(text, cancel));
    }

    /** A box with the text and a close key. */
    public static void message(String text) {
        message(text, null);
    }

    /** A box with the text; closing it dispatches the command. */
    public static ComponentScreen message(String text, Command2 onClose) {
        return box(textBox(text), null, null, null, null, "Đóng", onClose);
    }

    /**
     * A yes/no question. "Có" dispatches the command, "Không" only closes. The last argument is
     * the callers' form and is always 0.
     */
    public static void confirm(String text, Command2 yes, int unused) {
        confirm(text, yes, null, unused);
    }

    /** A yes/no question; "Không" dispatches the second command. */
    public static void confirm(String text, Command2 yes, Command2 no, int unused) {
        box(textBox(text), null, null, "Không", no, "Có", yes);
    }

    /** A box around the content with "select" and "close" on the left and right soft keys. */
    public static ComponentScreen box(Cell content, String leftLabel, String rightLabel) {
        return box(content, leftLabel, null, rightLabel, null, null, null);
    }

    /**
     * Pushes a box around the content. Each soft key has a label and a command; a key without a
     * label does nothing. The left key runs its command, or without one acts as the fire key; the
     * fire key first goes to the content, then runs the centre command. A key whose command runs
     * (even a null one) closes the box.
     */
    public static ComponentScreen box(Cell content, String leftLabel, Command2 leftCommand, String rightLabel,
            Command2 rightCommand, String centerLabel, Command2 centerCommand) {
        ComponentScreen screen = new ComponentScreen(content);
        screen.leftLabel = leftLabel;
        screen.backTarget = leftCommand;
        screen.rightLabel = rightLabel;
        screen.rightCommand = rightCommand;
        screen.centerLabel = centerLabel;
        screen.leftCommand = centerCommand;
        GameCore.instance.pushScreen(screen);
        return screen;
    }

    private static MessageBox textBox(String text) {
        MessageBox box = new MessageBox(text);
        box.backgroundColor = BOX_COLOR;
        return box;
    }
}
