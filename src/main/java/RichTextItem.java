/*
 * Renders a chat bubble. setText puts the text into pendingText and invalidates the layout, and
 * layoutItem then wraps it with ChatText.wrapText into LayoutRun lines, sizes the bubble and
 * appends the pending text to text. layoutItem also picks insets and the tail triangle from
 * iconType and caches the packed size. paint draws the border, the tail, an optional label and
 * each run's strings and smiley icons. When the item is scrollable and its content is taller than
 * its height, key and pointer input move scrollOffset. A single static smiley picker grid is built
 * lazily for all items.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Chat bubble item that renders text lines containing inline smiley images,
 * with an optional label line and a speech-bubble tail.
 */
public final class RichTextItem extends MenuItem {
	/**
	 * Bit 8 or 4 shifts the bubble to the far side in layoutItem, and a value of exactly 8
	 * right-aligns the label and the uncentred lines.
	 */
	public int alignment;
	/**
	 * When false, paint centres each line; when true, lines sit against the side chosen by
	 * alignment.
	 */
	private boolean centered = false;
	private static GridList sharedMenu;
	/**
	 * One LayoutRun per wrapped line: weight is its pixel width, height its line height, items its
	 * strings and Icons.
	 */
	private ObjectList lines2 = new ObjectList();
	private String text = "";
	private String label4 = "";
	public long labelExpiry;
	/**
	 * Zero draws no tail; 1 to 8 choose the tail's edge and end, and the inset side.
	 */
	private byte iconType;

	/**
	 * Tail triangle vertices relative to the bubble's left edge and top; point 1 is the tip.
	 */
	private short arrowX1 = 0;
	private short arrowY1 = 0;
	private short arrowX2 = 0;
	private short arrowY2 = 0;
	private short arrowX3 = 0;
	private short arrowY3 = 0;
	String pendingText = "";
	public boolean scrollable = false;
	/**
	 * Kept between 0 and measureHeight minus height.
	 */
	private int scrollOffset;
	/**
	 * -1 means no drag is in progress.
	 */
	private int dragStartY = -1;
	int padding = 4;
	private short contentX;
	/**
	 * Horizontal slack, maxWidth − width, set when alignment bit 8 or 4 is set; paint subtracts it
	 * from the width and layoutItem adds it to the bounds width.
	 */
	private short contentTop;
	private String labelDisplay = "";
	public boolean showBorder = true;
	/**
	 * Appended after truncation; its width is reserved when the label is shortened.
	 */
	public String labelSuffix = "";

	public final void setIconType(byte iconType) {
		this.iconType = iconType;
	}

	/** Creates an item showing the given text. */
	public RichTextItem(String text) {
		this();
		setText(text);
	}

	public final String getLabel() {
		return this.text + this.pendingText;
	}

	public RichTextItem() {
		color = 4333835;  // 0x0042210B
		backgroundColor = 16777215; // 0x00FFFFFF
		ChatText.loadSmileys();
	}

	/**
	 * Built once: one MenuButton per smiley, all sharing a Command2(-14) and each carrying its
	 * smiley index.
	 */
	public static GridList getMenu() {
		if (sharedMenu == null) {
			ChatText.loadSmileys();
			ObjectList items = new ObjectList();
			Command2 command = new Command2(-14);
			for (int i = 0; i < ChatText.SMILEYS.length; i++) {
				items.add(new MenuButton(ChatText.SMILEYS[i], command, i));
			}
			sharedMenu = new GridList(items);
			sharedMenu.wrap = false;
			sharedMenu.backgroundColor = 16777110;  // 0x00FFFF96
			sharedMenu.setBounds(0, 0, 1, 1);
			sharedMenu.gap = 36;
		}
		return sharedMenu;
	}

	public static void showMenu() {
		GridList menu = getMenu();
		Dialog.box(menu, "Chọn", null, "Đóng", null, null, null);
	}

	/**
	 * Replaces rather than appends: text and the runs are cleared, so the next layout wraps only
	 * the new string.
	 */
	public final void setText(String text) {
		this.text = "";
		this.pendingText = "" + text;
		this.lines2.clear();
		invalidateLayout();
	}

	public final void setLabelWithExpiry(String label, long expiry) {
		this.label4 = label;
		this.labelExpiry = expiry;
	}

	public final void center(boolean value) {
		centered = value;
	}

	public final boolean handleKey(int key) {
		// Steps 10 px per key within the scroll range: with content 130 high and height 100 the
		// offset goes 0, 10, 20, 30 and stops.
		if (scrollable && measureHeight(GameView.screenWidth) > height) {
			if (key == -1) {
				scrollOffset = Math.max(scrollOffset - 10, 0);
			} else if (key == -6) {
				scrollOffset = Math.min(scrollOffset + 10, measureHeight(GameView.screenWidth) - height);
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean handleKey(byte key, int x, int y) {
		if (scrollable && measureHeight(GameView.screenWidth) > height) {
			// Inside the item, type 20 records the start y and type 22 scrolls by the movement
			// since the last event, so moving up scrolls down; type 21 or a point outside ends the
			// drag.
			if (contains(x, y) && key != 21) {
				if (key == 20) {
					dragStartY = y;
				}
				if (key == 22 && dragStartY != -1) {
					scrollOffset += dragStartY - y;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					} else if (scrollOffset > measureHeight(GameView.screenWidth) - height) {
						scrollOffset = measureHeight(GameView.screenWidth) - height;
					}
					dragStartY = y;
				}
				return true;
			}
			dragStartY = -1;
			return false;
		}
		return false;
	}

	public final void paint(Graphics g) {
		// Nothing is drawn until layout has produced runs, which also covers the time between
		// setText and the next layout.
		if (lines2 == null || lines2.isEmpty()) {
			return;
		}

		int leftEdge = x + contentX;
		// The top byte of the packed insets is the space above the bubble.
		int contentBorder = y - scrollOffset + (insets >>> 24);
		int innerWidth = width - contentTop;
		int innerHeight = height - XteaCipher.extractGreen(insets) - (insets >>> 24);

		if (showBorder) {
			g.setColor(borderColor);
			g.drawRect(leftEdge, contentBorder, innerWidth - 1, innerHeight - 1);
			g.setColor(backgroundColor);
			g.fillRect(leftEdge + 1, contentBorder + 1, innerWidth - 2, innerHeight - 2);
			// The tail is filled in the bubble colour and only its two sides are outlined, so its
			// base merges into the bubble.
			if (iconType != 0) {
				g.setColor(backgroundColor);
				g.fillTriangle(leftEdge + arrowX2, contentBorder + arrowY2, leftEdge + arrowX1,
						contentBorder + arrowY1, leftEdge + arrowX3, contentBorder + arrowY3);
				g.setColor(0);
				g.drawLine(leftEdge + arrowX2, contentBorder + arrowY2, leftEdge + arrowX1,
						contentBorder + arrowY1);
				g.drawLine(leftEdge + arrowX3, contentBorder + arrowY3, leftEdge + arrowX1,
						contentBorder + arrowY1);
			}
		}

		int firstLineY = contentBorder + padding;
		if (label4.length() > 0) {
			g.setColor(9830400);  // 0x00960000
			int labelX;
			if (alignment == 8) {
				labelX = leftEdge + innerWidth - theme.getStringWidth(labelDisplay) - (padding << 1);
			} else {
				labelX = leftEdge + (padding << 1);
			}

			theme.drawString(labelDisplay, labelX, firstLineY, 20, g);
			firstLineY += theme.getLineHeight();
		}

		g.setColor(color);
		for (int i = 0; i < lines2.size(); i++) {
			LayoutRun run = (LayoutRun) lines2.get(i);
			int lineX;
			if (!centered) {
				// Subtraction binds before the shift, so this centres the run: innerWidth 100 and
				// weight 60 give 20.
				lineX = leftEdge + (innerWidth - run.weight >> 1);
			} else if (alignment == 8) {
				lineX = leftEdge + innerWidth - run.weight - padding;
			} else {
				lineX = leftEdge + padding + 1;
			}

			// Runs outside the visible band are skipped, but their height still advances the y
			// position.
			if (firstLineY + (short) run.height < y || firstLineY > y + innerHeight) {
				firstLineY += (short) run.height;
				continue;
			}

			int lineY = firstLineY;
			int cursorX = lineX;
			int cursorY = firstLineY;
			for (int j = 0, count = run.items.size(); j < count; j++) {
				Object token = run.items.get(j);
				if (token instanceof Icon) {
					int smileyIndex = ((Icon) token).code;
					// Draws one smiley's slice of the shared strip, starting at its offset,
					// top-left anchored at the pen position.
					g.drawRegion(ChatText.smileyImage, ChatText.smileyOffsets[smileyIndex], 0,
							ChatText.smileyWidths[smileyIndex], ChatText.smileyHeight, 0, cursorX,
							cursorY, 20);
					cursorX += ChatText.smileyWidths[smileyIndex];
				} else {
					// Anchor 36 is Graphics.BOTTOM | LEFT, so text sits on the run's bottom while
					// icons hang from its top.
					theme.drawString((String) token, cursorX, cursorY + run.height, 36, g);
					cursorX += theme.getStringWidth((String) token);
				}
			}

			firstLineY = lineY + run.height;
		}
	}

	protected final int layoutItem(int maxWidth) {
		// Layout only runs when needsLayout returns true; otherwise the cached packedSize is
		// returned.
		if (needsLayout(maxWidth)) {
			// With width 0 or no pending text the wrap is skipped, but the tail and packed size
			// below are still recomputed.
			if (maxWidth != 0 && pendingText.length() > 0) {
				int textWidth = maxWidth;
				if (alignment != 0) {
					// Aligned bubbles wrap at three quarters of the width: 240 becomes 180.
					textWidth = maxWidth - (maxWidth >> 2);
				}

				this.height = 0;
				ChatText.wrapText(pendingText, textWidth, lines2);
				this.width = 0;

				for (int i = lines2.size(); --i >= 0; ) {
					LayoutRun run = (LayoutRun) lines2.get(i);
					this.width = Math.max(run.weight, this.width);
					this.height += (short) run.height;
				}

				this.width += (this.padding << 1);
				if (this.label4.length() != 0) {
					this.height += theme.getLineHeight();
				}
				this.height += (this.padding << 1);
				// Laid-out text moves from pendingText to text, joined by a newline, so a later
				// layout at another width keeps the existing runs and size.
				this.text += (this.text.length() > 0 ? "\n" : "") + this.pendingText;
				this.pendingText = "";

				// Each pair of tail types reserves 12 px in one slot of the packed insets,
				// matching how far the tail reaches beyond the bubble in setArrowPoints.
				switch (iconType) {
				case 1:
				case 2:
					this.insets = XteaCipher.packArgb(12, 0, 0, 0);
					break;
				case 3:
				case 4:
					this.insets = XteaCipher.packArgb(0, 0, 12, 0);
					break;
				case 5:
				case 6:
					this.insets = XteaCipher.packArgb(0, 0, 0, 12);
					break;
				case 7:
				case 8:
					this.insets = XteaCipher.packArgb(0, 12, 0, 0);
					break;
				}

				if (label4.length() > 0) {
					String maxTruncatedLabel = label4;
					int padding = this.padding;
					int suffixWidth = theme.getStringWidth(labelSuffix);
					// The label is cut to the wrap width minus three paddings and the suffix
					// width, and the bubble grows to fit it plus 16 px.
					labelDisplay = ProgressItem.truncateText(maxTruncatedLabel,
							textWidth - padding * 3 - suffixWidth) + labelSuffix;
					width = Math.max(width, theme.getStringWidth(labelDisplay) + 16);
				} else {
					// Without a label the bubble is at least 8 + 12 + 4 = 24 px wide.
					width = Math.max(width, 8 + Math.max(12, 10) + 4);
				}

				if ((alignment & 8) != 0) {
					// Example: maxWidth 240 and width 100 give a slack of 140.
					contentTop = (short) (maxWidth - width);
					contentX = (short) (contentTop - XteaCipher.extractRed(insets));
				} else if ((alignment & 4) != 0) {
					contentTop = (short) (maxWidth - width);
					contentX = (short) (insets & 0xFF);
				}
			}

			// Types 1–2 point up from the top edge, 3–4 down from the bottom, 5–6 left and 7–8
			// right, each tip 12 px outside the bubble.
			switch (iconType) {
			case 1:
				setArrowPoints(14, -12, 8, 1, 18, 1);
				break;
			case 2:
				setArrowPoints(width - 14, -12, width - 8, 1, width - 18, 1);
				break;
			case 3:
				setArrowPoints(14, height + 12, 8, height - 1, 18, height - 1);
				break;
			case 4:
				setArrowPoints(width - 14, height + 12, width - 8, height - 1, width - 18,
						height - 1);
				break;
			case 5:
				setArrowPoints(-12, 11, 1, 8, 1, 18);
				break;
			case 6:
				setArrowPoints(-12, height - 11, 1, height - 8, 1, height - 18);
				break;
			case 7:
				setArrowPoints(width + 12, 11, width - 2, 8, width - 2, 18);
				break;
			case 8:
				setArrowPoints(width + 12, height - 11, width - 2, height - 8, width - 2, height - 18);
				break;
			}

			int boundsWidth = width + contentTop;
			int boundsHeight = height + (insets >>> 24) + XteaCipher.extractGreen(insets);
			// Width goes in the high 16 bits and height in the low 16: 120 and 50 pack to 7864370.
			packedSize = boundsWidth << 16 | boundsHeight;
			markLaidOut(maxWidth);
		}

		return packedSize;
	}

	private void setArrowPoints(int x1,
								int y1,
								int x2,
								int y2,
								int x3,
								int y3) {
		arrowX1 = (short) x1;
		arrowX2 = (short) x2;
		arrowX3 = (short) x3;
		arrowY1 = (short) y1;
		arrowY2 = (short) y2;
		arrowY3 = (short) y3;
	}

	public final boolean isVisibleAt(long time, int timestampAge) {
		// True when the item has at least timestampAge runs or the label expiry has passed.
		return lines2.size() >= timestampAge || time > labelExpiry;
	}
}
