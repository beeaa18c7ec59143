/*
 * Shows a multi-line text field on the canvas and hands the real editing to a native TextBox.
 * showEditor opens that box, and commandAction copies its text and caret back when the user
 * confirms. Whenever textChanged is set, paint re-wraps the text into display rows with
 * fillTextLines and finds the caret with locateCaret. It then scrolls so the caret row stays
 * visible. The caret is kept in two forms that must agree: an absolute caretPosition, and a
 * row/column pair (lineIndex, charOffset) used for drawing and for onKey's up/down row moves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextEditor extends TextInput implements CommandListener {

	/**
	 * Wrapped display rows as Strings. A newline is kept as a trailing space, so the row lengths
	 * add up to the text length.
	 */
	private ObjectList lines = new ObjectList();
	private int lineIndex = 0;
	private int charOffset = 0;

	private Command doneCommand;
	private Command cancelCommand;
	/**
	 * Snapshot of the text when the editor opened, so commandAction can tell whether the user
	 * changed anything.
	 */
	private String originalText = "";
	/**
	 * Total height of all rows, recomputed only when the text is re-wrapped.
	 */
	private int contentHeight;


	public TextEditor(String text, Localizer lq) {
		super(text, lq);
		directInput=false;
	}

	public final void showEditor() {
		textBox = new TextBox(title, textBuffer.toString(), 1000, constraints);
		textBox.setCommandListener(this);
		textBox.setMaxSize(maxSize);
		doneCommand = new Command("Xong", Command.OK, 0);
		cancelCommand = new Command("Hủy", Command.CANCEL, 0);
		textBox.addCommand(doneCommand);
		textBox.addCommand(cancelCommand);
		// Taken after the box is built, so an immediate confirm with no edits leaves modified
		// untouched.
		originalText = textBuffer.toString();
		Navigator.instance.show(textBox);
	}

	public final boolean onKey(int keyCode) {
		// Inherited handling wins. Row moves only see keys the base class did not use.
		if (super.onKey(keyCode))
			return true;
		if (keyCode == -1) {
			// On the first row the key is reported unhandled, so the caller can use it.
			if (lineIndex == 0)
				return false;
			else
				moveLine(-1);
			return true;
		}
		if (keyCode == -6) {
			if (lineIndex == lines.size() - 1)
				return false;
			else
				moveLine(+1);
			return true;
		}
		return false;
	}

	// moves the caret to another line, keeping it near the same horizontal position
	private void moveLine(int rowDelta) {
		// Pixel width of the text left of the caret, used as the column to aim for on the new row.
		int targetX = font.stringWidth("" + ( "" + ((String) lines.get(lineIndex)).substring(0, charOffset)));
		lineIndex += rowDelta;
		// Rebuilds the absolute caret as the sum of the lengths of the rows above. This works
		// because each row's length matches its span of the text.
		caretPosition = 0;
		for (int i = 0; i < lineIndex; i++) {
			caretPosition += ((String) lines.get(i)).length();
		}
		String s = "" + ((String) lines.get(lineIndex));
		charOffset = 0;
		// Takes the first column whose prefix reaches targetX minus 4. For example, with targetX
		// 30 it stops at the first prefix at least 26 pixels wide. If no prefix is that wide,
		// charOffset ends on the last character, not after it.
		for (int i = 0; i < s.length(); i++) {
			charOffset = i;
			if (font.stringWidth(""+s.substring(0, charOffset)) >= (targetX-4))
				break;
		}
		caretPosition += charOffset;
	}

	public final int getItemHeight(int width) {
		return Screen.height / 3;
	}

	public final void setCaret(int i) {
		caretPosition = i;
	}

	public final void paint(Graphics g) {
		if (focused)
			g.setColor(0x00FFFF00);
		else
			g.setColor(0x00FD2101);
		// The slide decays by a quarter each frame, for example 40, 30, 22, 16.
		slideOffset = slideOffset * 3 / 4;
		int x = slideOffset + left + labelWidth, y = top + labelHeight, cx = itemWidth - labelWidth - Layout.horizontalMargin(getMargins()), cy =
				itemHeight - labelHeight - Layout.verticalMargin(getMargins());
		g.fillRoundRect(x, y, cx, cy, 4, 4);
		if (focused)
			g.setColor(0x00FFFFFF);
		else
			g.setColor(0x00FFFF96);
		g.fillRoundRect(x + border, y + border, cx - (border << 1) - 1,
				cy - (border << 1) - 1, 4, 4);
		g.setColor(0);
		g.drawRoundRect(x + border, y + border, cx - (border << 1) - 1, cy
				- (border << 1) - 1, 4, 4);

		// Width available for text: the box width minus four borders and the indent.
		int cw = cx - (border << 2) - textIndent;

		// Empty text still gets one empty row, so lines.get(lineIndex) below stays valid.
		if (textChanged) {
			if (getText().length() > 0) {
				fillTextLines(getText(), cw);
			} else {
				lines = new ObjectList();
				lines.add("");
			}
			// Must run after wrapping, because row boundaries move when the text or width changes.
			locateCaret();
			contentHeight = lines.size() * font.getHeight();
			textChanged = false;
		}
		updateCursor();
		int cursorPx = font.stringWidth(""+((String) lines.get(lineIndex)).substring(0, charOffset));
		int cursorY = (lineIndex) * font.getHeight();

		// keep the caret line inside the visible area
		if (contentHeight >= (cy - (border << 2))) {
			// Scrolls the least amount needed. With font 12, box height 60 and border 2, a caret
			// on row 5 (cursorY 60) forces textScroll to at least 20.
			if (textScroll > cursorY)
				textScroll = cursorY;
			else if (textScroll < (cursorY + (font.getHeight()) - cy + (border << 2)))
				textScroll = (cursorY + (font.getHeight())) - cy + (border << 2);
		} else
			textScroll = 0;

		saveClip(g);
		g.clipRect(x + (border << 1), y + border, cx - (border << 2),
				cy - (border << 1));
		g.setColor(0);
		int ol = y - textScroll + (border<<1);
		for (int i = 0; i<lines.size(); i++) {
			// Rows above the box are skipped and drawing stops past its bottom. The clip trims
			// rows that are partly visible.
			if (ol + font.getHeight()<y) {
				ol += font.getHeight();
				continue;
			}
			if(ol> y+cy) break;
			String s = (String) lines.get(i);
			font.drawString(""+s, x + (border<<1) + textIndent, ol, Graphics.TOP|Graphics.LEFT, g);
			ol += font.getHeight();
		}

		if (cursorVisible && focused)
			g.drawLine(x + (border<<1)+ textIndent + cursorPx, y + (border<<1) - textScroll + (font.getHeight() * (lineIndex)), x + (border<<1)+ textIndent + cursorPx, y + border + (font.getHeight()) - textScroll + (font.getHeight() * (lineIndex)));
		paintLineMarker(x,y+(border<<1),font.getHeight(),g);
		restoreClip(g);
		x+=2;
		paintScrollbar(x,y,cy,g);
		paintHint(x,y, cx - border,font.getHeight()<<1,g);
		paintIndicator(x,y-4,g);



	}

	// splits the text into paragraphs and word-wraps them to the given width
	private void fillTextLines(String text, int maxWidth) {
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		lines = new ObjectList();
		ObjectList paragraphs = new ObjectList(5);
		int newline;
		do {
			// Splits on '\n'. Every paragraph except the last gets a space in place of its
			// newline, and newline++ steps past it. Text that ends in a newline yields an empty
			// last paragraph, which becomes an empty row for the caret.
			newline = text.indexOf(10, start);
			paragraphs.add(newline == -1 ? "" + text.substring(start)
					: text.substring(start, newline++) + " ");
			start = newline;
		} while (newline > 0);
		for (int p = 0; p < paragraphs.size(); p++) {
			String paragraph = (String) paragraphs.get(p);
			int lineWidth = 0;
			int wordStart = 0;
			if (paragraph.length() == 0) {
				lines.add("");
			} else {
				int wordEnd;
				do {
					String word;
					// Each word keeps its trailing space, so the row lengths still add up to the
					// text length.
					if ((wordEnd = paragraph.indexOf(32, wordStart)) == -1) {
						word = paragraph.substring(wordStart);
					} else {
						wordEnd++;
						word = paragraph.substring(wordStart, wordEnd);
					}
					wordStart = wordEnd;
					int wordWidth = font.stringWidth(word);
					// A word that overflows a row that already has content flushes that row and
					// starts the next one.
					if (lineWidth > 0 && lineWidth + wordWidth > maxWidth) {
						lines.add(buffer.toString());
						lineWidth = wordWidth;
						buffer.setLength(0);
					} else {
						lineWidth += wordWidth;
					}
					// words wider than a whole line are broken up
					while (font.stringWidth(word) > maxWidth) {
						// Slices the word into pieces that fit maxWidth minus 5, one row each. The
						// remainder stays in the buffer.
						int cut = findBreakIndex(word, maxWidth - 5);
						lines.add(word.substring(0, cut));
						word = word.substring(cut);
						lineWidth = font.stringWidth(word);
					}
					if (word.length() > 0) {
						buffer.append(word);
					}
				} while (wordEnd > 0);
				if (buffer.length() > 0) {
					lines.add(buffer.toString());
				}
				buffer.setLength(0);
			}
		}
	}

	private void locateCaret() {
		lineIndex = 0;
		charOffset = 0;
		int f = 0;
		// Returning early also keeps charAt(caretPosition - 1) from reading index -1.
		if (caretPosition == 0)
			return;
		for (int i = 0; i < (lines.size()); i++) {
			int s = ((String) lines.get(i)).length();
			// The caret stays on a row when it sits exactly at that row's end. When the character
			// before it is a newline, it moves to the start of the next row instead. For example,
			// "ab\ncd" wraps to "ab " and "cd", and caret 3 lands on row 1, offset 0.
			if (f + s < caretPosition) {
				lineIndex++;
				f += s;
			} else {
				charOffset = caretPosition - f;
				if (textBuffer.charAt(caretPosition - 1) == '\n') {
					lineIndex++;
					charOffset = 0;
				}
				break;
			}
		}
	}

	private static int findBreakIndex(String s, int maxWidth) {
		// Returns the smallest prefix length whose width reaches maxWidth, or the whole length if
		// none does.
		for (int i = 0; i < s.length(); i++) {
			if (font.stringWidth(s.substring(0, i)) >= maxWidth)
				return i;
		}
		return s.length();
	}

	public final void commandAction(Command c, Displayable dismissedForm) {
		// Only the OK command copies the text and caret back. Cancel just returns to the canvas,
		// keeping the old text.
		if (c == doneCommand) {
			updateText(textBox.getString());
			caretPosition = textBox.getCaretPosition();

			if (!originalText.equals(textBox.getString()))
				modified = true;
		}
		Navigator.instance.returnToCanvas();
	}
}
