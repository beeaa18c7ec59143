/*
 * Shared on-screen keyboard overlay that edits a VietnameseTextBox passed to open, which lazily
 * builds the single instance, stores title, payload, labels and command, and shows it as an
 * overlay. activate snapshots the source text, picks a starting layout from the source's input
 * mode and copies text and cursor into a private display field. Key presses go to the source box
 * first and are mirrored into the display field, and paint recopies the source text and cursor
 * each frame. Cancel (-103) writes the snapshot back, and the overlay removes itself once the
 * source is no longer active.
 */
package unnamed;

import com.zalvano.core.GameCore;
import javax.microedition.lcdui.Graphics;

/**
 * On-screen keyboard overlay for text input.
 */
public final class InputScreen extends TimedScreen {
	public static final Command2 cancelCommand = new Command2(28);
	/**
	 * Four layouts of 30 codes each, one code per KeyButton index 0 to 29, with layoutIndex
	 * choosing the layout; non-negative entries are character codes, and -99 and -100 are the
	 * layout-switch codes handled in onKeyPressed.
	 */
	public static int[][] keyLayouts = new int[][] {
		/*Upper case*/new int[] { 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 65, 83, 68, 70, 71, 72, 74, 75, 76, -20, 90, 88, 67, 86, 32, 66, 78, 77, -100, -99 },
				/*Lower case*/new int[] { 113, 119, 101, 114, 116, 121, 117, 105, 111, 112, 97, 115, 100, 102, 103, 104, 106, 107, 108, -20, 122, 120, 99, 118, 32, 98,
						110, 109, -100, -99 },
				/*Special*/new int[] { 33, 64, 35, 36, 37, 94, 38, 42, 40, 41, 126, 45, 43, 92, 59, 34, 61, 91, 93, -20, 44, 46, 47, 60, 32, 62, 63, 58, -100,
						-99 },
				/*Numbers*/new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 126, 95, 43, 124, 59, 34, 61, 123, 125, -20, 44, 46, 47, 60, 32, 62, 63, 58, -100,
						-99} };
	int layoutIndex;
	private VietnameseTextBox inputField;
	private KeyButton leftKey;
	private KeyButton rightKey;
	int buttonWidth;
	int buttonHeight;
	private VietnameseTextBox inputSource;
	private static InputScreen instance;
	private String currentText;
	
	private InputScreen() {
		KeyButton.inputState = this;
		// Ten buttons per width after 22 pixels of margin, e.g. a 240-pixel screen gives (240 -
		// 22) / 10 = 21.
		this.buttonWidth = (screenWidth - 22) / 10;
		this.buttonHeight = contentHeight - 2;
		ObjectList tmp = new ObjectList(30);
		for (int i = 0; i < 30; i++) {
			tmp.add(new KeyButton(i));
		}
		MessageList mlist = new MessageList(tmp, 1 | 32);
		mlist.setCellSize(2, 2);
		mlist.focusWrap = true;
		this.view = mlist;
		this.leftKey = new KeyButton(-2);
		this.rightKey = new KeyButton(-5);
		this.leftLabel = "Hủy";
		this.leftCommand = new Command2(-103);
		this.inputField = new VietnameseTextBox(null, null);
		layout();
	}
	
	/** Shows the shared keyboard overlay editing the given text box. */
	public static void open(VietnameseTextBox inputSource, String title, Object payload,
			String okLabel, Command2 command) {
		if (instance == null) instance = new InputScreen();
		instance.title = title;
		instance.menu = payload;
		instance.okLabel = okLabel;
		instance.command = command;
		instance.inputSource = inputSource;
		
		GameCore.navigator.showOverlay(instance);
	}
	
	public final void activate() {
		// layout sets buttonHeight to contentHeight - 2, so a mismatch means the content area
		// changed size since the last layout.
		if (this.buttonHeight + 2 != contentHeight) layout();
		this.currentText = this.inputSource.getText();
		this.inputSource.active = true;
		final int is = this.inputSource.getInputMode();
		this.inputField.setInputMode(is);
		// Input mode 1 opens on the numbers layout (3), and any other mode opens on lower case
		// (1).
		this.layoutIndex = (is == 1) ? 3/*numbers*/: 1/*lower case*/;
		this.inputField.setText(currentText);
		this.inputField.setCursor(inputSource.getCursor());
	}
	
	public final void deactivate() {
		this.currentText = null;
	}
	
	private void layout() {
		this.buttonHeight = this.contentHeight - 2;
		this.view.reset();
		int aHeight = this.view.preferredHeight(screenWidth);
		int aWidth = this.view.preferredWidth(screenWidth);
		this.view.setBounds(screenWidth - aWidth >> 1, bottomY - (aHeight + 2), aWidth, aHeight);
		aWidth = this.inputField.preferredWidth(screenWidth - (8 + (this.buttonWidth << 1)));
		aHeight = this.inputField.preferredHeight(aWidth);
		// The panel stacks the grid, the text field and 6 pixels of spacing; the field and the two
		// side keys share the row at its top, with the field narrowed by two button widths plus 8
		// pixels.
		this.panelHeight = this.view.height + aHeight + 6;
		int top = bottomY - this.panelHeight + 2;
		this.inputField.setBounds(screenWidth - aWidth >> 1, top, aWidth, aHeight);
		this.inputField.refresh(true);
		this.leftKey.setBounds(2, top, this.buttonWidth, this.buttonHeight);
		this.rightKey.setBounds(screenWidth - (2 + this.buttonWidth), top, this.buttonWidth, this.buttonHeight);
	}
	
	public final void forwardPointer(byte eventType, int x, int y) {
		this.leftKey.handlePointer(eventType, x, y);
		this.rightKey.handlePointer(eventType, x, y);
		this.view.handlePointer(eventType, x, y);
	}
	
	public final boolean onKeyPressed(int keyCode) {
		// -99 adds 2 modulo 4, swapping 0 with 2 and 1 with 3, e.g. lower case 1 becomes numbers
		// 3; -100 flips the low bit, swapping 0 with 1 and 2 with 3.
		if (keyCode == -99) this.layoutIndex = (this.layoutIndex + 2) % 4;
		else if (keyCode == -100) this.layoutIndex = (this.layoutIndex % 2 == 0) ? this.layoutIndex + 1 : this.layoutIndex - 1;
		else if ((keyCode == -21 && this.menu == cancelCommand) || (keyCode == -8 && this.command == cancelCommand)
				|| (!this.inputSource.handleKey(keyCode) && handleKeyFallback(keyCode))) this.inputSource.active = false;
		// Checked after every key, so a source deactivated elsewhere also closes the overlay;
		// codes below 32, including both layout switches, are not mirrored into the display field.
		if (!this.inputSource.active) GameCore.navigator.remove(this);
		if (keyCode >= 32) this.inputField.handleKey(keyCode);
		return false;
	}
	
	public final void paint(Graphics g) {
		this.inputField.setText(this.inputSource.getText());
		this.inputField.setCursor(this.inputSource.getCursor());
		g.setColor(0x999999);
		g.fillRect(0, this.bottomY - this.panelHeight, screenWidth, this.panelHeight);
		
		this.view.paint(g);
		this.leftKey.paint(g);
		this.rightKey.paint(g);
		this.inputField.paint(g);
	}
	
	public final boolean handleCommand(Command2 command) {
		switch (command.eventType) {
			case -103:
				// cancel restores the text the box had when the keyboard opened
				this.inputSource.setText(this.currentText);
				return true;
		}
		return false;
	}
	
	public final boolean handleResponse(Command2 command) {
		return false;
	}
}
