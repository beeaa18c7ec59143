import javax.microedition.lcdui.Image;

/**
 * Plain field holder. The constructor leaves every field at zero, false or null.
 */
final class ImageSlot {
    byte kind;
    boolean selected;
    byte state;
    Image image;
    int col;
    int row;

    ImageSlot() {
    }
}
