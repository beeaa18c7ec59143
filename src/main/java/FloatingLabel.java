import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FloatingLabel extends Component {
    
    private String text;
    
    /**
     * Current drawing position, moved toward the component's left and top.
     */
    int posX, posY;
    
    /**
     * Frames left to stay at the target before hiding.
     */
    private int hideFrames;
    
    FloatingLabel(){ }
    FloatingLabel(String text) {
        this.text = text;
        this.hideFrames = 20;
    }
    
    final void setImage(Image image) {
        this.image = image;
        this.hideFrames = 5;
    }
    
    /**
     * Once at the target, it keeps returning true for hideFrames more calls, then drops the image,
     * resets the count to 20 and returns false.
     */
    public boolean update() { // moves toward the target; false once finished
        if(left == posX && top == posY) {
            if(--hideFrames >= 0)
                return true;
            hideFrames = 20;
            image = null;
            return false;
        }
        if(image != null) {
            // An image moves a quarter of the remaining gap per call. Below 4 px it halves the gap
            // instead, so a 3 px gap becomes 1 px and then 0.
            int d = left - posX >> 2;
            posX = (d != 0) ? posX + d : (left - ((left - posX) >> 1));
            d = top - posY >> 2;
            posY = (d != 0) ? posY + d : (top - ((top - posY) >> 1));
        } else posY += posY > top ? -1 : posY < top ? 1 : 0;
        return true;
    }
    
    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
    
    public void paint(Graphics g) {
        if(image != null) {
            g.drawImage(image, posX, posY, 33);
            return;
        }
        Resources.titleFont.drawString(text, posX, posY, style, g);
    }
}
