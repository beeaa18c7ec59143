import javax.microedition.lcdui.Image;

public final class ChatText
{

	public static byte[] smileyWidths;
	public static byte   smileyHeight;
	public static byte   maxSmileyWidth;
	public static int[]  smileyOffsets;
	static Image         smileyImage;

	public static final String[] SMILEYS =
	{
		":)", ":(", ";)", ":D", ":X", ":\">", ":P", ":-*", "=((", ":-O", "X(", ":>", ":-S", "#:-S", ">:)",
		":((", ":))", ":|", "/:)", "=;", ":-H", "I-)", "8-)", ":-&", ":-$", "(:|", "=P~", "#-O", "@-)",
		":-M", ":-Q", ":O3", ":@)", "~:>", "@};", "(~~)", "~O)", ":-L", ">-)", "(*)"
	};

	/**
	 * Each trie node's code is an index into SMILEYS and smileyWidths, kept as a byte, with -1
	 * marking a node where no smiley ends.
	 */
	private static byte smileyCount = (byte)SMILEYS.length;
	private static Icon smileyTrie = new Icon();

//--------------------------------------------------------------------------------------------------------------
// Splits text into lines at '\n', wraps them to maxWidth and sets text smileys apart as their own entries.
//
	public static void wrapText(final String text, final int maxWidth, ObjectList lineList)
	{
		// Words break only at standard spaces. A word wider than maxWidth is split over as many lines as it
		// needs. Smiley codes need no spaces around them.
		int lineStartPos = 0;
		int lineEndPos;

		do
		{
			lineEndPos = text.indexOf('\n', lineStartPos);
			String textLine = text.substring(lineStartPos, (lineEndPos == -1) ? text.length() : lineEndPos);

			// A blank or whitespace-only line still adds an empty entry, so it keeps its place in
			// the list.
			if (textLine == null || textLine.trim().length() <= 0)
			{
				lineList.add(new LayoutRun());
			}
			else
			{
				LayoutRun lineEntry = new LayoutRun(), wrapEntry;
				Icon nextTree, parentTree = smileyTrie;
				StringBuffer pieceBuf = new StringBuffer();

				int wrapWidth = 0;
				int smileyCounter = 0;

				int lineLength = textLine.length();
				int lineIndex = -1;

				while (++lineIndex < lineLength)
				{
					// We're always going one character at a time.
					Icon smileyMatch = null;
					char textCharacter = textLine.charAt(lineIndex);
					// Input is upper-cased before the lookup, so a lower-case letter in a code is
					// read as its upper-case form.
					nextTree = parentTree.child(Character.toUpperCase(textCharacter));

					pieceBuf.append(textCharacter);

					if (nextTree == null)
					{
						// No further match in the tree. Take the smiley that ends at the parent node, if any, and go back
						// to read the dropped characters again from the root.
						if (parentTree.code != -1)
						{
							smileyMatch = parentTree;
							smileyCounter = 1;
						}

						if (smileyCounter > 0)
						{
							// smileyCounter counts characters matched since the root. For ":)a",
							// the dead end at 'a' takes ":)" as a match with the counter set to 1.
							// That drops 'a' from the buffer and steps back one, so 'a' is read
							// again from the root. For a dead end with no smiley, only the first
							// character stays as plain text.
							pieceBuf.setLength(pieceBuf.length() - smileyCounter);
							lineIndex -= smileyCounter;
						}

						smileyCounter = 0;
						nextTree = smileyTrie;
					}
					else
					{
						// At the end of the line, take a smiley that ends here.
						if (nextTree.code != -1 && lineIndex == lineLength - 1)
							smileyMatch = nextTree;

						smileyCounter++;
					}

					parentTree = nextTree;

					// Flush the text before a smiley, or the rest of the line, word by word.
					if (smileyMatch != null || lineIndex == lineLength - 1)
					{
						// The smiley's own characters are cut from the buffer, so only the text
						// before it is flushed as words.
						if (smileyMatch != null && smileyMatch.code != -1)
							pieceBuf.setLength(pieceBuf.length() - smileyMatch.length);

						final String match = pieceBuf.toString();
						pieceBuf.setLength(0);

						int piecePos = 0, pieceEnd;

						// Chopping out the next piece.
						do
						{
							String word;
							boolean space;

							if ((pieceEnd = match.indexOf(' ', piecePos)) == -1)
							{
								word = match.substring(piecePos, match.length());
								space = false;
							}
							else
							{
								word = match.substring(piecePos, pieceEnd);
								space = true;
							}

							// Width of the word as written.
							wrapWidth = Widget.theme.getStringWidth(word);

							// A word wider than the whole line is split over several lines.
							if (wrapWidth > maxWidth)
							{
								int wrapPos = 0;
								wrapEntry = lineEntry;
								// The pending line goes into the list only when its weight is
								// above zero.
								if (wrapEntry.weight > 0)
									lineList.add(wrapEntry);

								lineEntry = new LayoutRun();

								do
								{
									// fitLength counts characters from wrapPos, so adding wrapPos
									// gives the end index of this piece.
									final int wrapLength = fitLength(word, wrapPos, maxWidth) + wrapPos;
									String piece = word.substring(wrapPos, wrapLength);
									// The trailing space belongs only to the last piece of the
									// split word.
									String spaceChar = (space && wrapLength == word.length()) ? " " : "";

									lineEntry.append((piece + spaceChar), Widget.theme.getStringWidth((piece + spaceChar)));

									// Stop once the last part of the word is placed.
									if (wrapLength == word.length())
										break;

									lineList.add(lineEntry);

									lineEntry = new LayoutRun();
									wrapPos = wrapLength;

								} while (wrapPos < word.length());
							}
							else
							{
								lineEntry = lineEntry.wrapIfOverflow(wrapWidth, maxWidth, lineList);

								String spaceChar = (pieceEnd == -1) ? "" : " ";
								lineEntry.append((word + spaceChar), Widget.theme.getStringWidth((word + spaceChar)));
							}

							// Set up the start for the next pass and continue if we need.
							if (!space)
								break;

							piecePos = pieceEnd + 1;
						} while (true);

						// Place the smiley itself, wrapping first if it does not fit.
						if (smileyMatch != null && smileyMatch.code != -1)
						{
							smileyCounter = 0;
							wrapWidth = ChatText.smileyWidths[smileyMatch.code];
							lineEntry = lineEntry.wrapIfOverflow(wrapWidth, maxWidth, lineList);

							lineEntry.append(smileyMatch, ChatText.smileyWidths[smileyMatch.code]);
						}
					}
				}

				// Add the last line unless it is already in the list.
				if (lineList.peek() != lineEntry)
					lineList.add(lineEntry);
			}

			// A trailing '\n' leaves an empty last line, which adds one empty entry.
			lineStartPos = lineEndPos + 1;
		} while (lineEndPos != -1);
	}

//--------------------------------------------------------------------------------------------------------------
// Number of characters from start that fit within maxWidth.
//
	private static int fitLength(final String text, final int start, final int maxWidth)
	{
		int totalWidth = 0;
		final int len = text.length();

		for (int i = start; i < len; i++)
		{
			totalWidth += Widget.theme.getCharWidth(text.charAt(i));
			// Returns the count before the character that overflows. With widths of 5 and maxWidth
			// 12, the third character brings the total to 15, so 2 is returned.
			if (totalWidth > maxWidth)
				return i - start;
		}

		return len - start;
	}

//--------------------------------------------------------------------------------------------------------------
// Builds the smiley lookup tree and loads the smiley widths and image; does nothing once the image is loaded.
//
	public static void loadSmileys()
	{
		if (ChatText.smileyImage != null)
			return;

		int i = ChatText.SMILEYS.length;
		// Only the last character of a code gives its node the index. A node keeps the first code
		// it gets and is only filled in while it is still -1.
		while (--i >= 0)
		{
			Icon parent = ChatText.smileyTrie;
			final int length = ChatText.SMILEYS[i].length();

			for (int j = 0; j < length; j++)
			{
				char text = ChatText.SMILEYS[i].charAt(j);
				final byte code = (byte)((j == length - 1) ? i : -1);

				Icon cursor;
				for (int k = 0;; k++)
				{
					if (k >= parent.childCount)
					{
						Icon[] struct = parent.children;
						// The child array grows by one slot for each new child, and childCount
						// tracks the slots in use.
						parent.children = new Icon[parent.childCount + 1];
						if (struct != null)
							System.arraycopy(struct, 0, parent.children, 0, parent.childCount);
						parent.children[parent.childCount++] = cursor = new Icon(text, code);
						break;
					}
					else if (parent.children[k].matches(text))
					{
						cursor = parent.children[k];
						if (parent.children[k].code == -1)
						{
							parent.children[k].code = code;

							if (code != -1)
								parent.children[k].length = (byte)ChatText.SMILEYS[code].length();
						}
						break;
					}
				}

				parent = cursor;
			}
		}

		// The record is looked up by the hash of the path. It holds one width byte per entry of
		// SMILEYS, in the same order, followed by the image data.
		ByteBuffer font = RecordStorage.openReader("config/chat.t".hashCode());

		ChatText.smileyWidths = new byte[ChatText.smileyCount];
		for (i = 0; i < ChatText.smileyCount; i++)
			ChatText.smileyWidths[i] = font.readByte();

		ChatText.smileyOffsets = new int[ChatText.smileyCount];
		// This needs at least one smiley.
		ChatText.maxSmileyWidth = ChatText.smileyWidths[0];
		for (i = 1; i < ChatText.smileyCount; i++)
		{
			// All smileys sit side by side in one image strip, so the offsets are running sums:
			// widths 10, 12, 8 give offsets 0, 10, 22.
			ChatText.smileyOffsets[i] = ChatText.smileyOffsets[i - 1] + ChatText.smileyWidths[i - 1];
			ChatText.maxSmileyWidth = (byte)Math.max(ChatText.smileyWidths[i], ChatText.maxSmileyWidth);
		}

		ChatText.smileyImage = Image.createImage(font.data, font.getPosition(), font.remaining());
		// Every smiley shares the strip's height.
		ChatText.smileyHeight = (byte)ChatText.smileyImage.getHeight();
	}

}
