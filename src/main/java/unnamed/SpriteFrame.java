/*
 * Plain holder for one sprite frame's image, size, mirroring and start and end frames.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {

    public int width;
    public int height;
    public Image image;
    public boolean mirrored;
    public byte startFrame;
    public byte endFrame;
}
