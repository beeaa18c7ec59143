/*
 * Menu item that draws a downloaded icon with a label under it, slides in from a horizontal offset
 * that shrinks on every paint, and can show a blinking red round badge holding short text. The
 * constructor asks Resources to load the image with this item as receiver. The focused look and
 * the layout size come from iconImage, so setIcon must be called before layout or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class LabeledIcon extends MenuItem implements ImageReceiver{
    
    private int iconId;
    private String text = null;
    private int blinkTimer;
    private int iconOffset ;
    private static Image sharedIcon;
    Image iconImage;
    private int textWidth;
    
    
    public LabeledIcon(String label,int param ,int iconid,String url){
        // The image URL gets the suffix Resources.gameTags[iconid], so iconid must be a valid
        // index there.
        this(label,param,url+Resources.gameTags[iconid],iconid);
    }

    private LabeledIcon(String label,int param ,String url,int num) {
        super();
        this.command = new Command2(param);
        this.label = label;
        iconId=num;
        // Starting slide offset, e.g. iconId 3 gives (3 + 10) * 200 = 2600; paint cuts it to three
        // quarters each frame (2600, 1950, 1462, ...) until integer division reaches 0.
        iconOffset = (Math.abs(iconId) % 8 + 10)*200;
        Resources.loadImage("" + url + ".png", this);
        // Fetched only once, by the first instance constructed, and then shared by every instance.
        if(sharedIcon == null)
            sharedIcon = Resources.getImage("abc");
    }
    
    /** Show text above the right top of this icon. */
    public final void setLabel(String text,int blinkTimer ) {
        if (text != null && !"0".equals(text) ) {
            // A negative blinkTimer keeps the badge always visible. Otherwise paint decrements it
            // and shows the badge when its low four bits exceed 5, which is 10 of every 16 frames.
            this.blinkTimer = blinkTimer;
            this.text = text;
            // Badge diameter is the text width or the line height, whichever is larger, plus 4.
            textWidth = Math.max(theme.getStringWidth(text), theme.getLineHeight()) + 4;
        }
    }

    /** Set the image drawn when selected and used for the layout size. */
    public final LabeledIcon  setIcon(Image image) {
        this.iconImage = image;

        return this;
    }
    

    /** interface MenuItem implementation. */
    protected final int layoutItem(int availWidth ) {
        if ( needsLayout( availWidth ) ) {
            
            // Width goes in the high 16 bits of packedSize and height in the low 16; a label adds
            // one line height.
            int w = iconImage.getWidth();
            int h = iconImage.getHeight() + (label == null ? 0 : theme.getLineHeight());
            
            this.packedSize = (w << 16) | h;                    
            markLaidOut( availWidth );
        }

        return super.layoutItem(availWidth);
    }
    
    public final void paint(Graphics g) {
        // Runs on every paint, so the icon slides toward its resting place one frame at a time.
        iconOffset = iconOffset*3/4;
        if(this.icon!=null)
            g.drawImage(this.icon, this.x+ iconOffset+(this.width>>1), this.y+(this.width>>1), Graphics.HCENTER|Graphics.VCENTER);

        if (this.focused) {
            g.setColor(0xffff00);
            g.drawImage(this.iconImage, this.x + iconOffset + (this.width >> 1), this.y+(this.width>>1), Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xffffff);
        if (label!=null) {
            theme.drawString(this.label, this.x + iconOffset+ (this.width>>1) , this.y+(this.width>>1)+(iconImage.getWidth()>>1),Graphics.TOP | Graphics.HCENTER,g);
        }

        // paint the blinking badge with the text.
        if (this.text != null && (blinkTimer < 0 || ((--blinkTimer) & 0xf) > 5)) {
            // Badge centre sits near the item's top-right corner and shifts with textWidth and the
            // slide offset.
            int x = this.x + iconOffset - 5 + this.width + (this.textWidth/6);
            int y = this.y - 7 + (this.textWidth/2);
            g.setColor(0xdd0000);
            g.fillArc(x - (this.textWidth / 2), y - (this.textWidth / 2), this.textWidth+1 , this.textWidth+1 , 0, 360);
            g.setColor(0xcc0000);
            g.drawArc(x - (this.textWidth / 2) + 1, y - (this.textWidth / 2) + 1, this.textWidth - 1, this.textWidth - 1, 0, 360);
            g.drawArc(x - (this.textWidth / 2), y - (this.textWidth / 2), this.textWidth, this.textWidth, 0, 360);
            g.setColor(0xffff00);
            theme.drawString(this.text, x + 1, y, Graphics.VCENTER | Graphics.HCENTER, g);
        }
    }

    public final String getLabel() {
        // Returns the icon id as text, not the displayed label.
        return Integer.toString(iconId);
    }
    
}
