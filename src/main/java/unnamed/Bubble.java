/*
 * Holds a floating label, either text or an image, that glides toward a target point, waits there
 * for a countdown of frames, and then reports that it is finished. Call update once per frame;
 * once it returns false, the bubble can be dropped. paint draws the bubble at its current
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvano.core.Sprite;

public class Bubble extends Sprite
{

	private String text;
	protected int x;
    protected int y;
	
	private int fadeTimer;
	
	public boolean highlighted = false;
	
    Bubble() {}
    
	public Bubble(String aText)
	{
		text = aText;
		// Text bubbles wait 20 frames at the target before update returns false.
		fadeTimer = 20;
	}
	
	final void setImage(Image img)
	{
		image = img;
		// Image bubbles wait only 5 frames at the target.
		fadeTimer = 5;
	}

	public boolean update()
	{
		// Check if we have reached the target position
		if (targetX == x && targetY == y)
        {
            // Delete bubble if finished fading
            if (--fadeTimer < 0)
            {
                // Resets the countdown and drops the image so the object can be reused as a text
                // bubble.
                fadeTimer = 20;
                image = null;
                return false;
            }
            return true;
        }
		
		// Move bubble
		if (image != null)
		{
            // Each frame covers a quarter of the remaining distance. When that quarter shifts to
            // 0, the bubble halves the gap instead. For example, with targetX=10 and x=8, the gap
            // of 2 gives d=0, so x becomes 10-(2>>1)=9, then 10.
            int d = targetX-x >> 2;
            x = d != 0 ? x + d : (targetX - (targetX-x >> 1));
            d = targetY-y >> 2;
            y = d != 0 ? y + d : (targetY - (targetY-y >> 1));
		}
		else
		{
			// Text bubbles rise or sink one pixel per frame, and only vertically.
			y += (y > targetY) ? -1 : ((y < targetY) ? 1 : 0);
		}
			
		return true;
	}
	
    public final void setPosition(int aX, int aY)
	{
		x = aX;
		y = aY;
	}
    
	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		else
		{
			if (highlighted)
			{
				g.setColor(0x0f0d73);
				ImageManager.expFont.drawString(text, x, y, anchor, g);
			}
			else
			{
				g.setColor(0xffff00);
				ImageManager.titleFont.drawString(text, x, y, anchor, g);
			}
		}
	}

}
