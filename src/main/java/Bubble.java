/*
 * Draws a chat bubble with emoticons. Text added through setText waits in pendingText until
 * layoutContent wraps it into TextLine rows and merges it into text. Layout also sizes the box,
 * reserves a 12-pixel margin on the arrow's side and places the arrow triangle. paint then draws
 * the frame, arrow, optional label and each row's text and emoticon images. When scrollable is set
 * and the content is taller than the space given, keys and pointer drags scroll the contents.
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble extends BaseItem {

	public int anchor;
	private boolean centered = false;
	/**
	 * Created once on first use and shared by every bubble.
	 */
	private static MenuList sharedMenu;
	private ObjectList lines = new ObjectList();
	private String text = "";
	private String label = "";
	public long threshold;

	private byte arrowDirection;
	/**
	 * Arrow triangle relative to the box origin. Point 1 is the tip outside the box, and points 2
	 * and 3 sit on its edge.
	 */
	private short arrowX1 = 0, arrowY1 = 0, arrowX2 = 0, arrowY2 = 0, arrowX3 =
			0, arrowY3 = 0;
	/**
	 * Text not yet wrapped. getText joins it after the committed text.
	 */
	String pendingText = "";

	public boolean scrollable = false;
	private int scrollOffset;
	/**
	 * -1 means no drag is in progress.
	 */
	private int dragStartY = -1;
	private int padding = 4;
	private short arrowOffsetX;
	private short bubbleOffsetY;
	private String labelText = "";
	public boolean showBorder = true;
	public String labelSuffix = "";

	public final void setArrow(byte direction) {
		arrowDirection = direction;
	}

	public Bubble(String text) {
		this();
		setText(text);
	}

	public final String getText() {
		return text + pendingText;
	}

	public Bubble() {
		textColor = 0x0042210B;
		backgroundColor = 0x00FFFFFF;
		Emoticons.load();
	}

	public static MenuList getSharedMenu() {
		if (sharedMenu == null) {
			Emoticons.load();
			ObjectList l = new ObjectList();
			Localizer lq = new Localizer(-14);
			// One item per emoticon, with the item id equal to the emoticon's index.
			for (int i = 0; i < Emoticons.symbols.length; i++) {
				l.add(new MenuItem(Emoticons.symbols[i], lq, i));
			}
			sharedMenu = new MenuList(l);
			sharedMenu.expanded = false;
			sharedMenu.backgroundColor = 0x00FFFF96;
			sharedMenu.setInsets(0, 0, 1, 1);
			sharedMenu.layoutAnchor = 36;
		}
		return sharedMenu;
	}

	public static void showMenu() {
		MenuList menu = getSharedMenu();
		Dialogs.show(menu, "Chọn", null, "Đóng", null,null, null);
	}

	public final void setText(String s) {
		// Drops the committed text and rows, so the next layout rebuilds from the new text only.
		text = "";
		pendingText = "" + s;
		lines.clear();
		invalidate();
	}

	public final void setLabel(String label, long threshold) {
		this.label = label;
		this.threshold = threshold;
	}

	public final void enableCentering(boolean b) {
		centered = b;
	}

	public final boolean onKey(int keyCode) {
		// Scrolling applies only when the height needed at screen width exceeds itemHeight. The
		// offset moves in 10-pixel steps within 0 to that excess.
		if (scrollable && getItemHeight(Screen.width) > itemHeight) {
			if (keyCode == -1) {
				scrollOffset = Math.max(scrollOffset - 10, 0);
			} else if (keyCode == -6) {
				scrollOffset =
						Math.min(scrollOffset + 10, getItemHeight(Screen.width) - itemHeight);
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean handlePointer(byte action, int ptrX, int ptrY) {
		if (scrollable && getItemHeight(Screen.width) > itemHeight) {
			// Action 20 records where a drag starts, and action 22 scrolls by the distance moved,
			// clamped to the same range. Any event outside the bubble, or action 21, clears the
			// drag, so the next drag needs a new start.
			if (contains(ptrX, ptrY) && action != 21) {
				if (action == 20)
					dragStartY = ptrY;
				if (action == 22 && dragStartY != -1) {
					scrollOffset += dragStartY - ptrY;
					if (scrollOffset < 0)
						scrollOffset = 0;
					else if (scrollOffset > getItemHeight(Screen.width) - itemHeight)
						scrollOffset = getItemHeight(Screen.width) - itemHeight;
					dragStartY = ptrY;
				}
				return true;
			} else
				dragStartY = -1;
		}
		return false;
	}

	public final void paint(Graphics g) {
		if (lines == null || lines.isEmpty())
			return;

		int x = left + arrowOffsetX;
		// The top byte of margins is space left above the box, for example for a top arrow.
		int y = top - scrollOffset + (margins >>> 24), cx =
				itemWidth - bubbleOffsetY, cy =
				itemHeight - Layout.verticalMargin(margins) - (margins >>> 24);
		if (showBorder) {
			g.setColor(0);
			g.drawRect(x, y, cx - 1, cy - 1);
			g.setColor(backgroundColor);
			g.fillRect(x + 1, y + 1, cx - 2, cy - 2);
			if (arrowDirection != 0)
				drawArrow(g, x, y);
		}

		y += padding;

		if (label.length() > 0) {
			g.setColor(0x00960000);
			int ox = anchor == Graphics.RIGHT ? x + cx - font.stringWidth(labelText) - (padding << 1) : x + ( padding<<1), oy = y, flags = Graphics.TOP|Graphics.LEFT;
			font.drawString(labelText, ox, oy, flags, g);
			y += font.getHeight();
		}
		g.setColor(textColor);
		for (int i = 0; i < lines.size(); i++) {
			int ox;
			TextLine line = (TextLine) lines.get(i);
			// With centered set, rows align to the right edge for a RIGHT anchor and to the left
			// edge otherwise. Without it, rows are centred in the box.
			if (centered)
				ox = anchor == Graphics.RIGHT ? x + cx - line.width - padding : x + padding + 1;
			else
				ox = x + ((cx - line.width) >> 1);
			// lines outside the visible area are only skipped
			if (y + (short) line.height < this.top || y > this.top + cy) {
				y += (short) line.height;
				continue;
			}
			{
				int sx = ox;
				int count = line.parts.size();
				for (int s = 0; s < count; s++) {
					Object part = line.parts.get(s);
					// Parts are either Strings or EmoticonRefs. Text is drawn against the row's
					// bottom and emoticons against its top, with sx advancing by each part's
					// width.
					if (!(part instanceof EmoticonRef)) {
						String text = (String) part;
						font.drawString(text, sx, y + line.height, Graphics.BOTTOM|
						Graphics.LEFT,g);
						sx += font.stringWidth(text);
						continue;
					} else {
						byte id = ((EmoticonRef) part).index;
						// Copies emoticon id's strip, at offsets[id], out of the shared image.
						g.drawRegion(Emoticons.image,Emoticons.offsets[id],0,Emoticons.widths[id],Emoticons.height,0,sx,y,Graphics.TOP|Graphics.LEFT);
						sx += Emoticons.widths[id];
					}
					
				}
			}
			y += line.height;
		}
	}

	private void drawArrow(Graphics g, final int x, final int y) {
		g.setColor(backgroundColor);
		g.fillTriangle(x + arrowX2, y + arrowY2, x + arrowX1,
				y + arrowY1, x + arrowX3, y + arrowY3);
		g.setColor(0);
		g.drawLine(x + arrowX2, y + arrowY2, x + arrowX1,
				y + arrowY1);
		g.drawLine(x + arrowX3, y + arrowY3, x + arrowX1,
				y + arrowY1);

	}

	protected final int layoutContent(int width) {
		if (needsLayout(width)) {
			if (width != 0 && pendingText.length() > 0) {
				int lw = width;
				// An anchored bubble wraps to three quarters of the width, for example 240 to 180.
				if (anchor != 0) lw-=(lw>>2);
				itemHeight = 0;
				Emoticons.wrap(pendingText, lw, lines);
				itemWidth = 0;
				// The box is as wide as its widest row and as tall as all rows together, plus
				// padding on both sides.
				for (int i = lines.size(); --i >= 0;) {
					TextLine line = (TextLine) lines.get(i);
					itemWidth = Math.max(line.width, itemWidth);
					itemHeight += (short) line.height;
				}
				itemWidth += (padding << 1);
				if (label.length() != 0)
					itemHeight += font.getHeight();
				itemHeight += (padding << 1);
				// Committed text is joined with newline separators, and the pending text is
				// cleared so it is not wrapped again.
				text = text + (text.length() > 0 ? "\n" : "") + pendingText;
				pendingText = "";

				// leave room for the arrow on the side it points to
				switch (arrowDirection) {
					case 1:
					case 2:
						margins = Layout.pack(12, 0, 0, 0);
						break;

					case 3:
					case 4:
						margins = Layout.pack(0, 0, 12, 0);
						break;

					case 5:
					case 6:
						margins = Layout.pack(0,0,0,12);
						break;

					case 7:
					case 8:

						margins = Layout.pack(0, 12, 0, 0);
				}

				if (label.length() > 0) {
					// The label is cut to fit the wrap width minus three paddings and the suffix,
					// and then the suffix is appended.
					labelText =
							TextUtil.fitToWidth(label, lw
									- padding * 3 - font.stringWidth(labelSuffix))
									+ labelSuffix;
					itemWidth = Math.max(itemWidth, font.stringWidth(labelText) + 16);
				} else {
					itemWidth =
							Math.max(itemWidth, 8 + Math.max(12, 10) + 4);
				}
				// For either anchor, bubbleOffsetY holds the spare width, which paint subtracts
				// from itemWidth. arrowOffsetX shifts the box right: by the spare width minus the
				// horizontal margins for RIGHT, or by the low margin byte for LEFT.
				if ((anchor & Graphics.RIGHT) != 0) {
					bubbleOffsetY = (short) (width - itemWidth);
					arrowOffsetX = (short) (bubbleOffsetY - Layout.horizontalMargin(margins));
				} else if ((anchor & Graphics.LEFT) != 0) {
					bubbleOffsetY = (short) (width - itemWidth);
					arrowOffsetX = (short) (margins & 0xFF);
				}
			}
			// Arrow points are recomputed on every layout, even when nothing was wrapped. For
			// example, top-left puts the tip at (14, -12) and the base at (8, 1) to (18, 1).
			switch (arrowDirection) {
				case 1: // top-left
					setArrowPoints(14, -12, 8, 1, 18, 1);
					break;
				case 2: // top-right
					setArrowPoints(itemWidth - 14, -12, itemWidth - 8, 1, itemWidth
							- 18, 1);
					break;
				case 3: // bottom-left
					setArrowPoints(14, itemHeight + 12, 8, itemHeight - 1, 18,
							itemHeight - 1);
					break;
				case 4: // bottom-right
					setArrowPoints(itemWidth - 14, itemHeight + 12, itemWidth - 8,
							itemHeight - 1, itemWidth - 18, itemHeight - 1);
					break;
				case 5: // left-top
					setArrowPoints(-12, 11, 1, 8, 1, 18);
					break;
				case 6: // left-bottom
					setArrowPoints(-12, itemHeight - 11, 1, itemHeight - 8, 1,
							itemHeight - 18);
					break;
				case 7: // right-top
					setArrowPoints(itemWidth + 12, 11, itemWidth - 2, 8, itemWidth
							- 2, 18);
					break;
				case 8: // right-bottom
					setArrowPoints(itemWidth + 12, itemHeight - 11, itemWidth - 2,
							itemHeight - 8, itemWidth - 2, itemHeight - 18);
			}
			// width in the high half, height in the low half
			packedSize = (itemWidth + bubbleOffsetY) << 16
					| (itemHeight + (margins >>> 24) + Layout
							.verticalMargin(margins));
			// For example, width 100, offset 20, height 50 and top margin 12 give (120 << 16) |
			// 62, assuming no other vertical margin.
			markLaidOut(width);
		}
		return packedSize;
	}

	private void setArrowPoints(int x1, int y1, int x2, int y2, int x3, int y3) {
		arrowX1 = (short) x1;
		arrowX2 = (short) x2;
		arrowX3 = (short) x3;
		arrowY1 = (short) y1;
		arrowY2 = (short) y2;
		arrowY3 = (short) y3;
	}

	public final boolean canFit(long age, int lineCount) {
		// Returns false only when the bubble has fewer rows than lineCount and age has not passed
		// threshold. For example, 2 rows against 3 at age 500 with threshold 1000 gives false.
		if (lines.size() < lineCount && age <= threshold)
			return false;
		return true;
	}

}
