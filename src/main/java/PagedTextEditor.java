/*
 * Word-wraps the text into a list of display lines when the changed flag is set, and tracks the
 * caret both as the absolute cursor and as a line index (pageIndex) with a column (charOffset).
 * locatePage derives line and column from cursor after each rewrap, and movePage does the reverse
 * when the caret moves up or down a line. Paint scrolls so the caret line stays inside the box.
 * Editing happens in a native TextBox, and commandAction copies the result back when it is
 * confirmed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Multi-line text area that word-wraps its text and keeps a caret position.
 * The text itself is edited through a native TextBox.
 */
public final class PagedTextEditor extends TextInput implements CommandListener {
	/**
	 * Wrapped lines; each rebuild leaves at least one entry, so paint can always read the caret
	 * line.
	 */
	private ObjectList lines = new ObjectList();
	private int pageIndex = 0;
	private int charOffset = 0;
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * Snapshot taken when the TextBox opens, so confirming unchanged text does not set
	 * repaintNeeded.
	 */
	private String originalText = "";
	/**
	 * Total wrapped height, compared with the inner box height to decide whether scrolling is
	 * needed.
	 */
	private int contentHeight;

	public PagedTextEditor(String title, Command2 callback) {
		super(title, callback);
		multiline = false;
	}

	// Opens a native TextBox to edit the text
	public final void showConfirm() {
		// The constructor's size of 1000 is replaced by maxLength right after creation.
		textBox = new TextBox(label, text.toString(), 1000, inputMode);
		textBox.setCommandListener(this);
		textBox.setMaxSize(maxLength);

		// Types 4 and 3 are the MIDP Command.OK and Command.CANCEL constants.
		okCommand = new Command("Xong", 4, 0);
		cancelCommand = new Command("Hủy", 3, 0);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);

		originalText = text.toString();
		GameCore.instance.showDisplayable(textBox);
	}

	// Up/down keys move the caret to the previous/next line
	public final boolean handleKey(int key) {
		// The base class handles the key first; only keys it declines reach the line movement
		// below.
		if (super.handleKey(key)) {
			return true;
		}

		// On the first line the key is left unconsumed.
		if (key == -1) {
			if (pageIndex == 0) {
				return false;
			}
			movePage(-1);
			return true;
		}

		if (key == -6) {
			// On the last line the key is left unconsumed as well.
			if (pageIndex == lines.size() - 1) {
				return false;
			}
			movePage(1);
			return true;
		}

		return false;
	}

	// Moves the caret by delta lines, keeping its horizontal position as far as possible
	private void movePage(int delta) {
		// Pixel width of the text before the caret, used as the column to aim for on the new line.
		int horizontalOffset = PagedTextEditor.theme
				.getStringWidth("" + ("" + (String) lines.get(pageIndex)).substring(0, charOffset));

		pageIndex += delta;
		// The cursor is rebuilt as the sum of the lengths of the preceding lines plus the new
		// column; this works because wrapping keeps every character of the text in order, with
		// breaks replaced by spaces.
		cursor = 0;
		for (int i = 0; i < pageIndex; i++) {
			cursor += ((String) lines.get(i)).length();
		}
		String line = "" + (String) lines.get(pageIndex);
		charOffset = 0;
		for (int i = 0; i < line.length(); i++) {
			charOffset = i;
			// Picks the first column whose prefix reaches within 4 px of the old caret x; if none
			// does, the column ends on the line's last character index, and an empty line keeps
			// column 0.
			if (PagedTextEditor.theme.getStringWidth("" + line.substring(0, charOffset)) >= horizontalOffset - 4) {
				break;
			}
		}
		cursor += charOffset;
	}

	/**
	 * Height is a fixed third of the screen, whatever width is passed.
	 */
	public final int measureHeight(int i) {
		return GameView.screenHeight / 3;
	}

	public final void setCursor(int position) {
		cursor = position;
	}

	public final void paint(Graphics g) {
		int x, y;

		if (focused) {
			g.setColor(16776960);
		} else {
			g.setColor(16589057);
		}

		// originX shrinks toward zero each frame, for example 40, 30, 22, 16.
		originX = originX * 3 / 4;
		x = originX + this.x + horizontalOffset;
		y = this.y + verticalOffset;
		int width = this.width - horizontalOffset - XteaCipher.extractRed(getInsets());
		int height = this.height - verticalOffset - XteaCipher.extractGreen(getInsets());

		// The outer fill shows as a border once the inner box, inset by borderWidth, is filled and
		// outlined over it.
		g.fillRoundRect(x, y, width, height, 4, 4);

		if (focused) {
			g.setColor(16777215);
		} else {
			g.setColor(16777110);
		}

		g.fillRoundRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1) - 1,
				height - (borderWidth << 1) - 1, 4, 4);

		g.setColor(0);
		g.drawRoundRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1) - 1,
				height - (borderWidth << 1) - 1, 4, 4);

		// --- Line wrapping ---
		int contentWidth = width - (borderWidth << 2) - pad;

		// Wrapping only reruns when changed is set, and the flag is cleared once the lines and
		// caret are rebuilt.
		if (changed) {
			if (this.getLabel().length() > 0) {
				String originalText = this.getLabel();
				StringBuffer lineBuilder = new StringBuffer();
				int scanPos = 0;

				lines = new ObjectList();

				// Split at line breaks; every segment but the last ends with a space instead of the break
				ObjectList segments = new ObjectList(5);
				int lineEnd;
				do {
					// Code 10 is the newline character; lineEnd++ skips it. For "ab\ncd" the
					// segments are "ab " and "cd", and a trailing break yields a final empty
					// segment, so the caret has a line to sit on.
					lineEnd = originalText.indexOf(10, scanPos);
					String segment;
					if (lineEnd == -1) {
						segment = "" + originalText.substring(scanPos);
					} else {
						segment = originalText.substring(scanPos, lineEnd++) + " ";
					}
					segments.add(segment);
					scanPos = lineEnd;
				} while (lineEnd > 0);

				// Word-wrap each segment into the output list
				for (int i = 0; i < segments.size(); i++) {
					String srcLine = (String) segments.get(i);
					int accumulated = 0;
					int tokenStart = 0;

					if (srcLine.length() == 0) {
						lines.add("");
					} else {
						int wordEnd;
						do {
							String word;
							// Each word keeps its trailing space, so joining the words gives back
							// the segment exactly.
							wordEnd = srcLine.indexOf(' ', tokenStart);
							if (wordEnd == -1) {
								word = srcLine.substring(tokenStart);
							} else {
								word = srcLine.substring(tokenStart, ++wordEnd);
							}
							String candidate = word;
							tokenStart = wordEnd;
							int wordW = PagedTextEditor.theme.getStringWidth(candidate);
							// A word that would overflow a non-empty line flushes that line first;
							// the first word on a line is never flushed on its own.
							if (accumulated > 0 && accumulated + wordW > contentWidth) {
								lines.add(lineBuilder.toString());
								accumulated = wordW;
								lineBuilder.setLength(0);
							} else {
								accumulated += wordW;
							}
							// A word wider than the whole line is cut into chunks 5 px short of
							// the width, each stored as its own line; the remainder carries on the
							// current line and resets the accumulated width.
							while (PagedTextEditor.theme.getStringWidth(candidate) > contentWidth) {
								int w = findBreakIndex(candidate, contentWidth - 5);
								lines.add(candidate.substring(0, w));
								candidate = candidate.substring(w);
								accumulated = PagedTextEditor.theme.getStringWidth(candidate);
							}
							if (candidate.length() > 0) {
								lineBuilder.append(candidate);
							}
						} while (wordEnd > 0);
						if (lineBuilder.length() > 0) {
							lines.add(lineBuilder.toString());
						}
						lineBuilder.setLength(0);
					}
				}
			} else {
				// Empty text still gets one empty line.
				lines = new ObjectList();
				lines.add("");
			}

			// Line boundaries may have moved, so the caret's line and column are derived again.
			locatePage();
			contentHeight = lines.size() * PagedTextEditor.theme.getLineHeight();
			changed = false;
		}

		updateCursorBlink();

		// Horizontal caret position within its line
		String carNewLine = (String) lines.get(pageIndex);
		String caretLine = "" + carNewLine;
		caretLine = "" + caretLine.substring(0, charOffset);
		int caretX = PagedTextEditor.theme.getStringWidth(caretLine);

		// Compute scroll position: keep the caret line visible
		int scrollTarget = pageIndex * PagedTextEditor.theme.getLineHeight();
		if (contentHeight >= height - (borderWidth << 2)) {
			if (scrollOffset > scrollTarget) {
				scrollOffset = scrollTarget;  // scroll up to the caret line
			} else if (scrollOffset < scrollTarget + PagedTextEditor.theme.getLineHeight() - height + (borderWidth << 2)) {
				scrollOffset = scrollTarget + PagedTextEditor.theme.getLineHeight() - height + (borderWidth << 2);  // scroll down
			}
		} else {
			scrollOffset = 0;
		}

		// --- Rendering ---
		saveClip(g);
		g.clipRect(x + (borderWidth << 1), y + borderWidth, width - (borderWidth << 2), height - (borderWidth << 1));
		g.setColor(0);
		int lineY = y - scrollOffset + (borderWidth << 1);
		for (int i = 0; i < lines.size(); i++) {
			// Lines above the box are skipped and the loop stops below it, but lineY still
			// advances for each skipped line.
			if (lineY + PagedTextEditor.theme.getLineHeight() < y) {
				lineY += PagedTextEditor.theme.getLineHeight();
				continue;
			}
			if (lineY > y + height) {
				break;
			}
			String line = (String) lines.get(i);
			// Anchor 20 is Graphics.TOP | LEFT.
			PagedTextEditor.theme.drawString(line, x + (borderWidth << 1) + pad, lineY, 20, g);
			lineY += PagedTextEditor.theme.getLineHeight();
		}
		if (cursorVisible && focused) {
			g.drawLine(x + (borderWidth << 1) + pad + caretX,
					y + (borderWidth << 1) - scrollOffset + PagedTextEditor.theme.getLineHeight() * pageIndex,
					x + (borderWidth << 1) + pad + caretX,
					y + borderWidth + PagedTextEditor.theme.getLineHeight() - scrollOffset
							+ PagedTextEditor.theme.getLineHeight() * pageIndex);
		}

		drawHint(x, y + (borderWidth << 1), PagedTextEditor.theme.getLineHeight(), g);
		// The clip is restored before the caption, mode indicator and popup, so these may draw
		// outside the text area.
		restoreClip(g);

		x += 2;
		drawCaption(x, y, height, g);
		drawModeIndicator(x, y, width - borderWidth, PagedTextEditor.theme.getLineHeight() << 1, g);
		drawPopup(x, y - 4, g);
	}

	// Derive line index (pageIndex) and column (charOffset) from caretPosition
	private void locatePage() {
		// Walks the lines, adding up their lengths until the cursor falls inside one.
		pageIndex = 0;
		charOffset = 0;
		int charCount = 0;

		if (cursor == 0) {
			return;
		}

		for (int i = 0; i < lines.size(); i++) {
			int lineLen = ((String) lines.get(i)).length();
			if (charCount + lineLen < cursor) {
				pageIndex++;
				charCount += lineLen;
			} else {
				charOffset = cursor - charCount;
				// When the character before the caret is a real newline, the caret moves to the
				// start of the next line instead; the early return for cursor 0 keeps this index
				// from being negative.
				if (text.charAt(cursor - 1) == '\n') {
					pageIndex++;  // caret just after a line break starts the next line
					charOffset = 0;
				}
				return;
			}
		}
	}

	// Find the character index at which the accumulated text reaches maxWidth
	private static int findBreakIndex(String text, int maxWidth) {
		// Returns the first length whose prefix width reaches maxWidth, or the whole length if
		// none does.
		for (int i = 0; i < text.length(); i++) {
			String prefix = text.substring(0, i);
			int w = theme.getStringWidth(prefix);
			if (w >= maxWidth) {
				return i;
			}
		}
		return text.length();
	}

	// Handle OK/Cancel from the TextBox sub-editor
	public final void commandAction(Command command, Displayable displayable) {
		// Only the OK command copies the text and caret back; both commands return to the
		// full-screen game view.
		if (command == okCommand) {
			setText(textBox.getString());
			cursor = textBox.getCaretPosition();
			if (!originalText.equals(textBox.getString())) {
				repaintNeeded = true;
			}
		}
		GameCore.instance.enableFullScreen();
	}
}
