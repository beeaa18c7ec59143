import javax.microedition.lcdui.Image;

/**
 * Interface for objects that receive images loaded by Resources.
 */
public interface ImageReceiver {
    /** Called with the loaded image. */
    void setImage(Image image);
}
