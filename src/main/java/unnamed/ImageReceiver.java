/*
 * Callback type taking a loaded Image; ItemSlot implements it and passes itself to
 * ImageManager.loadImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageReceiver {
	void setImage(Image img);
}
