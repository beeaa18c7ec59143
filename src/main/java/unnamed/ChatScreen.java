/*
 * Shows one conversation as a scrolling list of speech bubbles above a text input box, with an
 * animated loading indicator drawn over the bottom corner. Incoming lines go through addMessage,
 * which merges a line into the newest bubble when the same speaker continues, and caps the list
 * length. Key and pointer input move focus between the list and the editor through the editing
 * flag. Typing notices are sent as prebuilt packets when the text first changes, and paint sends
 * the stop notice once input has been idle for four seconds.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class ChatScreen extends MenuItem {
    public VietnameseTextBox editor;
    private PagedList messageList;
    private boolean editing = false;
    private Command2 typingOnPacket;
    private Command2 typingOffPacket;
    /**
     * Counts messages that arrive while network is not showing, but only after the first
     * addMessages batch has set historyLoaded.
     */
    public int unreadCount;
    /**
     * Not assigned here, yet addMessage calls isShowing on it, so it must be set before the first
     * message is added.
     */
    FramedItem network;
    ListItem host;
    private FriendChatScreen screenManager;
    ChatSession mainController;
    /**
     * Time from GameCore.currentTime when loading was last switched on; paint turns loading off
     * 20000 ms after it.
     */
    private long lastActivityTime = -1L;
    private boolean loading = false;
    /**
     * Editor text with the cursor position appended, so a pure cursor move also counts as a
     * change; for example, text "hi" with cursor 2 gives "hi2".
     */
    String lastText = "0";
    private String[] loadingDots = new String[]{"", ".", "..", "...", "...."};
    /**
     * Pixel widths of each dots string, so the indicator's parts can be placed without measuring
     * text every frame; index 0 is the empty string and gets 0.
     */
    private byte[] dotWidths = new byte[]{0, (byte)Effect.measure(this.loadingDots[1]), (byte)Effect.measure(this.loadingDots[2]), (byte)Effect.measure(this.loadingDots[3]), (byte)Effect.measure(this.loadingDots[4])};
    private long lastFrameTime;
    private int dotIndex;
    /**
     * Speaker of the newest bubble; addMessage merges into that bubble only when the next speaker
     * equals this.
     */
    private String lastSender = "_______";
    private boolean historyLoaded = false;
    /**
     * Time of the last text change while a typing-on notice is active; -1 means no notice is
     * active.
     */
    long typingStartTime = -1L;


    public final boolean isEditing() {
        return this.editing;
    }

    /**
     * Both typing packets carry the user under attribute 100 and differ only in attribute 102, so
     * sendTyping just picks one. The editor is limited to 120 characters and reports to this
     * screen as its listener.
     */
    public ChatScreen(String user, ListItem ls, FriendChatScreen sm, ChatSession ctrl) {
        this.screenManager = sm;
        this.host = ls;

        Command2 c = new Command2(19);
        c.setAttribute(100, user);
        this.editor = new VietnameseTextBox((Command2)null, c);
        this.editor.setMaxLength(120);
        this.editor.setListener(this);
        super.userName = user;

        this.typingOnPacket = new Command2(91);
        this.typingOnPacket.setAttribute(100, super.userName);
        this.typingOnPacket.setAttribute(102, "0");

        this.typingOffPacket = new Command2(91);
        this.typingOffPacket.setAttribute(100, super.userName);
        this.typingOffPacket.setAttribute(102, "1");

        this.messageList = new PagedList(new ObjectList(4));
        this.messageList.setMargins(4, 0, 4, 0);
        this.messageList.setSpacing(0, 3);
        this.mainController = ctrl;
    }

    /**
     * Turning loading on stamps the time and asks the host item to repaint. Turning it off
     * requests a repaint only when unreadCount is 0.
     */
    public final void setLoading(boolean l) {
        if (l) {
            this.lastActivityTime = GameCore.currentTime();
            if (this.host != null) {
                this.host.loading = true;
                this.host.needsRepaint = true;
            }
        } else if (this.host != null) {
            this.host.loading = false;
            if (this.unreadCount == 0) this.host.needsRepaint = true;
        }

        this.loading = l;
    }

    /**
     * Each frame first checks for typing timeout, then draws the list, the editor and the
     * indicator in that order. For example, with typingStartTime 1000 and now 5001, the gap 4001
     * exceeds 4000, so the stop notice is sent.
     */
    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        // Typing notification expires after 4 seconds without input
        if (this.typingStartTime != -1L && now - this.typingStartTime > 4000L) {
            this.sendTyping(false);
            this.typingStartTime = -1L;
        }

        this.messageList.paintItems(g);
        this.editor.paint(g);
        if (this.loading) {
            g.setColor(10131214);
            g.fillRoundRect(this.x + this.width - this.dotWidths[4] - 23, this.y + this.height - this.editor.height - 8, this.dotWidths[4] + 20, 8, 6, 6);
            long elapsed = GameCore.currentTime() - this.lastActivityTime;
            // Once 20 s pass without a refresh, loading ends; this frame returns after the
            // background rectangle but before the dots.
            if (elapsed > 20000L) {
                this.setLoading(false);
                return;
            }

            // The dots advance every 250 ms through five states, so one full cycle takes 1250 ms.
            if (now - this.lastFrameTime > 250L) {
                this.dotIndex = (this.dotIndex + 1) % this.loadingDots.length;
                this.lastFrameTime = now;
            }

            g.setColor(13369344);
            // The image is shifted right by the current dots width, so it moves along as the dots
            // grow.
            g.drawImage(ImageManager.typingImage, this.x + this.width - this.dotWidths[4] + this.dotWidths[this.dotIndex] - 10, this.y + this.height - 5 - this.editor.height, 36);
            Effect.draw(this.loadingDots[this.dotIndex], this.x + this.width - this.dotWidths[4] - 10, this.y + this.height - this.editor.height, 36, g);
        }

    }

    /**
     * Gaining focus always enters editing mode. Losing focus hides the editor only if it is
     * showing, and clears the right soft key label.
     */
    public final void onFocusChanged(boolean focused) {
        super.onFocusChanged(focused);
        this.screenManager.leftSoftKey = "Đóng";
        if (focused) {
            this.screenManager.rightSoftKey = "Chát";
            this.editing = true;
            this.editor.onVisibilityChanged(true);
        } else if (this.editor.isShowing()) {
            this.editor.onVisibilityChanged(false);
        }

        if (!focused) {
            this.screenManager.rightSoftKey = "";
        }

    }

    /**
     * Also empties the controller's history, and resets lastSender so the next message starts a
     * new bubble.
     */
    public final void resetChat() {
        this.messageList.clearItems();
        this.lastSender = "_______";
        this.mainController.history.clear();
    }

    /**
     * For action 20, a hit inside the editor starts editing and consumes the event. A hit
     * elsewhere stops editing but still passes the event to the list.
     */
    public final boolean onInput(byte action, int pointerX, int pointerY) {
        if (action == 20) {
            if (this.editor.contains(pointerX, pointerY)) {
                this.editor.showConfirm();
                this.setEditing(true);
                return true;
            }

            this.setEditing(false);
        }

        return this.messageList.onPointer(action, pointerX, pointerY);
    }

    private void setEditing(boolean editing) {
        this.editing = editing;
        this.editor.onVisibilityChanged(editing);
    }

    /**
     * Key -1 leaves the editor for the last bubble; from the first bubble, or from an empty list,
     * it wraps back to the editor. Key -6 leaves the editor for the first bubble, and from the
     * last bubble it returns to the editor. Other keys reach the editor only while editing.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode == -1) {
            if (this.editing) {
                this.setEditing(false);
                if (this.messageList.getItems().size() > 0) {
                    this.messageList.setSelectedIndex(this.messageList.getItems().size() - 1);
                }
            } else if (this.messageList.getSelectedIndex() == 0 || this.messageList.getItems().isEmpty()) {
                if (this.messageList.getItems().size() > 0) {
                    this.messageList.setSelectedIndex(this.messageList.getItems().size() - 1);
                }

                this.setEditing(true);
            } else {
                this.messageList.handleKey(keyCode);
            }
        } else if (keyCode == -6) {
            if (this.editing) {
                this.setEditing(false);
                if (this.messageList.getItems().size() > 0) {
                    this.messageList.setSelectedIndex(0);
                }
            } else if (!this.messageList.getItems().isEmpty() && this.messageList.getSelectedIndex() != this.messageList.getItems().size() - 1) {
                this.messageList.handleKey(keyCode);
            } else {
                this.setEditing(true);
            }
        } else {
            if (!this.editing) {
                return false;
            }

            if (!this.editor.handleKey(keyCode)) {
                return false;
            }

            // Only the first change sends the typing-on notice. Later changes just push
            // typingStartTime forward, which delays the stop notice in paint.
            if (!this.lastText.equals("" + this.editor.getText() + this.editor.getCursor())) {
                if (this.typingStartTime == -1L) {
                    this.sendTyping(true);
                }

                this.typingStartTime = System.currentTimeMillis();
                this.lastText = "" + this.editor.getText() + this.editor.getCursor();
            }
        }

        return true;
    }

    public final void sendTyping(boolean start) {
        this.screenManager.handleCommand(start ? this.typingOnPacket : this.typingOffPacket);
    }


    /**
     * Own messages get alignment 4 and pointer side 6; others get 8 and 8. Returns true when the
     * text was merged into the existing last bubble instead of creating a new one.
     */
    public final boolean addMessage(String speaker, String text, long timestamp) {
        int alignment = speaker.equals(LoginScreen.savedUser) ? 4 : 8;
        boolean appended = false;
        if (!this.network.isShowing() && this.historyLoaded) {
            ++this.unreadCount;
        }

        // Consecutive messages from the same sender are merged into the last bubble
        SpeechBubble last;
        // Merging needs the same speaker and canFit to accept the timestamp. A matching lastSender
        // assumes the list is not empty, since the last item is read.
        if (speaker.equals(this.lastSender) && (last = (SpeechBubble)this.messageList.getItems().get(this.messageList.getItems().size() - 1)).canFit(timestamp, FriendChatScreen.visibleRows)) {
            last.pendingText = last.pendingText.length() > 0 ? "" + last.pendingText + "\n" + text : text;
            last.recalculate();
            last.expiresAt = timestamp;
            appended = true;
        }

        if (!appended) {
            (last = new SpeechBubble(text)).alignment = alignment;
            if (alignment == 4) last.setPointerSide((byte)6);
            else last.setPointerSide((byte)8);

            last.dismiss(true);
            last.setTitleWithTimeout(speaker, timestamp);
            last.titleSuffix = " - " + FriendChatScreen.formatTime(timestamp);
            this.messageList.addItem(last);
            this.messageList.setSelectedIndex(this.messageList.getItems().size() - 1);
        }

        // Removes one oldest bubble per call, allowing one extra item while loading; for example,
        // 21 items while not loading drop to 20.
        if (this.messageList.getItems().size() > 20 + (this.loading ? 1 : 0)) {
            this.messageList.removeItem(0);
        }

        if (!speaker.equals(LoginScreen.savedUser) && this.host != null) {
            this.host.alert = true;
        }

        this.lastSender = speaker;
        this.messageList.refresh();
        this.layoutInput();
        return appended;
    }

    /**
     * On a width change every bubble re-sets its own text so its wrapping is recomputed. The
     * fields are assigned before layoutInput because it reads them.
     */
    public final void setBounds(int _x, int _y, int _width, int _height) {
        if (this.width != _width) {
            for(int i = 0; i < this.messageList.getItems().size(); ++i) {
                SpeechBubble v;
                (v = (SpeechBubble)this.messageList.getItems().get(i)).setText(v.getText());
            }

            this.messageList.refresh();
        }

        // The editor sits 2 px inside the bottom and sides, at the height it measures for the
        // inner width.
        this.editor.setBounds(_x + 2, _y + _height - 2 - this.editor.measureHeight(_width - 4), _width - 4, this.editor.measureHeight(_width - 4));
        super.x = _x;
        super.y = _y;
        super.width = _width;
        super.height = _height;
        this.layoutInput();
    }

    private void layoutInput() {
        int rowSize;
        // Centres the list horizontally using fitHeight's result as its width; for example, width
        // 240 and result 200 give an x offset of 20. The list fills the height above the editor,
        // below the top margin.
        this.messageList.layout((this.width - (rowSize = this.messageList.fitHeight(this.width)) >> 1) + super.x, super.y + GameSettings.margin, rowSize, this.height - GameSettings.margin - this.editor.height);
        this.messageList.setSelected(true);
    }

    /**
     * Each ServerInfo supplies speaker, text and time through its name, address and timestamp.
     * historyLoaded is set only after the loop, so this first batch never raises unreadCount.
     */
    public final void addMessages(ObjectList messages) {
        for(int i = 0; i < messages.size(); ++i) {
            ServerInfo m;
            this.addMessage((m = (ServerInfo)messages.get(i)).name, m.address, m.timestamp);
        }

        this.historyLoaded = true;
    }
}
