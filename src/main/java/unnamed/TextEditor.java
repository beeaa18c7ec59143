/*
 * Multi-line text box that wraps its text to the box width, draws it in a scrolling viewport with
 * a caret, and moves the caret between wrapped lines on key presses. The text and the caret's
 * character offset (cursor) are held by the base class. Paint rebuilds the wrapped lines only when
 * the changed flag is set, then maps cursor to a line and column, which the caret drawing and the
 * up and down moves read. Each line break is kept as a trailing space, so line lengths add up to
 * the text length and offsets convert directly to line and column. Editing of the actual text is
 * handed to a native TextBox.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextEditor extends VietnameseTextBox
{
	private ObjectList lines; // wrapped lines of the text as displayed
	private int lineIndex; // line holding the caret
	private int columnInLine; // caret column within that line

	protected Command doneCommand;
	private Command cancelCommand;

	/**
	 * Total pixel height of all wrapped lines, recomputed on each rebuild and compared with the
	 * inner box height to decide whether to scroll.
	 */
	private int contentHeight;	

	/**
	 * Copy of the text taken when the native box opens.
	 */
	String savedText = "";

	
	public TextEditor(String _title, Message _nextScreen)
	{
		super(_title, _nextScreen);
		lines = new ObjectList();
		lineIndex = 0;
		columnInLine = 0;
		multiline = false;
	}
	
	// Moves the caret by the given number of lines, keeping its horizontal position
	private void 
	appendChar(int line)	
	{
		String _line;
		int pos;
		
		// Pixel width of the current line up to the caret, measured before lineIndex changes; this
		// is the horizontal position to keep.
		pos = RMS.stringWidth(""
			+ ("" + (String) lines.get(lineIndex)).substring(0,columnInLine)) ;

		this.lineIndex += line;
		cursor = 0;	
		// The cursor offset is rebuilt as the summed lengths of all lines above the new one, which
		// holds because line lengths add up to the text length.
		for (int i = 0 ; i < this.lineIndex ; ++i)
		{
			cursor += ((String) lines.get(i)).length();	
		}
		_line ="" + ((String) lines.get(this.lineIndex));
		
		columnInLine = 0;
		// Picks the first column whose prefix width reaches pos minus 4; if none does, the loop
		// ends on the last character index, so the caret sits before the final character. An empty
		// line leaves column 0.
		for (int i = 0; i < _line.length(); i ++)	
		{	
			columnInLine = i;
			if(RMS.stringWidth(""+ _line.substring(0, columnInLine))>= pos - 4) break;
		}

		cursor += columnInLine;

}
	
	/**
	 * Ignores clipHeight and returns a third of the screen height.
	 */
	public final int getPageHeight(int clipHeight)
	{
		return GameSettings.screenHeight/3;
	}

	public final void setCursor(int _cursor)
	{
		this.cursor = _cursor;
	}
	
	public final void paint(Graphics g)
	{	
		int rectX;
		int rectY;
		int rectW;
		int rectH;
		int lineY;
		int caretX;
		int caretY ;
			
			if(focused)
			{	
				g.setColor(0xffff00);
			}
			else
			{
				g.setColor(0xFD2101);
			}

			originX = originX*3/4; 
			
			rectX = originX + marginLeft + 0 + horizontalOffset ;
			rectY = marginTop +  verticalOffset  ;
			
				rectW = boxWidth - horizontalOffset -ByteStream.red(getFontSize());
				rectH = boxHeight - verticalOffset -ByteStream.green(getFontSize());

			g.fillRoundRect(rectX, rectY, rectW, rectH, 4, 4);
			
			if(focused)
			{	
				g.setColor(0xffffff);
			}
			else
			{
				g.setColor(0xffff96);
			}
			
			// Inner fill is inset by the border on each side, and the black outline is drawn over
			// the same rectangle.
			g.fillRoundRect(rectX + borderWidth, rectY + borderWidth, rectW - (borderWidth << 1) - 1, rectH - (borderWidth << 1) - 1, 4, 4);
		
			g.setColor(0x000000); 
			g.drawRoundRect(rectX + borderWidth, rectY + borderWidth, rectW - (borderWidth << 1) - 1, rectH - (borderWidth << 1) - 1, 4, 4);
	
			// width available for text
			int cWidth = (rectW - (borderWidth << 2) - padding);
				
			if(changed) // text changed: rebuild the wrapped lines
			{
				if (getText().length() > 0)
				{
					String source = getText();
					ObjectList tempLines = new ObjectList(5);

					StringBuffer tempLine = new StringBuffer();
					int currentLineWidth = 0;
					
					int index1;
					int index2 = 0;
					
					// split the text at line breaks
					do
					{
						index1 = index2;
						
						index2 = source.indexOf('\n', index1);
						// Each line break becomes a space, so a paragraph keeps its character
						// count: "ab\ncd" gives "ab " and "cd". After the increment index2 is at
						// least 1 whenever a break was found, so the loop ends only when indexOf
						// returns -1.
						if (index2 == -1)
						{
							tempLines.add("" + source.substring(index1));
						}
						else
						{
							tempLines.add(source.substring(index1, index2++) + " ");
							
						}
					}
					while (index2 > 0);
					
					
					// wrap each paragraph word by word to the available width
					
					lines = new ObjectList();
					
					for (int ie = 0; ie < tempLines.size(); ie ++)
					{	
						
						String temp1 = (String) tempLines.get(ie);
						currentLineWidth = 0;
						int mm = 0;
						index1 = 0;
						
						// Only a last paragraph left empty by a trailing line break can be empty
						// here, since every other paragraph carries its space.
						if (temp1.length() == 0)
						{
							lines.add("");
						}
						
						else
						{
							do
							{
								String temp2;
								// Each word keeps its trailing space; after the last word index is
								// -1, which ends the loop.
								int index = temp1.indexOf(' ', index1);
									if (index == -1)
									{
										temp2 = temp1.substring(index1);
									}
									else
									{	
										temp2 = temp1.substring(index1, ++index);
									}	
									
									
								index1 = index;
								
								mm = RMS.stringWidth(temp2);
								// A word that does not fit starts a new line unless the current
								// line is still empty.
								if (currentLineWidth > 0 && (currentLineWidth + mm) > cWidth)
								{
									lines.add(tempLine.toString());
									currentLineWidth = mm;
									
									tempLine.setLength(0);
									
								}
								else
								currentLineWidth += mm;

								// a single word wider than the line is broken into pieces
								while (RMS.stringWidth(temp2) > cWidth)
								{
									// Pieces are cut 5 pixels short of the width; the leftover
									// becomes the current line's text and width.
									int charIndex = findWrapIndex(temp2, cWidth - 5);
									
									lines.add(temp2.substring(0, charIndex));
									
														
									temp2 = temp2.substring(charIndex);
									
									currentLineWidth = RMS.stringWidth(temp2);	
									
								}
																

								
								if (temp2.length() > 0)
								{
									tempLine.append(temp2);
								}
								
							}
							while (index1 > 0);
							
							if (tempLine.length() > 0)
							{
								lines.add(tempLine.toString());
							}
							
							tempLine.setLength(0);
						}
						
					}
				}
				else
				{
					lines = new ObjectList();
					lines.add("");
				}
				
				// Rewrapping can move the caret's line and column, so both are derived again from
				// the cursor offset.
				syncSharedText();
				
				contentHeight = lines.size() * RMS.getLineHeight();
				changed = false;
			}
			
			updateCursorBlink();
			
			String currentLine = ((String) lines.get(lineIndex));	
			caretX = RMS.stringWidth("" + currentLine.substring(0, columnInLine)); 
			lineY = lineIndex * RMS.getLineHeight();
			caretY = lineY ; 
			// keep the caret line visible when the content is taller than the box
			if (contentHeight >= rectH - (borderWidth << 2)  )	
			{	
				if (scrollOffset > caretY)
				{
					scrollOffset = caretY;
				}
				else if (scrollOffset < (caretY + RMS.getLineHeight() - (rectH) + (borderWidth << 2)))
				{
					scrollOffset = caretY + RMS.getLineHeight() - (rectH) + (borderWidth << 2);
				}
		
			}
			else
			{
				scrollOffset = 0;		
				
			}
			
			drawBackground(g);
			
			// Clips to the inner area so scrolled lines do not draw over the border.
			g.clipRect(rectX + (borderWidth<<1), rectY + borderWidth, rectW - (borderWidth << 2), rectH - (borderWidth << 1));
			
			g.setColor(0x000000);			
			int draw_y = rectY - scrollOffset + (borderWidth<<1);
			
			for (int e = 0; e < lines.size() ; e ++)
			{
				// Lines wholly above the box are skipped but still advance draw_y; drawing stops
				// at the first line below it.
				if (draw_y + RMS.getLineHeight() < rectY)
				{
					draw_y += RMS.getLineHeight();
					continue;
				}
				
				if (draw_y > rectY + rectH)
				{
					break;
				}
				
				String _line = ((String) lines.get(e));
				RMS.drawString(_line, rectX +(borderWidth<<1) + padding, draw_y, 20, g);

				draw_y += RMS.getLineHeight();
			}

			if (cursorVisible && focused)
			{
				// caret
				g.drawLine( rectX + (borderWidth << 1) + padding + 0 + caretX , 
					rectY + (borderWidth << 1) - scrollOffset + RMS.getLineHeight()*lineIndex , 
					rectX + (borderWidth << 1) + padding + 0 + caretX, 
					rectY + borderWidth + RMS.getLineHeight() - scrollOffset+ RMS.getLineHeight()*lineIndex);
				
			}
			
			drawHint( rectX, rectY + (borderWidth << 1), RMS.getLineHeight(), g);
			
			
			drawFrame(g);

			// The 2-pixel shift applies only to the caption, mode indicator and popup drawn after
			// the text.
			rectX += 2;
			
			drawCaption(rectX, rectY, rectH, g);
			
			drawModeIndicator(rectX, rectY, rectW - borderWidth, (RMS.getLineHeight() << 1) , g);
			
			drawPopup(rectX, rectY-4, g);

	
	}

	
	// Derives the caret line and column from the cursor offset in the text
	private void syncSharedText()
	{
		lineIndex = 0;
		columnInLine = 0;
		
		int offset = 0;
		
		if (cursor == 0)
		{
			return;
		}
		
		for (int i = 0; i < lines.size(); i ++)	
		{
			int length = ((String) lines.get(i)).length();

			if (offset + length < cursor)
			{
				++lineIndex;
				offset += length;
			}
			else
			{

				columnInLine = cursor - offset;
				
				// a caret right after a line break belongs to the next line
				if (this.text.charAt(cursor - 1) == '\n')
				{
					lineIndex++;
					columnInLine = 0;
				}
				
				break;	
			}
		}
		
	}
	

	
	public final void showConfirm()
	{
		// Opens with capacity 1000, then the size is limited to maxLength.
		textBox = new TextBox(this.title, this.text.toString(), 1000, this.inputMode);

		textBox.setCommandListener(new InputCommandListener(this));
		
		textBox.setMaxSize(maxLength);
		
		// Done and cancel commands are OK and CANCEL types; their handling is left to
		// InputCommandListener.
		doneCommand = new Command("Xong", Command.OK, 0);
		cancelCommand = new Command("H\u1ee7y", Command.CANCEL, 0);
		

		textBox.addCommand(doneCommand);
		textBox.addCommand(cancelCommand);
		
		this.savedText = this.text.toString();
		
		GameCore.display.setCurrent(textBox);
	}
	
 
	// Number of leading characters whose width reaches maxWidth
	private static int findWrapIndex(String text, int maxWidth)
	{
		int i;
		
		// Checks prefixes of 0 up to length minus 1 characters, returning the first count whose
		// width reaches maxWidth, or the full length if none does.
		for (i = 0; i < text.length(); i ++)
		{
			if (RMS.stringWidth(text.substring(0, i)) >= maxWidth)
			{
				return i;
			}
		}
		
		return text.length();
	}

	
	public final boolean handleKey(int keyCode)
	{
		// The base class gets the key first; only keys it does not consume reach the line moves.
		if (super.handleKey(keyCode))
		{
			return true;
		}
		

		// Code -1 moves one line up and -6 one line down; on the first or last line false is
		// returned, so the key counts as not handled.
		if (keyCode == -1)
		{
			if (lineIndex == 0)
			{
				return false;
			}
			appendChar(-1);

			return true;
		}
		if (keyCode == -6)
		{
			if (lineIndex == lines.size() - 1)
			{
				return false;
			}
			appendChar(+1);
			return true;
		}
	
		return false;	
		
	}

		
}
