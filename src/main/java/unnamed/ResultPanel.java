/*
 * Builds a player result card from the attributes of a Command2. One attribute, parsed as an
 * integer, picks both the title text and the game icon to load, and the others fill a level line
 * and four count lines. Each label's gap is set to the widest prefix so the values line up in one
 * column. paint draws a coloured title bar, then the five rows below it, with the icon at the
 * right. measure sizes the panel for six lines of text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.Widget;

public final class ResultPanel extends Widget {

	private ColoredText winLabel;
	private ColoredText lossLabel;
	private ColoredText drawLabel;
	private ColoredText forfeitLabel;

	public ResultPanel(Command2 aCommand)
	{
		// The parsed index chooses menuTitles[8+idx] here and the game code for the icon path
		// below. A non-numeric attribute throws NumberFormatException.
		int idx = Integer.parseInt(aCommand.getAttribute(30));
		titleLabel = new ColoredText(ImageManager.menuTitles[8+idx], 0xffffff);
		String imgName = "services/games/"+ImageManager.gameCodes[Integer.parseInt(aCommand.getAttribute(30))] + ".png";
		ImageManager.loadImage(imgName, this);
		levelLabel = new ColoredText("Level: ", 0x960000, aCommand.getAttribute(105)+" + "+aCommand.getAttribute(79)+"%", 0xf74e03);
		winLabel = new ColoredText("Thắng: ", 0x42210b, aCommand.getAttribute(110), 0xf74e03);
		lossLabel = new ColoredText("Thua: ", 0x42210b, aCommand.getAttribute(62), 0xf74e03);
		drawLabel = new ColoredText("Hòa: ", 0x42210b, aCommand.getAttribute(22), 0xf74e03);
		forfeitLabel = new ColoredText("Bỏ cuộc: ", 0x42210b, aCommand.getAttribute(32), 0xf74e03);
		// Align labels 
		int w = Math.max(font.stringWidth("Level: "),Math.max(font.stringWidth("Thắng: "), Math.max(font.stringWidth("Thua: "), Math.max(font.stringWidth("Hòa: "), font.stringWidth("Bỏ cuộc: ")))));
		levelLabel.setGap(w);
		winLabel.setGap(w);
		lossLabel.setGap(w);
		drawLabel.setGap(w);
		forfeitLabel.setGap(w);
	}
		
	public final void paint(Graphics g)
	{
		int x = this.x+2, y = this.y, lm = 10,
		h = font.height(); 
		
		// The panel body starts below the title bar, which is one line plus the 10-pixel margin
		// tall.
		paintPanel(g,this.x,y+h+lm,width,height-h-lm, null);
		
		// Paint title bar
		g.setColor(0xe22a2a);
		g.fillRect(this.x, y, width, h+lm);
				
		int ty = y+lm;
		// Draw title
		titleLabel.draw(g, x+lm, ty-(lm>>1), width, false, -1);
		
		ColoredText[] labels = new ColoredText[]{
			levelLabel,winLabel,lossLabel,drawLabel,forfeitLabel	
		};
		
		for (int i = 0; i < labels.length; i++)
		{
			// Row i is drawn i+1 lines below ty, so the five rows follow the title line.
			labels[i].draw(g, x, ty+(h*(i+1)), width, false, -1);
		}
		// draw icon
		if (image != null)
			g.drawImage(image, x+width-lm-2, ty+h+lm, Graphics.TOP|Graphics.RIGHT);
	}

	protected final int measure(int aWidth) 
	{
		if (needsMeasure(aWidth))
		{
			int h = font.height();
			// The panel fills the offered width and is six lines plus 14 pixels tall.
			packedSize = aWidth << 16 | h*6+14;
			storeSize(aWidth);
		}
		return packedSize;
	}



}
