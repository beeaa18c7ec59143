/*
 * Edits one text value inside a menu: it keeps a cursor, a length cap and optional masking, takes
 * keys through handleKey and is drawn by paint. On keypad devices, each press of a digit key steps
 * through the keyMap row of the current modeIndex layer, as long as presses of the same key arrive
 * within multiTapTimeout; key 1 can re-tone the vowel before the cursor. When legacyDevice is set,
 * letters arrive directly and Telex keys rewrite the word before the cursor through
 * getWordBeforeCursor and applyToneMark. Key edits mostly go through appendChar and deleteChar,
 * and paint calls updateCursorBlink, which closes a multi-tap cycle once the timeout has passed.
 * With altInputEnabled, the top screen's right soft-key label shows a delete caption while there
 * is text before the cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// Text input widget with multi-tap keypad entry and Telex-style Vietnamese
// tone input on devices that deliver letters directly.
public class TextInput extends MenuItem {

	boolean changed = true;
	private int labelColor  = 0xffffff;
	protected int borderWidth = 2;
	protected int pad = 4;

    // Text currently shown (masked in password mode); display mirror of text.
	private String displayText = "";
	protected boolean cursorVisible = true;
	/**
	 * The caret toggles every 500 ms, measured with GameCore.getLastTime inside updateCursorBlink.
	 */
	private long blinkInterval = 500L;
	private long lastBlink = 0L;
	protected TextBox textBox;
	/**
	 * Static, so shared by all instances: it enables the soft-key label swap in syncSharedText and
	 * lets key -22 delete like key -20.
	 */
	public static boolean altInputEnabled;
	
	private String hint;

	/**
	 * Top offset of the box inside the item, set by layoutItem from the top inset; on narrow
	 * screens with a label it also includes one text line for the caption.
	 */
	protected int verticalOffset;

	/**
	 * Left offset of the box, set by layoutItem; on screens wider than 240 px with a label it also
	 * reserves a quarter of the width plus 5 px for the caption column.
	 */
	protected int horizontalOffset;

	/**
	 * When false, key -19 inserts a line feed and key -8 on an empty box opens the confirm screen;
	 * when true, -19 is handled as -8.
	 */
	protected boolean multiline = true;

	/**
	 * Set by every text change and read through isEdited.
	 */
	boolean repaintNeeded = false;

    /**
     * When true, '#' is not taken as the predictive toggle and goes through normal key handling
     * instead.
     */
    private boolean inputLocked = false;

	/**
	 * Extra horizontal shift added to the box in paint and contains; paint shrinks it to three
	 * quarters on each frame.
	 */
	public int originX = 0;
	
	/**
	 * Cap enforced by appendChar, insert and setText; text beyond it is cut or refused.
	 */
	int maxLength = 250;

	public Widget listener;

    // Placeholder meaning the shared soft-key label has not been saved yet.
	private String savedState = "~~~";
	/**
	 * Pixels the text is shifted left so the caret stays inside the box; recomputed on each paint.
	 */
	protected int scrollOffset = 0;

	/**
	 * Decided once for the class. When true, handleKey sends printable keys through the Telex
	 * branch, deleteChar re-arms acceptingInput and updateCursorBlink leaves it alone; when false,
	 * digit keys go through keyMap multi-tap.
	 */
	private static boolean legacyDevice = GameCore.isSupported() || GameCore.isPlatformFlag();
	/**
	 * Candidate strip shown above the box during a multi-tap cycle; candidates sit between spaces,
	 * so candidate k is at index 2k+1. Cleared at the start of every key except '#'.
	 */
	private String popupText;
	/**
	 * Selects the keyMap layers 1 and 3 instead of 0 and 2 and enables tone entry; toggled by '#'.
	 */
	private boolean predictiveMode = true;

	// Multi-tap characters per mode layer (abc, Vietnamese lower, ABC, Vietnamese upper) and digit key.
	private static char[][][] keyMap = {
			{ { 32, 0x30 }, { 46, 44, 58, 95, 64, 0x31 } , { 97, 98, 99, 0x32}, { 100, 101, 102, 0x33 }, { 103, 104, 105, 0x34 }, { 106, 107, 108, 0x35 }, { 109, 110, 111, 0x36}, { 112, 113, 114, 115, 0x37 }, { 116, 117, 118, 0x38 }, { 119, 120, 121, 122, 0x39 }},
			{ { 32, 0x30 }              , { 46, 44, 58, 95, 64, 0x31} , { 97, 0x103, 0xe2, 98, 99, 0x32 } , { 100, 0x111, 101, 0xea, 102, 0x33 }, { 103, 104, 105, 0x34 }, { 106, 107, 108, 0x35 }, { 109, 110, 111, 0xf4, 0x1a1, 0x36 }, { 112, 113, 114, 115, 0x37 }, { 116, 117, 0x1b0, 118, 0x38 }, { 119, 120, 121, 122, 0x39 } },
			{ { 32, 0x30 }              , { 46, 44, 58, 95, 64, 0x31} , { 65, 66, 67, 0x32 } , { 68, 69, 70, 0x33 }, { 71, 72, 73, 0x34 }, { 74, 75, 76, 0x35 }, { 77, 78, 79, 0x36 }, { 80, 81, 82, 83, 0x37 }, { 84, 85, 86, 0x38 }, { 87, 88, 89, 90, 0x39 } },
			{ { 32, 0x30 }              , { 46, 44, 58, 95, 64, 0x31} , { 65, 0x102, 0xc2, 66, 67, 0x32 } , { 68, 0x110, 69, 0xca, 70, 0x33 }, { 71, 72, 73, 0x34 }, { 74, 75, 76, 0x35 }, { 77, 78, 79, 0xd4, 0x1a0, 0x36 }, { 80, 81, 82, 83, 0x37 }, { 84, 85, 0x1af, 86, 0x38 }, { 87, 88, 89, 90, 0x39 } },
	};
	
	/**
	 * Indexed by modeIndex: entries 0 to 3 match the keyMap layers, and 4 is the digit mode, which
	 * has no keyMap layer and is detected by isDigitMode.
	 */
	private static String[] modeNames = {"abc","a\u0103\u00e2","ABC",  "A\u0102\u00c2", "123" };

	/**
	 * Time of the previous key, compared with keyTime to decide whether a press continues a
	 * multi-tap cycle.
	 */
	private long previousKeyTime;

	private long keyTime;

	/**
	 * MIN_VALUE after construction or clear, so the first press never counts as a repeat.
	 */
	private int lastKey = Integer.MIN_VALUE;

	/**
	 * Set through setInputMode: 1 forces digit mode, 2 masks the text in toString, and only 0 and
	 * 2 let '*' cycle modeIndex.
	 */
	protected int inputMode;

	/**
	 * 700 ms: a second press of the same key within this window advances tapIndex instead of
	 * starting a new character.
	 */
	private int multiTapTimeout = 0x2bc;

	/**
	 * Insertion index into text, kept between 0 and text.length().
	 */
	protected int cursor;

	/**
	 * Position in the current keyMap cell; wrapped by the cell length before use, so the seventh
	 * tap on a six-entry cell returns to the first entry.
	 */
	private int tapIndex;

	/**
	 * Starts at 1; setPredictive picks 1 or 0 but leaves 4 in place, and setInputMode picks 4 or
	 * 1.
	 */
	private int modeIndex = 1;

	protected StringBuffer text = new StringBuffer();

	/**
	 * Whether tone keys may change the previous letter. On keypad devices it turns on when a vowel
	 * candidate is typed in predictive mode and off once updateCursorBlink sees the timeout pass;
	 * appendChar turns it off when the text is full.
	 */
	private boolean acceptingInput = true;

	/**
	 * True when no multi-tap cycle is open, so the next press starts a new character instead of
	 * replacing the last one. While false, the caret is hidden, the popup is drawn and the
	 * password mask reveals the last character.
	 */
	private boolean freshTap = true;

	/**
	 * Time of the last deletion; rapidTapTotal and rapidTapCount measure a run of deletions less
	 * than 200 ms apart.
	 */
	private long lastSoftKeyTime = 0L;

	private long rapidTapTotal;

	private long rapidTapCount;

	/**
	 * Last candidate strip built, reused when the same key is pressed again so the strip is not
	 * rebuilt on each tap.
	 */
	private String popupBackup;

	/**
	 * Frames left to show the mode badge; set to 20 by '#' and '*' and decremented in
	 * drawModeIndicator.
	 */
	private int popupTimer = 0;

	/**
	 * Built on the first showSymbolMenu call and reused after that.
	 */
	private GridList charMenu;

    // ----- Lookup tables for tone-mark rewriting -----
	
	private static String basicLetters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Lower-case keys, then upper-case keys; applyToneMark uses the index modulo 6, so 0 to 4 pick
	 * a toned column and 5 (z or Z) means no tone.
	 */
	private static String toneKeys = "fsrxjzFSRXJZ";
	
	/**
	 * Groups of 12 per vowel: columns 0 to 9 hold five toned forms as lower/upper pairs, and
	 * columns 10 and 11 hold the untoned lower and upper letter. A column below 10 means a tone is
	 * present, and toneCharAt relies on the untoned letter sitting at column 10 or 11.
	 */
	private static String accentedChars = "\u00e0\u00c0\u00e1\u00c1\u1ea3\u1ea2\u00e3\u00c3\u1ea1\u1ea0aA" + "\u1eb1\u1eb0\u1eaf\u1eae\u1eb3\u1eb2\u1eb5\u1eb4\u1eb7\u1eb6\u0103\u0102" + "\u1ea7\u1ea6\u1ea5\u1ea4\u1ea9\u1ea8\u1eab\u1eaa\u1ead\u1eac\u00e2\u00c2" + "\u00e8\u00c8\u00e9\u00c9\u1ebb\u1eba\u1ebd\u1ebc\u1eb9\u1eb8eE" + "\u1ec1\u1ec0\u1ebf\u1ebe\u1ec3\u1ec2\u1ec5\u1ec4\u1ec7\u1ec6\u00ea\u00ca" + "\u00ec\u00cc\u00ed\u00cd\u1ec9\u1ec8\u0129\u0128\u1ecb\u1ecaiI" + "\u00f2\u00d2\u00f3\u00d3\u1ecf\u1ece\u00f5\u00d5\u1ecd\u1eccoO" + "\u1ed3\u1ed2\u1ed1\u1ed0\u1ed5\u1ed4\u1ed7\u1ed6\u1ed9\u1ed8\u00f4\u00d4" + "\u1edd\u1edc\u1edb\u1eda\u1edf\u1ede\u1ee1\u1ee0\u1ee3\u1ee2\u01a1\u01a0" + "\u00f9\u00d9\u00fa\u00da\u1ee7\u1ee6\u0169\u0168\u1ee5\u1ee4uU" + "\u1eeb\u1eea\u1ee9\u1ee8\u1eed\u1eec\u1eef\u1eee\u1ef1\u1ef0\u01b0\u01af" + "\u1ef3\u1ef2\u00fd\u00dd\u1ef7\u1ef6\u1ef9\u1ef8\u1ef5\u1ef4yY";
    // Parallel to accentedChars: the same letter without its tone mark.
	private static String plainChars = "aAaAaAaAaAaA" + "\u0103\u0102\u0103\u0102\u0103\u0102\u0103\u0102\u0103\u0102aA" + "\u00e2\u00c2\u00e2\u00c2\u00e2\u00c2\u00e2\u00c2\u00e2\u00c2aA" + "eEeEeEeEeEeE" + "\u00ea\u00ca\u00ea\u00ca\u00ea\u00ca\u00ea\u00ca\u00ea\u00caeE" + "iIiIiIiIiIiI" + "oOoOoOoOoOoO" + "\u00f4\u00d4\u00f4\u00d4\u00f4\u00d4\u00f4\u00d4\u00f4\u00d4oO" + "\u01a1\u01a0\u01a1\u01a0\u01a1\u01a0\u01a1\u01a0\u01a1\u01a0oO" + "uUuUuUuUuUuU" + "\u01b0\u01af\u01b0\u01af\u01b0\u01af\u01b0\u01af\u01b0\u01afuU" + "yYyYyYyYyYyY";

	/**
	 * Groups of 12 for the a, e and o rows plus a final two-letter d group. The same index in
	 * hatSet gives the circumflex or stroke form, and index / 12 names the group that a typed a,
	 * e, o or d must match.
	 */
	private static String toneSetOne = "\u00e0\u00c0\u00e1\u00c1\u1ea3\u1ea2\u00e3\u00c3\u1ea1\u1ea0aA" + "\u00e8\u00c8\u00e9\u00c9\u1ebb\u1eba\u1ebd\u1ebc\u1eb9\u1eb8eE" + "\u00f2\u00d2\u00f3\u00d3\u1ecf\u1ece\u00f5\u00d5\u1ecd\u1eccoO" + "dD";
	/**
	 * Parallel to toneSetOne, so a letter converts between the two tables while keeping its tone
	 * column.
	 */
	private static String hatSet   = "\u1ea7\u1ea6\u1ea5\u1ea4\u1ea9\u1ea8\u1eab\u1eaa\u1ead\u1eac\u00e2\u00c2" + "\u1ec1\u1ec0\u1ebf\u1ebe\u1ec3\u1ec2\u1ec5\u1ec4\u1ec7\u1ec6\u00ea\u00ca" + "\u1ed3\u1ed2\u1ed1\u1ed0\u1ed5\u1ed4\u1ed7\u1ed6\u1ed9\u1ed8\u00f4\u00d4" + "\u0111\u0110";
    // Letters that the w key swaps with their breve/horn forms in hornSet.
	private static String hornSetU = "\u00e0\u00c0\u00e1\u00c1\u1ea3\u1ea2\u00e3\u00c3\u1ea1\u1ea0aA" + "\u00f9\u00d9\u00fa\u00da\u1ee7\u1ee6\u0169\u0168\u1ee5\u1ee4uU" + "\u00f2\u00d2\u00f3\u00d3\u1ecf\u1ece\u00f5\u00d5\u1ecd\u1eccoO";
	/**
	 * Parallel to hornSetU; cycleTone swaps between the two tables at the same index.
	 */
	private static String hornSet = "\u1eb1\u1eb0\u1eaf\u1eae\u1eb3\u1eb2\u1eb5\u1eb4\u1eb7\u1eb6\u0103\u0102" + "\u1eeb\u1eea\u1ee9\u1ee8\u1eed\u1eec\u1eef\u1eee\u1ef1\u1ef0\u01b0\u01af" + "\u1edd\u1edc\u1edb\u1eda\u1edf\u1ede\u1ee1\u1ee0\u1ee3\u1ee2\u01a1\u01a0";
    // Index in text just before the word found by getWordBeforeCursor.
	private static int wordStart;
	
	/**
	 * Builds a box without a caption; setInputMode runs after the chained constructor, so it
	 * overrides the layer that initPredictive chose.
	 */
	public TextInput(Command2 cmd, String hintText, int mode) {
		this(null, cmd);
		hint = hintText;
		setInputMode(mode);
	}
	
	public TextInput(String label, Command2 cmd) {
		super(label, cmd);
		gap = 0x21;
		initPredictive();
	}

	/**
	 * Keyboard type 0 selects predictive mode; setPredictive then moves modeIndex to 1 or 0 unless
	 * it is already 4.
	 */
	public final void initPredictive() {
		if (GameMenuScreen.keyboardType == 0) {
			predictiveMode = true;
	    } else {
			predictiveMode = false;
	    }
		setPredictive(predictiveMode);
	}
	
	/**
	 * Marks the box inputLocked, so '#' does not toggle predictive mode here.
	 */
	public TextInput(String label, String hintText, Command2 cmd, int mode, int maxLen, int x, boolean predictive) {
		this(label, cmd);
		setInputMode(mode);
		setPredictive(predictive);
		maxLength = maxLen;
		originX = x;
		hint = hintText;
		inputLocked = true;
	}
	
	/**
	 * No range check: callers must keep pos between 0 and text.length(), or later charAt and
	 * substring calls will fail.
	 */
	public void setCursor(int pos) {
		cursor = pos;
	}
	
	/**
	 * Only sets inputLocked, which decides whether '#' toggles predictive mode.
	 */
	public final void setNumeric(boolean locked) {
		inputLocked = locked;
	}
	
	/**
	 * Tests the point against the drawn box. The comparisons are strict, so points on the border
	 * itself are outside. The right and bottom limits drop the inset values that extractRed and
	 * extractGreen take from getInsets().
	 */
	public final boolean contains(int pX, int pY) {
		int innerX = originX + x + horizontalOffset;
		int innerY = y + verticalOffset;

		int iconW = XteaCipher.extractRed(getInsets());
		int iconH = XteaCipher.extractGreen(getInsets());
		int innerW = width - horizontalOffset - iconW;
		int innerH = height - verticalOffset - iconH;

		if (pX > innerX && pX < innerX + innerW) {
			if (pY > innerY && pY < innerY + innerH) {
				return true;
			}
		}

		return false;
	}
	
	public final void setMaxLength(int len) {
		maxLength = len;
	}
	
	public final void setListener(Widget cmp) {
		listener = cmp;
	}
	
	public final void setColor(int reason) {
		labelColor = 0xff0000;
	}
	
	/**
	 * Refreshes the shared soft-key label so it matches the new focus state.
	 */
	public final void setFocused(boolean visible) {
		super.setFocused(visible);
		syncSharedText();
	}

	public final boolean isFocused() {
		return focused;
	}
	
	/**
	 * Digit mode 4 survives a toggle; any other layer resets to 1 (predictive) or 0, so an
	 * upper-case layer returns to lower case.
	 */
	private void setPredictive(boolean mode) {
		predictiveMode = mode;
		if (modeIndex != 4) {
			if (mode) {
				modeIndex = 1;
			} else {
				modeIndex = 0;
			}
		}
	}
	
	/**
	 * Recomputes the size only when needsLayout reports a change, then caches width in the high 16
	 * bits and height in the low 16 bits of packedSize. The top inset is the top byte of
	 * getInsets() and the left inset its low byte. With a label, wide screens give the caption a
	 * column of a quarter of the width plus 5 px (320 px gives 85), while narrow screens add one
	 * text line above the box.
	 */
	protected final int layoutItem(int availW) {
	    if (needsLayout(availW)) {
	    	width = availW;

	        if (label == null) {
	        	height = theme.getLineHeight() + 12 + (getInsets() >>> 24) + XteaCipher.extractGreen(getInsets());
	        	horizontalOffset = (getInsets() & 0xff);
	            verticalOffset = (getInsets() >>> 24);
	        } else {
	        	height = theme.getLineHeight() + 12 + (GameView.screenWidth > 240 ? 0 : theme.getLineHeight()) + (getInsets() >>> 24) + XteaCipher.extractGreen(getInsets());
	        	int adj = GameView.screenWidth > 240 ? (availW >> 2) + 5 : 0;
	        	horizontalOffset = adj + (getInsets() & 0xff);
	        	verticalOffset = (getInsets() >>> 24) + (GameView.screenWidth > 240 ? 0 : theme.getLineHeight());
	        }

	        packedSize = (width << 16) | height;
	        markLaidOut(availW);
	    }

	    return packedSize;
	}
	
	/**
	 * Returns the raw text, unmasked even in password mode, unlike toString.
	 */
	public final String getLabel() {
		return text.toString();
	}
	
	public final int getComposingText() {
		return cursor;
	}
	
	/**
	 * Draws the frame, the scrolled text, caret, hint, caption, mode badge and candidate popup. It
	 * also drives the blink and multi-tap timers through updateCursorBlink, so these only advance
	 * while the item is painted.
	 */
	public void paint(Graphics graphics) {
		// Integer division shrinks the shift on each frame: 8 becomes 6, 4, 3, 2, 1, then 0.
		originX = originX * 3 / 4;
		int x0 = originX + x + horizontalOffset;
		int y0 = y + verticalOffset;
		int w = width - horizontalOffset - XteaCipher.extractRed(getInsets());
		int h  = height - verticalOffset - (XteaCipher.extractGreen(getInsets()));
		
		graphics.setColor(focused ? 0xffff00 : 0xfd2101);
		graphics.fillRoundRect(x0, y0, w, h, 4, 4);
		graphics.setColor(focused ? 0xffffff : 0xffff96);
		graphics.fillRoundRect(
			x0 + borderWidth, 
			y0 + borderWidth, 
			w - (borderWidth << 1) - 1, 
			h - (borderWidth << 1) - 1, 
			4, 4);
		graphics.setColor(0);
		graphics.drawRoundRect(
			x0 + borderWidth, 
			y0 + borderWidth, 
			w - (borderWidth << 1) - 1, 
			h - (borderWidth << 1) - 1, 
			4, 4);
		
		updateCursorBlink();

		// Measured on toString(), so in password mode the caret position uses the width of the
		// mask characters.
		int cursorPx = theme.getStringWidth(toString().substring(0, cursor));
		// Text scrolls only once the caret passes the usable width: with w = 120, borderWidth 2
		// and pad 4 the slack is 107, so a caret at 130 px gives a scroll of 23.
		int slack = w - (borderWidth << 2) - 1 - pad;
		scrollOffset = Math.max(cursorPx - slack, 0);

		// Clips drawing to the inner area so scrolled text stays inside the frame; restoreClip
		// undoes this after the hint is drawn.
		saveClip(graphics);
		
		int innerX = x0 + (borderWidth << 1);
		graphics.clipRect(
			innerX, 
			y0 - h, 
			w - (borderWidth << 2), 
			h << 1);
		
		graphics.setColor(0);
		theme.drawString(
			displayText, 
			innerX + pad - scrollOffset, 
			y0 + (h >> 1) - (theme.getLineHeight() >> 1), 
			20, 
			graphics);
		// The caret is hidden while a multi-tap cycle is open, because the candidate is still
		// changing.
		if (cursorVisible && focused && freshTap) {
			int caretX = innerX + pad + cursorPx - scrollOffset;
			graphics.drawLine(caretX, y0 + borderWidth + 2, caretX, y0 - borderWidth + h - 3);
		}
		drawHint(x0, y0, h, graphics);
		
		restoreClip(graphics);
		
		int labelX = x0 + 2;
		drawCaption(labelX, y0, h, graphics);
		drawModeIndicator(labelX, y0, w, h, graphics);
		drawPopup(labelX + 2, y0 - 5, graphics);
	}

	/**
	 * Once multiTapTimeout has passed since the previous key, sets freshTap to close any multi-tap
	 * cycle and refreshes displayText, which also ends the password reveal; on keypad devices it
	 * also turns acceptingInput off. Separately, it toggles the caret every blinkInterval.
	 */
	public final void updateCursorBlink() {
		if (GameCore.getLastTime() - previousKeyTime > multiTapTimeout) {
			displayText = toString();
			if (!legacyDevice) {
				acceptingInput = false;
			}
			freshTap = true;
		}
		long now = GameCore.getLastTime();
		if (lastBlink + blinkInterval < now) {
			cursorVisible = !cursorVisible;
			lastBlink = now;
		}
	}

	public final void drawHint(int x, int y, int h, Graphics g) {
		// Drawn only while nothing is displayed.
		if (displayText.length() == 0 && hint != null) {
			g.setColor(0xA0A079);
			theme.drawString(hint, x + (borderWidth << 1) + pad, y + (h >> 1) - (theme.getLineHeight() >> 1), 20, g);
		}
	}
	
	/**
	 * Screens wider than 240 px draw the caption left of the box, in the column layoutItem
	 * reserved. Narrower screens pass the box's top-left point with anchor 36, and layoutItem
	 * reserves one text line above the box on those screens.
	 */
	public final void drawCaption(int x, int y, int h, Graphics g) {
		if (label != null) {
			g.setColor(labelColor);
			if (GameView.screenWidth > 240) {
				theme.drawString(label, x - horizontalOffset, y + (h >> 1) - (theme.getLineHeight() >> 1), 20, g);
				return;
		  	}
	  		theme.drawString(label, x, y, 36, g);
		}
	}

	/**
	 * Drawn only during a multi-tap cycle. Candidate k sits at index 2k+1 of popupText, so the
	 * highlight covers indices 2k to 2k+2: for tapIndex 2 it spans indices 4 to 6, after a
	 * four-character prefix.
	 */
	public final void drawPopup(int x, int y, Graphics graphics) {
		if (!freshTap && popupText != null) {
			graphics.setColor(0);
			graphics.fillRect(
				x - 2, 
				y - theme.getLineHeight(), 
				theme.getStringWidth(popupText) + 4, 
				theme.getLineHeight() + 3);

			graphics.setColor(0xFF0000);
			int byteIdx = (tapIndex << 1) + 1;
			
			String before = popupText.substring(0, byteIdx - 1);
			String active = popupText.substring(byteIdx - 1, byteIdx + 1 + 1);
			int activeX = x + theme.getStringWidth(before);
			graphics.fillRoundRect(
				activeX, 
				y - theme.getLineHeight() + 1, 
				theme.getStringWidth(active), 
				theme.getLineHeight() + 1, 
				4, 4);
			
			graphics.setColor(0xFFFFFF);
			theme.drawString(
				popupText.toString(), 
				x, 
				y - (theme.getLineHeight() >> 1), 
				6, 
				graphics);
			
			graphics.setColor(0xFFff00);
			graphics.drawRect(
				x - 3, 
				y - theme.getLineHeight() - 1, 
				theme.getStringWidth(popupText) + 5, 
				theme.getLineHeight() + 4);
		}
	}

	/**
	 * Counts popupTimer down once per paint, so the badge stays for 20 frames after '#' or '*'.
	 * The badge is as wide as the mode name with a digit appended, which leaves a margin around
	 * the centred name.
	 */
	public final void drawModeIndicator(int x, int  y, int w, int h, Graphics g) {
		if (popupTimer > 0) {
			popupTimer--;
			g.setColor(0);
			int rectW = theme.getStringWidth(new StringBuffer().append(modeNames[modeIndex]).append(4).toString());
			int rectX = x + w - rectW - (borderWidth * 3);
			g.fillRoundRect(
				rectX, 
				y + borderWidth + 2, 
				rectW, 
				h - (borderWidth << 2), 
				4, 4);
			g.setColor(0xFFFFFF);
			
			theme.drawString(
				modeNames[modeIndex], 
				x + w - (rectW >> 1) - (borderWidth * 3), 
				y + (h >> 1), 
				3, 
				g);
		}
	}
	
    // Shows "Xóa" on the shared soft-key label while the focused box has text
    // before the cursor, and restores the saved label otherwise.
	private void syncSharedText() {
		if (!altInputEnabled) {
	      return;
		}
		// The first non-null label seen is saved once; after that the placeholder no longer
		// matches, so the delete caption itself is never saved.
		if (savedState.equals("~~~") && GameCore.instance.getTopScreen().rightLabel != null) {
			savedState = GameCore.instance.getTopScreen().rightLabel;
		}
		if (cursor > 0 && focused) {
			GameCore.instance.getTopScreen().rightLabel = "X\u00f3a";
			return;
		}
		GameCore.instance.getTopScreen().rightLabel = savedState;
	}

	/**
	 * Expects baseCode to be an untoned letter at column 10 or 11 of its group. Subtracting 10
	 * gives the group start plus 0 for lower case or 1 for upper case, and each tone step adds 2.
	 * For the first group's lower-case letter at index 10, vowelIdx 2 gives index 4, and vowelIdx
	 * 5 gives index 10, the untoned letter itself.
	 */
	private static char toneCharAt(int baseCode, int vowelIdx) {
	    String leadingVowels = accentedChars;
	    int baseAt = accentedChars.indexOf(baseCode);
	    int vi = (baseAt - 10);
	    int index = vi + (vowelIdx << 1);
	    return leadingVowels.charAt(index);
	}

	/**
	 * Returns -1 for anything not in accentedChars, the untoned letter for a toned one, and the
	 * character itself when it is already untoned (columns 10 and 11).
	 */
	private static int baseCharOf(int toneCode) {
		int index = accentedChars.indexOf(toneCode);
		if (index == -1) {
	          return -1;
	    }
	    int vowelColumn = index % 12;
	    if (vowelColumn < 10) {
	    	return plainChars.charAt(index);
	    }

		return toneCode;
	}

	/**
	 * Returns true when the key was used. '#' toggles predictive mode; other keys are tried in
	 * this order: line feed (-19), delete (-20, or -22 with altInputEnabled), cursor left (-2) and
	 * right (-5), '*' mode cycling, digit mode, keypad multi-tap and Telex typing. An unused -8
	 * gets its own handling; any other unused key is reported as unhandled. lastKey and
	 * previousKeyTime are updated at the end for the next repeat check.
	 */
	public boolean handleKey(int keyCode) {
		boolean unhandled = false;

		// Any code above 127 switches predictive mode off before the key is processed.
		if (keyCode > 127) {
			setPredictive(false);
		}

		if (keyCode == (int)'#' && !inputLocked) {
			setPredictive(!predictiveMode);
			popupTimer = 0x14;
		} else {
			keyTime = GameCore.getLastTime();
			int rawKey = keyCode;
			popupText = null;
			boolean consumed = false;

			if (rawKey == -19) {
				if (!multiline) {
					appendChar(10);
					acceptingInput = false;
					freshTap = true;
					consumed = true;
				} else {
					consumed = handleKey(-8);
				}
			} else if (((rawKey == -20) || (altInputEnabled && rawKey == -22))
			    && cursor > 0) {
				// Six deletions 150 ms apart: each gap after the first adds 150, so after the
				// sixth the count is 5 and the total 750. The whole text is then cleared before
				// the usual single deletion, which has nothing left to remove.
				long held = keyTime - lastSoftKeyTime;
		        if (held < 200L) {
		        	rapidTapTotal += held;
		        	rapidTapCount++;
		        	if (rapidTapCount > 4L && rapidTapTotal < 1000L) {
		        		clear();
		            }
		        } else {
		        	rapidTapTotal = 0;
		        	rapidTapCount = 0;
		        }
		        deleteChar();
		        lastSoftKeyTime = keyTime;
		        consumed = true;
			} else if (altInputEnabled && rawKey == -22 && cursor == 0) {
				// With an empty box, -22 is swallowed only within 600 ms of the last deletion, so
				// a burst of deletions that empties the box is not passed on; later presses return
				// false.
				consumed = keyTime - lastSoftKeyTime <= 600L;
			} else if (rawKey == -2) {
				if (cursor != 0) {
					cursor = Math.max(cursor - 1, 0);
					consumed = true;
				}
			} else if (rawKey == -5) {
				if (cursor != text.length()) {
					cursor = Math.min(cursor + 1, text.length());
					consumed = true;
				}
			} else {
				// For inputMode 0 or 2 the cycle runs 1, 3, 4 in predictive mode and 0, 2, 4
				// otherwise. For other input modes the layer stays the same and '*' is not
				// consumed here, so it continues below as an ordinary key.
				if (!legacyDevice && rawKey == '*') {
		            // Cycle through the input modes allowed for this box.
		            int current = inputMode;
		            int mode = modeIndex;
		            if (current == 0 || current == 2) {
		            	consumed = true;
		            	if (predictiveMode) {
		            		if (mode == 1) {
		            			mode = 3;
		            		} else if (mode == 3) {
		            			mode = 4;
		                    } else {
		                    	mode = 1;
		                    }
		            	} else if (mode == 0) {
		           	      mode = 2;
		            	} else if (mode == 2) {
		            			mode = 4;
		                } else if (mode == 4) {
		                    mode = 0;
		                } else {
		                    mode = 0;
		            	}
		            }
			          modeIndex = mode;
			          popupTimer = 0x14;
			          freshTap = true;
				}
				// A repeat of the same key within 700 ms advances through the cell; any other key,
				// or a slower press, starts a new character. Digit mode never counts repeats.
				if (keyTime - previousKeyTime <= multiTapTimeout && rawKey == lastKey && !isDigitMode()) {
					tapIndex++;
				} else {
					freshTap = true;
					tapIndex = 0;
				}
				if (isDigitMode()) {
					int code = rawKey;
					boolean digit = isDigit(code);
					if (digit) {
						appendChar(code);
						consumed = true;
					}
				} else if (rawKey >= 32 && !consumed) {
					int code = rawKey;
					// A full box refuses only the start of a new tap, and on keypad devices only
					// while acceptingInput is off, so a multi-tap cycle already under way can
					// still replace its last character.
					boolean atCapacity = text.length() >= maxLength && !acceptingInput && freshTap;
					if (!atCapacity) {
						if (!legacyDevice) {
							boolean isDigitKey = isDigit(code);
							if (isDigitKey) {
								int mode = modeIndex;
			            		// Maps '0' to '9' onto rows 0 to 9 of the current layer.
			            		int keyRow = code - 48;
			            		char[] cell = keyMap[mode][keyRow];
								tapIndex %= cell.length;
								// Typing a vowel candidate in predictive mode arms key 1 for
								// tones. Key 1 at the start of a tap resets lastKey, so its popup
								// is rebuilt rather than reused.
								if (code != 49) {
			            			if (predictiveMode && baseCharOf(cell[tapIndex]) != -1) {
										acceptingInput = true;
			            			}
			            		} else if (freshTap) {
			            			lastKey = -1;
			            		}
								if (predictiveMode && acceptingInput && code == 49) {
									// Key 1 cycles the tone of the letter before the cursor.
									int previousAt = previousChar();
									int base = baseCharOf(previousAt);
									// If the character before the cursor is a vowel, each tap
									// replaces it with tone form tapIndex (0 to 5, since the key 1
									// cell has six entries), so the sixth tap gives back the
									// untoned letter; otherwise key 1 acts as a punctuation key.
									if (previousAt != -1 && base != -1) {
										deleteChar();
										char c = toneCharAt(base, tapIndex);
										appendChar(c);
									} else {
										if (!freshTap) {
											deleteChar();
										}
										appendChar(cell[tapIndex]);
									}
									freshTap = false;
									if (base != -1) {
										if (code != lastKey) {
			            					int vowelBase = 10;
			            					// Lists the six forms in the base letter's case by
			            					// starting 10 before its index and stepping by 2: a
			            					// lower-case base at column 10 yields columns 0, 2, 4,
			            					// 6, 8 and 10, and an upper-case base at column 11
			            					// yields 1, 3, 5, 7, 9 and 11.
			            					String accentGroup = accentedChars.substring(accentedChars.indexOf(base) - vowelBase, 
																				 accentedChars.indexOf(base) + 1);
			            					char[] chars = accentGroup.toCharArray();
											int letterCount = 2;
			            					StringBuffer buffer = new StringBuffer();
											buffer.append(' ');
											int stride = letterCount;
			            					int length = chars.length;
			            					for (int i = 0; i < length; i += stride) {
			            						buffer.append(chars[i % length]);
												buffer.append(' ');
			            					}
			            					popupBackup = buffer.toString();
			            					popupText = popupBackup;
			            				} else {
			            					popupText = popupBackup;
			            				}
									}
									consumed = true;
								} else {
			            			// During a cycle the previous candidate is removed first, and
			            			// the next one is then inserted at the cursor.
			            			if (!freshTap) {
										deleteChar();
									}
			            			// Key 0 shows no popup.
			            			if (code != 48) {
			            				if (code != lastKey) {
			            					StringBuffer buffer = new StringBuffer();
											buffer.append(' ');
											for (char ch : cell) {
												buffer.append(ch);
												buffer.append(' ');
											}
			            					popupBackup = buffer.toString();
			            					popupText = popupBackup;
			            				} else {
			            					popupText = popupBackup;
			            				}
			            			}
									freshTap = false;
									appendChar(cell[tapIndex]);
									consumed = true;
								}
							} else if (code >= 32) {
			            		appendChar(code);
								consumed = true;
							} else {
								// Control codes below 32 leave the key unused and disarm tone
								// entry.
								acceptingInput = false;
								consumed = false;
			            	}
			            } else {
			            	// Telex input: f s r x j z set tones, w adds breve/horn,
			            	// a doubled a/e/o/d adds the circumflex or stroke.
			            	boolean has = code == lastKey;
			            	int no = -1;
			            	int notToneKey = accentedChars.indexOf(previousChar());
							// When the text is full, a new key is rejected unless it repeats the
							// previous key or is a tone key right after a vowel, because those two
							// cases rewrite text in place.
							boolean previousCharOk = notToneKey == no || toneKeys.indexOf((char)code) == no;
			            	boolean spillover = text.length() == maxLength && !has && previousCharOk;
							if (spillover) {
			            		acceptingInput = false;
			            		freshTap = true;
			            		consumed = true;
			            	} else if (code >= 32) {
			            		freshTap = false;
			            		
			            		boolean predictionRunning = predictiveMode && acceptingInput;
								int sz = 12;
			            		// Tone handling runs only while acceptingInput is on; otherwise
			            		// the key is typed as it is and acceptingInput is turned back on
			            		// for the next key.
			            		if (predictionRunning) {
			            			int cursorChar = previousChar();
									boolean hasPrevious = cursorChar != -1;
			            			if (hasPrevious) {
			            				int first = toneKeys.indexOf((char)code);
			            				if (first != -1) {
											// The whole word before the cursor is replaced,
											// because applyToneMark may put the mark on another
											// vowel or append the key letter. The cursor goes
											// after the new word, which can be one character
											// longer.
											String word = getWordBeforeCursor();
					            			if (word != null && word.length() > 0) {
					            				String marked = applyToneMark(word, first, code);
					            				text.delete(wordStart + 1, cursor);
					            				text.insert(wordStart + 1, marked);
					            				cursor = wordStart + 1 + marked.length();
					            				displayText = toString();
					            			} else {
					            				appendChar(code);
					            			}
			            				} else if (code != 119 && code != 87) {
			            					// Doubled a, e, o or d: index / 12 gives the group of
			            					// the typed letter. If the previous character is in
			            					// hatSet in that group, it reverts to the toneSetOne
			            					// form at the same index and the key letter is typed
			            					// after it. If it is in toneSetOne in that group, it
			            					// becomes the hatSet form with the same tone column;
			            					// typing a after toneSetOne index 10 gives hatSet
			            					// index 10.
			            					if (toneSetOne.indexOf(code) != -1) {
					            				int prevTone = (toneSetOne.indexOf(code) / sz);
					            				int upHatFirst = hatSet.indexOf(cursorChar);
					            				if (upHatFirst != -1 && (upHatFirst / sz == prevTone)) {
					            					deleteChar();
						            				appendChar(toneSetOne.charAt(upHatFirst));
						            				appendChar(code);
					            				} else {
					            					int downHatSecond = toneSetOne.indexOf(cursorChar);
					            					if (downHatSecond != -1 && downHatSecond / sz == prevTone) {
						            					deleteChar();
						            					appendChar(hatSet.charAt(downHatSecond));
					            					} else {
					            						appendChar(code);
					            					}
					            				}
			            					} else {
					            				appendChar(code);
					            			}
			            				} else {
			            					cycleTone(cursorChar, code);
			            				}
			            			} else if (code != 119 && code != 87) {
			            				appendChar(code);
			            			} else {
			            				cycleTone(cursorChar, code);
			            			}
			            		} else {
		    		            	acceptingInput = true;
									appendChar(code);
			            		}
			            		consumed = true;
			            	} else {
			            		acceptingInput = false;
			            		freshTap = true;
			            		consumed = false;
			            	}
			            }
					}
				}
			}

			// A consumed key refreshes the soft-key label and sets changed. An unused -8 opens the
			// confirm screen when multiline is off and the box is empty; otherwise the command is
			// dispatched with this item attached, and the item stays visible only if dispatchEvent
			// returns false.
			if (consumed) {
				if (focused) {
					syncSharedText();
				}
				changed = true;
			} else if (keyCode == -8) {
				if (!multiline && text.length() == 0) {
					showConfirm();
				} else {
					command.font = this;
					visible = !GameCore.instance.dispatchEvent(command);
				}
			} else {
				unhandled = true;
			}
		}

		// Recorded for every key, '#' included, so the next press is compared against it.
		lastKey = keyCode;
		previousKeyTime = keyTime;
		return !unhandled;
	}
	
	public final int getInputMode() {
		return inputMode;
	}
		
	/**
	 * Mode 1 forces the digit layer; any other mode resets to layer 1, even when predictive mode
	 * is off.
	 */
	public final void setInputMode(int mode) {
		inputMode = mode;
		if (inputMode != 1) {
			modeIndex = 1;
		}
		else {
			modeIndex = 4;
		}
	}
	
	private boolean isDigitMode() {
		boolean isDigitMode = false;

		if (modeIndex == 4) {
			isDigitMode = true;
		}

		return isDigitMode;
	}

	private static boolean isDigit(int key) {
		boolean isDigit = false;

		if (key >= 48 && key <= 57) {
			isDigit = true;
		}

		return isDigit;
	}

	/**
	 * Handles the w key. A letter from hornSetU becomes its hornSet form and nothing is typed. A
	 * letter already in hornSet returns to its hornSetU form and then w is typed. After any other
	 * character, w is simply appended. For example, the untoned u at index 22 of hornSetU becomes
	 * hornSet index 22.
	 */
	private void cycleTone(int beforeCursor, int keyCode) {
		String hat   = hornSet;
		String unhat = hornSetU;
		
		int posUhat  = unhat.indexOf(beforeCursor);
		
		if (posUhat != -1) {
			deleteChar();
			appendChar(hat.charAt(posUhat));
			return;
		}

		int posHat  = hat.indexOf(beforeCursor);
		if (posHat != -1)  {
			deleteChar();
			appendChar(unhat.charAt(posHat));
		}
		appendChar(keyCode);
	}
	
	/**
	 * Copies the word with existing tones stripped, keeping the last stripped tone in freeIdx
	 * (column / 2, 0 to 4). The vowel to mark is the first vowel, any later vowel above basic
	 * ASCII, or any later vowel that is not the final letter. For hoa with s, o at index 1 is
	 * chosen and the final plain a is not; for toan, a at index 2 is chosen because it is not
	 * last.
	 */
	private static String applyToneMark(String word, int toneIdx, int keyPressed) {
		StringBuffer out = new StringBuffer(word.length());
		int n = word.length();
		int lastVowel = -1;
		int freeIdx   = -1;
		for (int i = 0; i < n; i++) {
			char c = word.charAt(i);
			int idx = accentedChars.indexOf(c);
			if (idx != -1) {
	            if (idx % 12 < 0xa) {
	                // Remember the existing tone and strip it.
	            	freeIdx = idx % 12  / 2;
	            	c = plainChars.charAt(idx);
	            }
				if (lastVowel == -1 || c > 0x7f || i < n - 1) {
					lastVowel = i;
				}
			}
			out.append(c);
		}
		char tt = (char) keyPressed;
		// z with no tone present types the z after the unchanged word.
		if (freeIdx == -1 && (tt == 'z' || tt == 'Z')) {
			return new StringBuffer().append(word).append(tt).toString();
		}
		// Repeating the existing tone (or no vowel at all) removes it and types the key letter.
		if (lastVowel == -1 || (freeIdx != -1 && freeIdx == toneIdx % 6))  {
			return out.append(toneKeys.charAt(toneIdx)).toString();
		}
		// A three-letter word starting with qu or gi, in any of the listed cases, takes the mark
		// on its third letter when that letter is a vowel, so for qua the mark lands on a rather
		// than u.
		if (lastVowel < 2 && word.length() == 3 && accentedChars.indexOf(word.charAt(2)) != -1
				&& (word.startsWith("qu") || word.startsWith("gi") || word.startsWith("Qu") || word.startsWith("Gi") || word.startsWith("QU") || word.startsWith("GI") || word.startsWith("qU") || word.startsWith("gI"))) {
			lastVowel = 2;
		}
		int idx = toneIdx;
		idx %= 6;
		// Tone 5 (z) gives back the untoned letter, so z on a toned word only removes the mark.
		char accented = toneCharAt(out.charAt(lastVowel), idx);
		out.setCharAt(lastVowel, accented);
		return out.toString();
	}
	
	public void showConfirm() {
		TextInputScreen.show(
				this,
				"Ok",
				TextInputScreen.cancelCommand,
				null, null);
	}
	
	/**
	 * Event 21 inside the box opens the full-screen editor; any other event, or a point outside
	 * the box, returns false.
	 */
	public final boolean handleKey(byte event, int x, int y) {
		if (contains(x,  y)) {
			if (event == 21) {
				showConfirm();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns -1 at the start of the text.
	 */
	private int previousChar() {
		int previousChar;

		previousChar = -1;

		if (cursor > 0) {

			previousChar = text.charAt(cursor - 1);
		}

		return previousChar;
    }

	/**
	 * Removes the character before the cursor and does nothing at position 0. On legacyDevice it
	 * re-arms acceptingInput, so Telex keys apply again after a deletion.
	 */
	private void deleteChar() {
		if (cursor > 0) {
			cursor--;
			text.deleteCharAt(cursor);
			repaintNeeded = true;
			if (legacyDevice) {
				acceptingInput = true;
			}

			displayText = toString();
		}
      }
	
	/**
	 * Inserts at the cursor rather than at the end. When the text is full, the character is
	 * dropped, tone entry is disarmed and the multi-tap cycle is closed.
	 */
	private void appendChar(int keyCode) {

		if (text.length() >= maxLength) {
			acceptingInput = false;
			freshTap = true;
		} else {
			text.insert(cursor, (char) keyCode);
			cursor++;
			repaintNeeded = true;
			displayText = toString();
		}
	}

	/**
	 * In mode 2 every character shows as '*', except the one before the cursor while a multi-tap
	 * cycle is open, so the candidate being chosen stays visible. The result always has the same
	 * length as text, which paint relies on to place the caret.
	 */
	public String toString() {
		if (inputMode == 2) {
			StringBuffer result;
			result = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                if (freshTap || cursor <= 0 || i != cursor - 1) {
                    result.append("*");
                } else {
                	result.append(text.charAt(cursor -1));
                }
            }

			return result.toString();
		}

		return text.toString();
	}

	/**
	 * Replaces the buffer and resets lastKey, so the next press cannot be taken as a repeat tap of
	 * the last key.
	 */
	public final void clear() {
		freshTap = true;
		text = new StringBuffer();
		cursor = 0;
		tapIndex = 0;
		lastKey = Integer.MIN_VALUE;
		if (focused) {
			syncSharedText();
		}

		displayText = "";
		repaintNeeded = true;
	}

	public final void insert(String s) {
		// Inserts at the cursor only what fits: with maxLength 10, 8 characters present and hello,
		// it inserts he; with no room left, nothing changes.
		int insertCount = Math.min(s.length(), maxLength - text.length());

		if (insertCount < s.length()) {

			if (insertCount == 0) {
				return;
			}

			s = s.substring(0, insertCount);
		}

		text.insert(cursor, s);
		cursor += s.length();
		changed = true;
		if (focused) {
			syncSharedText();
		}

		  displayText = toString();
		repaintNeeded = true;
	}

	/**
	 * Truncates to maxLength and puts the cursor at the end; null empties the box. Unlike insert,
	 * it does not refresh the soft-key label.
	 */
	public final void setText(String s) {
		changed = true;
		text.setLength(0);

		if (s != null) {
		  if (s.length() > maxLength) {
			s = s.substring(0, maxLength);
		  }

		  text.insert(0, s);
		  cursor = s.length();
		} else {
		  cursor = 0;
		}
		displayText = toString();
	}
	
	/**
	 * Builds the symbol grid once and reuses it. The backtick is left out on screens of 240 px or
	 * less when multiline is off. The last entry is a line feed when multiline is off, a space on
	 * wide screens when it is on, and nothing on narrow ones. Each button is a MenuButton bound to
	 * this box.
	 */
	public final void showSymbolMenu() {
		if (charMenu == null) {
			String special = "~!@#$%^&*()-_=+\\/|[]{};:'\",.<>?";
			String currencyExtra = GameView.screenWidth <= 240 && !multiline ? "" : "`";
			special += currencyExtra;
			String targetLabel = "\n";
			if (multiline) {
				targetLabel = GameView.screenWidth > 240 ? " " : "";
			}
			special += targetLabel;

			GridList buttonList = new GridList(0x14);

			charMenu = buttonList;
			for (int i = 0; i < special.length(); i++) {
				char ch = special.charAt(i);
				buttonList.addItem(new MenuButton(ch, this));
			}

			charMenu.wrap = true;
			charMenu.gap = 33;
			charMenu.setPadding(4, 4, 4, 4);
			charMenu.backgroundColor = 0x6b0000;
			charMenu.setPackedPosition(2, 2);
		}

		Dialog.box(charMenu, "Ch\u1ecdn", null, "\u0110\u00f3ng", null, null, null);
	}

	public final  boolean isEdited() {
		return repaintNeeded;
	}

	/**
	 * Returns null when the character before the cursor is not a letter from basicLetters or
	 * accentedChars. Otherwise it walks back over such letters and returns the run that ends at
	 * the cursor, leaving wordStart on the index just before it.
	 */
	private String getWordBeforeCursor() {
		int previous = previousChar();
		String text2 = text.toString();

		if (basicLetters.indexOf(previous) == -1 && accentedChars.indexOf(previous) == -1) {
			return null;
        }

		wordStart = cursor - 1;
		for (;;) {
			if (wordStart < 0) {
              break;
			}
			char previousChar2 = text2.charAt(wordStart);

			if (basicLetters.indexOf(previousChar2) != -1 || accentedChars.indexOf(previousChar2) != -1) {
				wordStart--;
				continue;
			}
			break;
		}

		return text2.substring(wordStart + 1, cursor);
	}
	
}
