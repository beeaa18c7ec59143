/*
 * Friend-list row showing a name, a right-aligned status text and icons for online state and
 * frameIndex. The constructor wraps the status to a third of the screen width and gives the name
 * the width left after 44 px and that status.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameSettings;

public final class FriendItem extends ListItem {

    private String statusText = "";
    int frameIndex;

    public FriendItem(String name, String userName, boolean online,
            Message action, String relation, String info) {
        this.name = name;
        balloon = new SpeechBubble(userName);
        balloon.visible = false;
        this.online = online;
        this.command = action;
        // relation must be a decimal string; Integer.parseInt throws NumberFormatException
        // otherwise.
        this.relation = Integer.parseInt(relation);
        setSpacing(6);
        colors = new int[]{0xffff00, 0xffffaa, 0x960000, 0xc2664b};
        effect = new BobAnimator();
        statusText = wrapText(info, GameSettings.screenWidth / 3);
        label = new ColoredText(wrapText(name, GameSettings.screenWidth - 44
                - Math.min(Effect.width(info), GameSettings.screenWidth / 3)),
                0);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.setColor(focused ? 0xffffff : 0xff0000);
        Effect.drawText(statusText, width - 3, y + height / 5, 10, g);
    }

    public final void draw(Graphics g) {
        if (online) {
            // Anchor 6 is LEFT | VCENTER and 36 is BOTTOM | LEFT; frameIndex picks toggleImages
            // entry 2 plus its value.
            g.drawImage(ImageManager.toggleImages[0], width - 20, y + (height >> 1), 6);
        }
        g.drawImage(ImageManager.toggleImages[2 + frameIndex], width - 23, y + (height - 5), 36);
    }
}
