package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameSettings;
import com.zalvano.core.Widget;

public final class DropDown extends Widget 
{
	private boolean open = false;
	public int selectedIndex;
	private ObjectList items = new ObjectList();
	private int listY;
	private int visibleRows = 0;
	private int scrollTop;
	private int maxWidth;
	public boolean rightAligned;
	private boolean changed = false;
	
	public final boolean isChanged()
	{
		return changed;
	}
	
	public DropDown(String aText)
	{
		label = aText == null ? "" : aText;
	}
	
	public DropDown(String[] aItems, String aText) 
	{
		this(aText);
		for (int i = 0; i < aItems.length; i++)
			addItem(aItems[i]);
	}

	public final void addItem(String aItem)
	{
		items.add(aItem);
		visibleRows = Math.min(items.size(), 5);
		maxWidth = Math.max(maxWidth, font.stringWidth(label + aItem) + 10);
	}

	public final boolean handleKey(int aKey) 
	{
		// Open or close the list
		if (aKey == -8 || aKey == -19)
		{
			open = !open;
			updateListPosition();
		}
		
		if (!open) return false;
		
		// Select previous or next item
		if (aKey == -1)
		{
			selectedIndex--;
			if (selectedIndex == -1)
				selectedIndex = items.size()-1;
		}
		else if (aKey == -6)
		{
			selectedIndex++;
			if (selectedIndex == items.size())
				selectedIndex = 0;
		}
		else
			return false;
		
		clampScroll();
		changed = true;
		
		return true;
	}
	
	private void clampScroll()
	{
		scrollTop = selectedIndex - 2;
		if (scrollTop < 0)
			scrollTop = 0;
		else if (scrollTop > items.size() - visibleRows)
			scrollTop = items.size() - visibleRows;
		scrollOffset = scrollTop*font.height();
	}
	
	public final void setActive(boolean anActive) 
	{
		super.setActive(anActive);
		if (!anActive)
			open = false;
	}
	
	private void updateListPosition()
	{
		// Handle dropdown list
		if (open)
		{
			clampScroll();
			// If there isn't enough room for the list below, open it above
			if (y + height + (visibleRows * font.height()) > GameSettings.screenHeight - GameSettings.bottomBarHeight)
				listY = y - font.height()*visibleRows;
			else
				listY = y + height + 2;
		}
	}

	private int dragStartY;
	private boolean dragMoved;
	private boolean pressed = false;
	private int scrollOffset;
	
	public final boolean handlePointer(byte aType, int aX, int aY) 
	{
		if (open)
		{
			// Check if the pointer event occurred on the drop down list
			if (aX > listX && aX < listX + listWidth && aY > listY && aY < listY + visibleRows*font.height())
			{
				// Pressed: select the item below the pointer
				if (aType == 20)
				{
					dragStartY = aY;
					dragMoved = false;
					selectedIndex = scrollTop + (aY-listY)/font.height();
					return true;
				}
				// Dragged: scroll the list
				if (aType == 22)
				{
					scrollOffset += dragStartY-aY;
					// Check if list is scrolled within bounds
					if (scrollOffset < 0)
						scrollOffset = 0;
					else if (scrollOffset > (items.size()-visibleRows)*font.height())
						scrollOffset = (items.size()-visibleRows)*font.height();
					scrollTop = scrollOffset/font.height();
					dragStartY = aY;
					dragMoved = true;
					return true;
				}
				// Released without dragging: accept the selection and close the list
				if (!dragMoved)
				{
					changed = true;
					open = false;
					return true;
				}
			}
			else if (aType == 20)
			{
				// If pointer was pressed outside then close the list
				open = false;
				pressed = false;
			}
			
			// Lose pointer event
			return true;
		}
		else if (contains(aX,aY))
		{
			// Closed DropDown, check for open event
			if (aType == 20)
			{
				pressed = true;
				if (open) {
					// just close it
					open = !open;
				}
				else
					return false;
			}
			else if (aType == 21)
			{				
				if (pressed)
				{
					open = !open;
					// Handle dropdown list
					if (open)
					{
						updateListPosition();
						scrollOffset = scrollTop*font.height();
					}
				}
				pressed = false;
				return false;
			}
			pressed = false;
			return false;
		}
		else 
			return false;
		
	}
	
	public final boolean contains(int aX, int aY) 
	{
		// If there is an open list then return any pointer event
		if (open)
			return true;
		else
			return (aX > listX && aX < listX + listWidth && aY > y && aY < y + height);
	}

	private int listX;
	private int listWidth;
	
	public final void paint(Graphics g) {
		int h = height,
		ty = y+2;
		
		// Draw border
		g.setColor(focused ? 0xffff00 : 0xfd2101);
		int tw = font.stringWidth(label);
		listX = x+tw+10;
		listX = (rightAligned && GameSettings.screenWidth>240) ? x+(GameSettings.screenWidth>>2)+2 : listX;
		g.fillRoundRect(listX-2,ty-2, listWidth+4, (h+4)-4,6,6);
		// Draw select box
		g.setColor(focused ? 0xffffff : 0xffff96);
		g.fillRoundRect(listX,ty, listWidth, (h)-4,6,6);
		g.setColor(0);
		g.drawRoundRect(listX,ty, listWidth-1, (h-1)-4,3,3);
		// draw label
		g.setColor(0xffffff);
		font.drawString(label, x+2, ty+((h)-4>>1), Graphics.LEFT|Graphics.VCENTER, g);
		g.setColor(0);
		font.drawString((String)items.get(selectedIndex), listX+6, ty+((h)-4>>1),Graphics.LEFT|Graphics.VCENTER, g);
		// Draw arrow
		g.setColor(0);
		g.fillTriangle(listX+listWidth-10,ty+((h)-4>>1), listX+listWidth-4,ty+((h)-4>>1), listX+listWidth-7,ty+((h)-4>>1) +3);
		
		// Handle dropdown list
		if (open)
		{
			// Draw background
			g.setColor(0xffffff);
			g.fillRoundRect(listX,listY, listWidth, visibleRows*font.height(),6,6);
			g.setColor(0);
            g.drawRoundRect(listX,listY, listWidth, visibleRows*font.height(),6,6);
			// Draw items
			for (int i = 0; i < visibleRows; i++)
			{
				// Draw delimiter
				if (i < visibleRows-1)
				{
					g.setColor(0xcccccc);
					g.drawLine(listX+4, listY + (i+1)*font.height(), listX+listWidth-8, listY + (i+1)*font.height());
				}
				g.setColor(i+scrollTop == selectedIndex ? 0 : 0x777777);				
				font.drawString((String)items.get(i+scrollTop), listX+(listWidth>>1), listY+(i*font.height()), Graphics.HCENTER|Graphics.TOP, g);
			}
			// Draw vertical scrollbar if too many items
			if (visibleRows < items.size())
			{
				g.setColor(0x777777);
				int markSize = (visibleRows*font.height())/items.size();
				int ty1 = listY + (markSize*selectedIndex);
				g.drawLine(listX+listWidth-3,ty1+1, listX+listWidth-3, ty1+markSize-1);
			}
		}

		
	}

	public final String getSelected()
	{
		return (String)items.get(selectedIndex);
	}

	protected final int measure(int aWidth)
	{
		if (needsMeasure(aWidth))
		{
			int lWidth,
				lHeight;
			
			lWidth = maxWidth+10;
			lHeight = font.height() + 8 +4 ;
			
			packedSize = lWidth<<16 | lHeight;
			// Set the width of the list
			listWidth = maxWidth - font.stringWidth(label) + 10;
			storeSize(aWidth);
		}
		return packedSize;
	}

}
