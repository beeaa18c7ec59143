/*
 * Shows one notification row built from a Command2's attributes. When activated with key -8, it
 * performs the row's action, removes itself from the owning NotificationScreen's message list,
 * refreshes the screen's count and layout, and usually closes the screen. The icon arrives later
 * through setImage, which repeats the layout so the row can grow to the image height.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MenuEntry extends MenuItem {
    String title;
    String subtitle;
    String detail;
    private Command2 request;
    private NotificationScreen screen;
    /**
     * Shown in parentheses after the title when above 1, so count 3 renders as title(3).
     */
    int count = 1;
    String url;

    public MenuEntry(Command2 data, NotificationScreen owner) {
        this.screen = owner;
        this.title = data.getAttribute(27);
        this.subtitle = data.getAttribute(98);
        this.detail = data.getAttribute(68);
        // Icons are only requested on screens wider than 200 pixels.
        if (GameSettings.screenWidth > 200) {
            ImageManager.loadImage(data.getAttribute(86), this);
        }

        ImageManager.connection.send((Command2)null);
        this.url = data.getAttribute(116);
        this.request = data;
    }

    public final void paint(Graphics g) {
        this.drawBackground(g);
        int textX = this.layoutX + this.drawIcon(g);
        g.setColor(this.selected ? 16776960 : 9830400);
        // The title is anchored BOTTOM|LEFT and the wrapped detail TOP|LEFT on the same middle
        // line, so they stack around the row's centre; the subtitle sits TOP|RIGHT two pixels
        // inside the right edge.
        Bubble.drawText(this.title + (this.count > 1 ? "(" + this.count + ")" : ""), textX, this.layoutY + (this.height >> 1), 36, g);
        g.setColor(this.selected ? 16777215 : 9830400);
        Bubble.drawText(this.subtitle, this.layoutX + this.width - 2, this.layoutY, 24, g);
        g.setColor(this.selected ? 16777215 : 4333835);
        Bubble.drawText(this.wrappedText, textX, this.layoutY + (this.height >> 1), 20, g);
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode == -8) {
            String action = this.request.getAttribute(115);
            boolean closeScreen = true;
            // Without an action attribute, the whole request goes back to GameCore as if it had
            // been received from the network.
            if (action == null) {
                GameCore.instance.onPacket(this.request);
            } else {
                try {
                    if (action.equals("mail")) {
                        if (this.count > 1) {
                            MailComposer.open((String)null, GameSettings.screenWidth / 16);
                        } else {
                            // A single mail is fetched by sending the command recovered from
                            // attribute 120 through decompressText; the screen stays open while
                            // the notice shows.
                            Command2 mailRequest = Command2.lookup(StringUtil.decompressText(this.request.getAttribute(120), ""));
                            ImageManager.connection.send(mailRequest);
                            Dialogs.showNotice("\u0110ang t\u1EA3i d\u1EEF li\u1EC7u ");
                            closeScreen = false;
                        }
                    } else if (action.equals("news")) {
                        SupportScreen.open();
                    } else if (action.equals("chat")) {
                        FriendChatScreen.setExpanded(true);
                    } else if (action.startsWith("http")) {
                        GameCore.instance.openUrl(action);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }

            // Runs even when the action threw, because exceptions are swallowed above, so an
            // activated entry is always removed.
            this.screen.messages.removeItem(this.screen.messages.getItems().indexOf(this));
            NotificationScreen.messageCount = this.screen.messages.getItems().size();
            this.screen.relayout();
            if (closeScreen) {
                GameCore.instance.popScreen(this.screen);
            }
        }

        // Always false, even after handling -8.
        return false;
    }

    public final void setImage(Image newImage) {
        super.setImage(newImage);
        this.updateLayout();
        this.screen.relayout();
    }

    protected final int computeWidth(int availableWidth) {
        if (this.fits(availableWidth)) {
            this.prepare(availableWidth);
            // The row is at least two and a half text lines tall, or the image height if larger.
            // packedSize holds the width in the high 16 bits and the height in the low 16, so 176
            // wide and 40 high gives 176 << 16 | 40.
            int rowHeight = Math.max(Bubble.lineHeight() * 5 / 2, this.image != null ? this.image.getHeight() : 0);
            int fullWidth = availableWidth;
            this.packedSize = availableWidth << 16 | rowHeight;
            this.font = this.defaultFont;
            // The detail is truncated to the width left after a 4-pixel margin and a space equal
            // to the image height.
            this.wrappedText = ListItem.truncate(this.detail, availableWidth - 4 - (this.image == null ? 0 : this.image.getHeight()));
        }

        return this.packedSize;
    }
}
