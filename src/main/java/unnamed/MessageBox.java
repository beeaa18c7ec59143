/*
 * Word-wraps a text into lines and paints them inside a bordered box that can scroll by key or
 * pointer. measure splits the text into paragraphs and words, fills the lines list and packs the
 * box size. paint then draws only the lines inside the padded clip area, offset by the scroll
 * position. Styles 1 and 2 add a title header, and style 2 can also show an image loaded through
 * the ImageReceiver callback. Clear lines through refresh before measuring again, because measure
 * appends to the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvano.core.Widget;

public final class MessageBox extends Container implements ImageReceiver
{
	private int textAnchor = Graphics.HCENTER | Graphics.TOP;
	private boolean fixedWidth;
	private String text;
	private byte style;
	private String title;
	
	public final String getText()
	{
		return text;
	}
	
	public MessageBox(String aText, int anAnchor) {
		// Runs the no-argument constructor first, so the lines list exists before any measuring.
		this();
		
		bgColor = 0x960000;
		text = aText;
		anchor = anAnchor;
		// Add tighter bounds than canvas margins 
		setMargins(0,3,0,3);
		setPadding(6,4,6,4);
		
		// With fixedWidth set, the content width is the full wrap width instead of the widest
		// line.
		fixedWidth = true;
		
		// Don't stretch to screen width
		setAutoSize(true);
	}
	
	public MessageBox(String aText, String aTitle) {
		this(aText, Graphics.HCENTER | Graphics.VCENTER);
		title = aTitle;
		// The top padding reserves two text lines for the title drawn by paintFrame.
		setPadding(font.height()*2+4,5,3,5);
		style = 1;
	}
	
	public MessageBox(String aText, String aTitle, String anImgName) {
		this(aText, Graphics.HCENTER | Graphics.VCENTER);
		title = aTitle;
		setPadding(font.height()*2+5,5,3,5);
		style = 2;
		// The box passes itself as the image receiver; setImage then replaces the top padding with
		// room for the image.
		ImageManager.loadImage(anImgName, this);
	}
		
	public MessageBox()
	{
		lines = new ObjectList(5);
		setNeedsLayout(true);
	}

	public MessageBox(String aText) {
		this();
		setPadding(2,2,2,2);
		text = aText;
	}
	
	public final void setAnchor(int anAnchor)
	{
		textAnchor = anAnchor;
	}
	
	public final void setText(String aText)
	{
		text = aText;
		refresh();
	}
	
	/**
	 * Emptying lines here is required, since measure only appends wrapped lines and would
	 * otherwise duplicate them.
	 */
	public final void refresh()
	{
		super.refresh();
		lines.clear();
	}

	public final void paint(Graphics g)
	{
		paintBorder(g, true);
		layout();
		// Padding is packed: top in the high byte, left in the low byte, and right and bottom read
		// through Utils.red and Utils.green.
		int p = getPadding();
		int tx = x+(p&0xff)+Utils.alignX(textAnchor, width - (p&0xff) - Utils.red(p), 0);
		int limit = y + (p>>>24),
		    lowerBound =  y+height-Utils.green(p),
		    ty = limit + textOffset;
		g.setColor(bgColor);
		int textLines = lines.size();
		Widget.saveClip(g);
		g.setClip(x+(p&0xff),y+(p>>>24),width-((p&0xff)+Utils.red(p)),height-((p>>>24)+Utils.green(p)));
		int lineHeight = font.height();
		// Clip lines
		for (int i = 0; i < textLines; i++)
		{
			// Skip lines if they are behind the visible region
			if (ty+lineHeight > limit)
			{
				// Stops at the first line that starts at or below the bottom padding edge.
				if (ty >= lowerBound)
					break;
				font.drawString((String)lines.get(i), tx, ty, textAnchor, g);
			}
			ty += lineHeight;
		}
		Widget.restoreClip(g);
		paintBorder(g, false);
	}
	
	protected final void paintFrame(int x, int y, int w, int h, Graphics g)
	{
		if (style<=0)
			super.paintFrame(x, y, w, h, g);
		else if (style==1)
		{
			g.setColor(0xe30b13);
			font.drawString(title, x+(w>>1), y+9, Graphics.HCENTER|Graphics.TOP, g);
			g.setColor(0x522a24);
			// The separator sits a quarter line below the title's bottom.
			int ly = y+9+((font.height()*5)>>2);
			g.drawLine(x+20, ly, x+w-20, ly);
			g.setColor(borderColor);
			g.drawRoundRect(x+1,y+1,w-2,h-2,5,5);
		}
		else
		{
			int lh = font.height()<<1;
			// Begin drawing from an offset to avoid overlapping with the
			// border
			g.setColor(0xed8f54);
			g.fillRect(x+2,y+2, w-3, lh);
			g.setColor(0xe32b24);
			g.fillRect(x+2, y+lh, w-3, 1);
			g.setColor(borderColor);
			g.drawRoundRect(x+1, y+1, w-2, h-2, 5, 5);
			
			g.setColor(0xdb0000);
			// The title bubble is three quarters of two lines tall and centred on the top edge.
			// For example, with a 12-pixel font, lh=24 and scale=18, so it spans y-9 to y+9.
			int scale = (lh*3)/4;
			int bubbleWidth = Math.max(font.stringWidth(title), (2*width)/3);
			g.fillRoundRect(x+(w-bubbleWidth)/2, y-(scale>>1), bubbleWidth, scale, 10, 20);
			g.setColor(0xffff00);
			g.drawRoundRect(x+(w-bubbleWidth)/2, y-(scale>>1), bubbleWidth-1, scale-1, 10, 20);
			int tx = x+(w>>1);
			g.setColor(0xf6eb16);
			font.drawString(title, tx, y, Graphics.HCENTER|Graphics.VCENTER, g);
			if (image != null)
				g.drawImage(image, tx, y+(scale>>1)+2, Graphics.HCENTER|Graphics.TOP );
			
		}
	}
	
	public final int measure(int aWidth)
	{
		if (needsMeasure(aWidth))
		{
			int p = getPadding();
			// Titled boxes use 7/8 of the width below 300 pixels. Above that, style 1 uses 6/8 and
			// style 2 uses 5/8. For example, 240 gives 210, and a style 1 box at 320 gives 240.
			int w = (style > 0) ? (aWidth < 300 ? (aWidth*7)/8 : (aWidth*(style==1?6:5))/8) : aWidth;
			w -= (p&0xff) + Utils.red(p);
			int contentWidth = fixedWidth ? w : 0;
			
			StringBuffer lineBuf = new StringBuffer(); 

			int workingWidth,
				lastSpace = 0,
				itemIndex,
				spaceWidth = font.charWidth(' ');
			String text;
			ObjectList paragraphs = new ObjectList(5);
			int lastParagraph = 0,
			    paragraph;
			// Separate paragraphs
			do
			{
				paragraph = this.text.indexOf('\n', lastParagraph);
				// The post-increment on paragraph skips past the newline. For "a\nb", this yields
				// "a", then "b" from index 2, and the loop ends when indexOf returns -1.
				text = (paragraph == -1 ? this.text.substring(lastParagraph) : this.text.substring(lastParagraph, paragraph++)).trim();
				paragraphs.add(text);
				lastParagraph = paragraph;
			} while (paragraph > 0);
			// Iterate over each paragraph
			for (int t = 0; t < paragraphs.size(); t++)
			{
				text = (String)paragraphs.get(t);
				workingWidth = 0;
				lastSpace = 0;
				do {
					itemIndex = text.indexOf(' ', lastSpace);
					String word = itemIndex == -1 ? text.substring(lastSpace) : text.substring(lastSpace, itemIndex++);
					lastSpace = itemIndex;
					int wordWidth = font.stringWidth(word);
					// Test if adding the current word overflows buffer
					if ((workingWidth) > 0 && workingWidth + wordWidth > w)
					{
						// Deal with current input
						lines.add(lineBuf.toString());
						if (!fixedWidth) contentWidth = Math.max(contentWidth, workingWidth);
						// Start new line and add this word 
						workingWidth = wordWidth + spaceWidth;
						lineBuf.setLength(0);
					}
					else
						workingWidth += wordWidth+spaceWidth;
					
					if (lineBuf.length() > 0)
						lineBuf.append(' ').append(word);
					else 
						lineBuf.append(word);
				} while (itemIndex > 0);
				// Write out last lines
				if (!fixedWidth) contentWidth = Math.max(contentWidth, workingWidth);
				lines.add(lineBuf.toString());
				lineBuf.setLength(0);
			}
			// Calculate height of container
			int lh = lines.size()*font.height() + (p>>>24) + Utils.green(p);
			int totalWidth = contentWidth+(p&0xff) + Utils.red(p);
			contentHeight = lh;

			
			// Width goes in the upper 16 bits and height in the lower 16 bits.
			packedSize = totalWidth << 16 | contentHeight;
			storeSize(aWidth);
		}
		return packedSize;
	}

	public final boolean handleKey(int aKey) {
		// Allow scrolling if any content exceeds bounds
			if (contentHeight > height)
			{
				switch (aKey) {
				case -1:
					scrollOffset += font.height();				
					break;					
				case -6:
					scrollOffset -= font.height();
					break;
				default:
					return false;
				}
				clampOffset(true);
			}  
			else return false;
			
			return true;
	}

	/**
	 * Always returns false, so the event is not consumed.
	 */
	public final boolean handlePointer(byte aType, int aX, int aY) {
		dragging = true;
		// Snap back if the pointer leaves the display area or is released
		if (!contains(aX, aY) || aType == 21)
		{
			clampOffset(true);
			dragging = false;
		}
		else if (aType == 20)
		{
			lastPointerY = aY;
		}
		else // drag
		{
			// Adds only the movement since the previous event, because lastPointerY is updated on
			// every call.
			scrollOffset += aY - lastPointerY;
			textOffset = scrollOffset;
		}
		lastPointerY = aY;
		return false;
	}
	
	final void clampOffset(boolean anInc)
	{
		// Keeps scrollOffset between height-contentHeight and 0. For example, with a height of 100
		// and content of 160, the range is -60..0.
		scrollOffset = Math.min(scrollOffset, 0);
		scrollOffset = Math.max(scrollOffset, height-contentHeight);
	}
	
	public final void setImage(Image anImage)
	{
		image = anImage;
		// The top padding becomes the image height plus half a line plus 2, and refresh forces the
		// text to be wrapped again.
		setPadding(image.getHeight()+(font.height()/2) + 2, 5,5,2);
		refresh();
	}
}
