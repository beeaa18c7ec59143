/*
 * Plain holder for a kind, icon type, optional image and two ids.
 */
import javax.microedition.lcdui.Image;

final class XmlNode {
    byte kind;
    boolean hasImage;
    byte iconType;
    Image image;
    int id;
    int id2;

    XmlNode() {
    }
}
