/*
 * Tracks one player's seat on the game screen: avatar, shortened name, running amount, level
 * icons, flag, a countdown bar, two timed text boxes, and lists of tiles, reserve tiles, combos
 * and effects. The Command2 constructor and loadFrom read the seat's attributes. setState picks
 * the side, registers the tile lists with the Board and ends in resetState, whose updatePosition
 * derives every coordinate from the anchor, screen size and Piece metrics. paint draws the fixed
 * parts and then defers to the subclass. paintEffects must run each frame, because it expires
 * effects and moves arrived ones into the stacked list.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.GameSettings;
import com.zalvano.core.Widget;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player bubble (avatar, name, amount, messages and effects)
public abstract class DialogueBubble extends Widget implements ImageReceiver {
    // avatar width
    private int imageWidth = 48;
    // avatar height
    int imageHeight = 48;
    // full player name
    String fullName;
    // info text box
    private SpeechBubble infoBox;
    // message text box
    private MessageBox txtBox;
    // current amount string
    private String amount = "0";
    // display name (shortened on small screens)
    private String nameStr;
    // formatted amount for display
    private String amountStr;
    // subtitle text
    private String subtitle;
    // number of level icons (max 5)
    private int iconCount;
    // layout mode
    char layoutMode;
    // flag icon shown
    boolean flagged;
    // countdown timer running
    boolean timerActive;
    // tiles
    ObjectList tiles;
    // reserve tiles
    ObjectList reserveTiles;
    // combos
    ObjectList combos;
    // countdown timer duration
    private int timerDuration;
    // countdown timer end
    long deadline;
    // message display timeout
    private long messageUntil;
    // info display timeout
    private long infoUntil;
    // effects shown around the bubble
    ObjectList effectList;
    // effects still moving towards the bubble
    private ObjectList incomingEffects;
    // name indices read from command data
    IntList nameIndices = new IntList(3);
    // layout board
    Board board;
    // selected index
    byte selectedIndex;
    // name position and anchor
    private int nameX;
    /**
     * Together with nameAnchor, this is the point passed to font.drawText. Only updatePosition
     * writes it, so it reflects the anchor that was current when updatePosition last ran.
     */
    private int nameY;
    // amount position
    private int amountX;
    private int amountY;
    // name anchor
    private int nameAnchor;
    // amount anchor
    private int amountAnchor;
    // level icon position
    private int iconX;
    private int iconY;
    // text box position
    private int bubbleX;
    /**
     * This is the reference point that showMessage and showInfo align their boxes against, using
     * this.anchor, so each box grows away from the side the seat sits on.
     */
    private int bubbleY;
    // avatar transform
    private int transform = 0;
    // number of stacked messages
    private int messageCount;
    // number of stacked info lines
    private int infoCount;
    // max text box width
    int bubbleWidth;
    // timer blink counter
    private int blink;

    /**
     * This is the ImageReceiver callback that the constructor registers through
     * ImageManager.loadImage. A null image is ignored, so the 48x48 default size stays.
     * Coordinates that updatePosition already computed keep the old size until it runs again.
     */
    public final void setImage(Image image) {
        if (image != null) {
            this.image = image;
            // w = width, h = height
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
    }

    // constructor
    public DialogueBubble() {
    }

    // constructor from command data
    DialogueBubble(Command2 cmd) {
        // add player amount
        this.addAmount(cmd.getAttribute(70));
        // number of level icons
        this.iconCount = Integer.parseInt(cmd.getAttribute(105));
        // if (iconCount > 5) cap at 5
        if (this.iconCount > 5) {
            // Capping the count means paint draws at most five level images. A zero or negative
            // count draws none, because the paint loop exits on its first test.
            this.iconCount = 5;
        }
        // set subtitle
        this.setSubtitle(cmd.getAttribute(113));
        // layout mode
        this.layoutMode = cmd.getAttribute(48).charAt(0);
        // flag
        this.flagged = cmd.getAttribute(36).charAt(0) == '1';
        // full name
        this.fullName = cmd.getAttribute(104);
        // nameStr = display name (truncate if needed on small screen)
        this.nameStr =
                GameSettings.screenWidth < 480 && this.fullName.length() > 10
                        ? new StringBuffer()
                        .append(this.fullName.substring(0, 7)).append("..")
                        .toString() : this.fullName;
        // info box
        this.infoBox = new SpeechBubble();
        // light yellow
        this.infoBox.color = 0x00FFFFB4;
        // effects list
        this.effectList = new ObjectList(6);
        // incoming effects list
        this.incomingEffects = new ObjectList(3);
        // layout controller
        this.board = new Board(3);
        // combo list
        this.combos = new ObjectList(13);
        // tile lists
        this.tiles = new ObjectList(5);
        this.reserveTiles = new ObjectList(3);
        // if (image URL available) load image
        String url;
        // Attribute 86 is optional. When it is present, the image load is queued with this bubble
        // as receiver and arrives later through setImage.
        if ((url = cmd.getAttribute(86)) != null) {
            ImageManager.loadImage(url, this);
            ImageManager.connection.handleBundle((Command2) null);
        }
        // txt box
        this.txtBox = new MessageBox();
        // color white
        this.txtBox.color = 0x00FFFFFF;
    }

    // add to player amount
    final void addAmount(String amount) {
        // amount = amount + added amount
        this.amount = String.valueOf(
                Long.parseLong(this.amount) + Long.parseLong(amount));
        // formatted amount
        this.amountStr = StringUtil.format(this.amount);
    }

    // show message (kept for 2.5 s, up to three lines)
    final void showMessage(String msg) {
        // A null message leaves the current text and its timeout untouched.
        if (msg == null) {
            return;
        }
        // currentTime
        long currentTime;
        // if (currentTime < messageUntil) append to message
        if ((currentTime = GameCore.currentTime()) < this.messageUntil) {
            // While the previous message is still visible, the new text is appended as another
            // line instead of replacing it.
            String info = this.txtBox.getMessage();
            ++this.messageCount;
            // messageCount counts appends since the last reset. From the third append on, the
            // oldest line (everything up to the first newline) is dropped. Trace: "a", then "a\nb"
            // (count 1), then "a\nb\nc" (count 2), then "b\nc\nd" (count 3). The box therefore
            // never shows more than three lines.
            msg = new StringBuffer().append(
                            this.messageCount < 3 ? info : info.substring(info
                                    .indexOf('\n') + 1)).append('\n')
                    .append(msg).toString();
        } else // else reset message count
        {
            // Once the previous message has expired, the new one starts a fresh stack.
            this.messageCount = 0;
        }
        // Each call pushes the expiry 2500 ms past the current time, so a steady stream of
        // messages keeps the box up.
        this.messageUntil = currentTime + 2500L;
        // txtBox text
        this.txtBox.setMessage(msg);
        int w;
        int h;
        // The size is measured against bubbleWidth, which setState or layoutDefault sets per side.
        // alignX/alignY then shift the box so it hangs off bubbleX/bubbleY according to the
        // anchor.
        w = this.txtBox.measureWidth(this.bubbleWidth);
        h = this.txtBox.measureHeight(this.bubbleWidth);
        // position box
        this.txtBox.setBounds(
                this.bubbleX + ByteStream.alignX(this.anchor, 0, w),
                this.bubbleY + ByteStream.alignY(this.anchor, 0, h), w,
                h);
    }

    // show info (kept for 5 s, up to three lines)
    final void showInfo(String msg) {
        if (msg == null) {
            return;
        }
        // currentTime
        long currentTime;
        // if (currentTime < infoUntil) append to info
        if ((currentTime = GameCore.currentTime()) < this.infoUntil) {
            // This mirrors showMessage with its own counter and a 5000 ms window, so info and
            // messages expire independently.
            String info = this.infoBox.getText();
            ++this.infoCount;
            // The same three-line cap applies: from the third append on, the first line is cut off
            // before the new one is added.
            msg = new StringBuffer().append(
                            this.infoCount < 3 ? info : info.substring(info
                                    .indexOf('\n') + 1)).append('\n')
                    .append(msg).toString();
        } else // else reset count
        {
            this.infoCount = 0;
        }
        this.infoUntil = currentTime + 5000L;
        // infoBox text
        this.infoBox.setText(msg);
        int w;
        int h;
        w = this.infoBox.measureWidth(this.bubbleWidth);
        h = this.infoBox.measureHeight(this.bubbleWidth);
        // position info box
        this.infoBox.setBounds(
                this.bubbleX + ByteStream.alignX(this.anchor, 0, w),
                this.bubbleY + ByteStream.alignY(this.anchor, 0, h), w,
                h);
    }

    // set subtitle (formatted)
    final void setSubtitle(String str) {
        // resetState later sets the subtitle to null, which makes paint skip both the subtitle and
        // its background.
        this.subtitle = StringUtil.format(str);
    }

    // handle an event for the given bubble
    abstract void onEvent(int state, DialogueBubble bubble);

    // load from command
    void loadFrom(Command2 cmd) {
        String visibles;
        String timerData;
        // visibles = cmd[21]
        visibles = cmd.getAttribute(21);
        // timerData = cmd[83]
        timerData = cmd.getAttribute(83);
        // Attribute 21 is a '|'-separated list. Each token is converted with Command2.getNameIndex
        // and appended. nameIndices is not cleared here, so repeated calls accumulate entries.
        if (visibles != null) {
            // split string and add name indices
            StringUtil str = new StringUtil(visibles, '|');
            do {
                if (!str.hasNext()) {
                    break;
                }
                this.nameIndices.add(Command2.getNameIndex(str.next()));
            } while (true);
        }
        // if (timerData) setTimer
        if (timerData != null) {
            // Attribute 83 is optional. When it is present, it starts the countdown.
            this.setTimer(timerData);
        }
    }

    // set timer from string "remaining/duration"
    protected void setTimer(String str) {
        // The input is "remaining/duration", in the units of GameCore.currentTime. For example,
        // "3000/10000" gives a deadline of now+3000 and a duration of 10000. Input without '/'
        // makes indexOf return -1, and substring then throws.
        int index = str.indexOf('/');
        int start = Integer.parseInt(str.substring(0, index));
        this.timerDuration = Integer.parseInt(str.substring(index + 1));
        this.deadline = GameCore.currentTime() + start;
        // timerActive also turns the name and amount green in paint. Nothing in this class sets it
        // back to false.
        this.timerActive = true;
        // show countdown deadline
        GameRoomScreen.setDeadline(this.deadline);
    }

    abstract void onTextChanged(String str);

    // check if point is within the avatar
    final boolean containsPoint(int x, int y) {
        // The hit box is the avatar rectangle, inclusive on all four edges. With the default 48x48
        // size, x is accepted from centerX-24 to centerX+24, which is 49 pixels.
        if (this.centerX - (this.imageWidth >> 1) <= x &&
                this.centerX + (this.imageWidth >> 1) >= x &&
                this.centerY - (this.imageHeight >> 1) <= y &&
                this.centerY + (this.imageHeight >> 1) >= y) {
            return true;
        }
        return false;
    }

    // add incoming effect moving towards the bubble
    final void addEffect(Bubble effect) {
        // An incoming effect heads for a point 12 pixels below the avatar centre. paintEffects
        // hands it to addEffectRelative once it stops being alive.
        effect.moveTo(this.centerX, this.centerY + 12);
        this.incomingEffects.add(effect);
    }

    // add visual effect stacked at the bubble
    final void addEffectRelative(Bubble effect) {
        // offset = effect count * titleFont height
        int offset =
                this.effectList.size() * ImageManager.titleFont.getHeight();
        // The offset is computed before adding, so the first effect gets 0, the second gets one
        // title-font height, and so on.
        this.effectList.add(effect);
        effect.anchor = this.anchor;
        // Anchor 17 is TOP|HCENTER, the seat at the top of the screen. Its effects start 12 below
        // the centre and move to centerY-12+offset, stacking downward. The other sides start at
        // the centre and rise to centerY-24-offset. With a 10-pixel title font and two effects
        // already present, the targets are centerY+8 and centerY-44.
        if (this.anchor == 17) {
            effect.setPosition(this.centerX, this.centerY + 12);
            effect.moveTo(this.centerX, this.centerY - 12 + offset);
            return;
        }
        effect.setPosition(this.centerX, this.centerY);
        effect.moveTo(this.centerX, this.centerY - 24 - offset);
    }

    // add particle to effects
    final void addParticle(Piece particle) {
        // The particle is marked detached before it joins effectList. Subtracting half the piece
        // size moves its top-left corner so the piece ends up centred on the avatar.
        particle.detached = true;
        this.effectList.add(particle);
        // centered on the avatar
        particle.moveTo(this.centerX - (Piece.pieceWidth >> 1),
                this.centerY - (Piece.pieceHeight >> 1));
    }

    // paint bubble
    public final void paint(Graphics g) {
        // In layoutMode '1' a flag image is always drawn, on or off. For the top seat it hangs
        // below the avatar's bottom edge (TOP|HCENTER). For other seats it sits above the top edge
        // (BOTTOM|HCENTER).
        if (this.layoutMode == '1') {
            g.drawImage(this.flagged ? ImageManager.flagOnImage : ImageManager
                    .flagOffImage, this.centerX, this.centerY +
                    (this.anchor == 17 ? this.imageHeight >> 1
                            : -(this.imageHeight >> 1)), this.anchor == 17
                    ? 17 : 33);
        } else if (this.flagged) {
            // In the other modes the flag appears only when flagged, drawn BOTTOM|LEFT beside the
            // avatar. For anchor 10 (the right-hand seat) it goes left of the avatar by one flag
            // width; otherwise it goes at the avatar's right edge.
            g.drawImage(ImageManager
                            .flagOnImage, this.centerX + (
                            this.anchor == 10 ?
                                    -(this.imageWidth >> 1) -
                                            ImageManager.flagOnImage
                                                    .getWidth()
                                    : this.imageWidth >> 1),
                    this.centerY +
                            (this.anchor == 17 ? (this.imageHeight >> 1) +
                                    ImageManager.flagOnImage.getHeight()
                                    : -(this.imageHeight >> 1)), 36);
        }
        // if (layoutMode != '2') paint level icons
        if (this.layoutMode != '2') {
            // Each icon is drawn RIGHT|VCENTER at iconX, starting at iconY and moving up one icon
            // height per icon. With three 10-pixel icons, iconY is centerY+15 and the icons centre
            // at centerY+15, centerY+5 and centerY-5.
            Graphics g2 = g;
            int y2 = this.iconY;
            int h = ImageManager.levelImage.getHeight();
            int i = this.iconCount;
            do {
                if (--i < 0) {
                    break;
                }
                g2.drawImage(ImageManager.levelImage, this.iconX,
                        y2, 10);
                y2 -= h;
            } while (true);
        }
        // paint avatar
        if (this.image != null) {
            // The whole image is drawn centred (HCENTER|VCENTER). transform is 2, the MIDP mirror
            // transform, for anchors 17 and 6; otherwise it keeps its starting value.
            g.drawRegion(this.image, 0, 0, this.imageWidth, this.imageHeight,
                    this.transform, this.centerX, this.centerY, 3);
        }
        // set color (timerActive ? green : yellow)
        Graphics g3 = g;
        // The colour is set once, before both the name and the amount, so both use it. The
        // subtitle then switches g3 to its own background colour.
        g3.setColor(timerActive ? 0x0000FF11 : 0x00FFFF00);
        // draw name
        font.drawText(this.nameStr,
                this.nameX, this.nameY, this.nameAnchor, g3);
        // paint amount
        ImageManager.numberFont
                .drawText(this.amountStr, this.amountX, this.amountY,
                        this.amountAnchor, g3);
        // if (subtitle != null) draw subtitle with background
        if (this.subtitle != null) {
            // The subtitle sits one numberFont line plus 2 pixels below the amount. It uses the
            // same amountAnchor and has a dark rounded rectangle 1 pixel larger on each side, so
            // it lines up with the amount on every side.
            int lineH = ImageManager.numberFont.getHeight() + 2;
            int w2 = ImageManager.numberFont.getWidth(this.subtitle);
            g3.setColor(0x00320400);
            g3.fillRoundRect(this.amountX +
                            ByteStream
                                    .alignX(this.amountAnchor, 0, w2) -
                            1,
                    this.amountY + lineH +
                            ByteStream
                                    .alignY(this.amountAnchor, 0, lineH - 2) -
                            1, w2 + 2, lineH, 4, 4);
            ImageManager.numberFont
                    .drawText(this.subtitle, this
                            .amountX, this.amountY + lineH, this
                            .amountAnchor, g3);
        }
        // The subclass overlay is painted last, so it covers everything above.
        this.paintOverlay(g);
    }

    // paint overlay UI elements
    protected abstract void paintOverlay(Graphics g);

    // paint effects (text boxes, effects, incoming effects)
    final void paintEffects(Graphics g) {
        long currentTime = GameCore.currentTime();
        // The info box is painted before the message box, so where they overlap the message
        // appears on top. Each is shown until its timeout has passed.
        if (this.infoUntil >= currentTime) {
            this.infoBox.paint(g);
        }
        if (this.messageUntil >= currentTime) {
            this.txtBox.paint(g);
        }
        // paint effects loop reversed, drop finished ones
        Graphics g2 = g;
        int i = this.effectList.size();
        // The loop walks backwards so that removeAt(i) only shifts entries already visited. A
        // finished effect is still painted once in the frame it is removed.
        while (--i >= 0) {
            Bubble effect;
            (effect = (Bubble) this.effectList.get(i)).paint(
                    g2);
            if (!effect.isAlive()) {
                this.effectList.removeAt(i);
            }
        }
        // paint incoming effects; arrived ones are stacked at the bubble
        int i2 = this.incomingEffects.size();
        do {
            if (--i2 < 0) {
                return;
            }
            Bubble particle;
            (particle =
                    (Bubble) this.incomingEffects.get(i2)).paint(g2);
            if (!particle.isAlive()) {
                this.incomingEffects.removeAt(i2);
                // An arrived incoming effect is not discarded. addEffectRelative repositions it at
                // the avatar and starts its stacking motion, and from then on the effectList loop
                // paints it.
                this.addEffectRelative(particle);
            }
        } while (true);
    }

    abstract Piece createParticle(int id, byte type);

    // paint timer bar (blinks in the last quarter)
    final void paintTimer(Graphics g, int y, int w) {
        // This is the remaining time until deadline. It becomes zero or negative once the deadline
        // has passed.
        int cd = (int) (this.deadline -
                GameCore.currentTime());
        int x;
        // In the last quarter of the duration, blink counts down once per call. Values -1 to -6
        // hide the bar; at -6 it jumps to 6, and 6 down to 0 show it. That gives 6 hidden calls
        // and then 7 visible ones. Earlier in the countdown, blink is reset to 0 and the bar is
        // always drawn.
        if (cd <= this.timerDuration >> 2) {
            if (this.blink <= -6) {
                x = 6;
            } else {
                this.blink = x = this.blink - 1;
            }
        } else {
            x = 0;
        }
        this.blink = x;
        if (this.blink >= 0) {
            // The bar is centred on the avatar. The two side lines are drawn outside the filled
            // body, and x++ moves the inner fill one pixel right of the left line.
            x = this.centerX - (w >> 1);
            w -= 2;
            // frame
            g.setColor(0x00180302);
            g.fillRect(x + 1, y, w, 6);
            g.drawLine(x, y + 1, x++, y + 6 -
                    2);
            g.drawLine(x + w, y + 1, x + w, y +
                    6 - 2);
            if (cd > 0) {
                // filled width: green, yellow, then red
                int filled = cd * w / this.timerDuration;
                g.setColor(filled > w >> 1 ?
                        0x0000FF0C : filled > w >> 2 ?
                        0x00FFFF00 : 0x00FF0000);
                g.fillRect(x, y + 1, filled, 4);
            }
        }
    }

    // update combos
    void updateParticles() {
        // Only the combo pieces are updated here. Effects advance inside paintEffects instead.
        int i = this.combos.size();
        for (; --i >= 0; ) {
            ((Piece) this.combos.get(i)).update();
        }
    }

    // reset state
    final void resetState() {
        // clear lists
        this.combos.clear();
        this.tiles.clear();
        this.reserveTiles.clear();
        // reset selection
        this.selectedIndex = -1;
        this.subtitle = null;
        // Positions are recomputed last, so the current anchor, bubbleWidth and iconCount are
        // used. setState depends on this by calling resetState after changing the anchor.
        this.updatePosition();
    }

    // take the tiles with the given indices out of the tile list
    final ObjectList createParticles(IntList list) {
        ObjectList result = new ObjectList(list.size());
        // Piece.searchKey is one static object used as the lookup key. It is overwritten on every
        // pass, so its slot and index end up holding the first entry of the list.
        Piece key = Piece.searchKey;
        int slot = list.size();
        // The list is walked from its end, so the result holds the removed pieces in reverse order
        // of the given indices. Each removed piece gets code 49 before it is returned.
        for (; --slot >= 0; ) {
            key.slot = key.index = list.get(slot);
            Piece piece;
            (piece = (Piece) this.tiles.remove(key)).setCode((byte) 49);
            result.add(piece);
        }
        return result;
    }

    /**
     * The hooks onEvent, onTextChanged, createParticle, onStateChanged and applyAction are left to
     * subclasses. None of them is called anywhere in this class.
     */
    abstract void onStateChanged(int state);

    // default layout
    public void layoutDefault() {
        // For the bottom seat the text box is a third of the screen wide. Only tiles and reserve
        // tiles are registered with the board; combos are not.
        this.bubbleWidth = GameSettings.screenWidth / 3;
        this.board.addGroup(this.tiles);
        this.board.addGroup(this.reserveTiles);
    }

    abstract void applyAction(ObjectList tiles, int command);

    // compute positions for the current anchor
    final void updatePosition() {
        // Anchor 6 is LEFT|VCENTER, the left-hand seat. The avatar touches the left edge and is
        // centred vertically, and the board origin is the middle of the left edge. Addition binds
        // tighter than shift, so bubbleX is (pieceGap+1)*2, for example 8 when pieceGap is 3.
        if (this.anchor == 6) {
            this.centerX = this.imageWidth >> 1;
            this.bubbleX = Piece.pieceGap + 1 << 1;
            this.bubbleY = this.centerY =
                    GameSettings.screenHeight >> 1;
            this.board.setOrigin(0, this.centerY);
        } else if (this.anchor == 17) {
            this.bubbleX = this.centerX =
                    GameSettings.screenWidth >> 1;
            this.centerY = this.imageHeight >> 1;
            this.bubbleY = 2 + Piece.pieceOffset << 1;
            this.board.setOrigin(this.centerX, 0);
        } else if (this.anchor == 10) {
            this.centerX =
                    GameSettings.screenWidth - (this.imageWidth >> 1);
            this.bubbleX = GameSettings.screenWidth -
                    Piece.pieceWidth;
            this.bubbleY = this.centerY = GameSettings.screenHeight >> 1;
            this.board.setOrigin(
                    GameSettings.screenWidth, this.centerY);
        } else {
            this.bubbleX = this.centerX =
                    GameSettings.screenWidth >> 1;
            // The bottom seat also writes TilePuzzleScreen.baseY. Both values sit two thirds of a
            // piece height above GameRoomScreen.bottomLimit, so 20 pixels when pieceHeight is 30.
            this.bubbleY = TilePuzzleScreen.baseY =
                    GameRoomScreen.bottomLimit - (Piece.pieceHeight << 1) / 3;
            this.centerY = GameSettings.screenHeight - (this.imageHeight >> 1);
            this.board.setOrigin(
                    this.centerX, TilePuzzleScreen.baseY - Piece.pieceOffset + Piece.pieceHeight);
        }
        // iconY is shifted down by half the full icon stack, because paint draws the icons upward
        // from it.
        this.iconY = this.centerY + (ImageManager.levelImage
                .getHeight() * this.iconCount >> 1);
        // Icons are drawn with a RIGHT anchor. On the left seat this puts them just right of the
        // avatar, and elsewhere just left of it.
        this.iconX = this.centerX + (this.anchor ==
                6 ? (this.imageWidth >> 1) +
                ImageManager.levelImage.getWidth() : -(this
                .imageWidth >> 1));
        // In layoutMode '2', game types 1 and 3 and game types 4 to 6 use their own layouts and
        // return early. Any other type falls through to the common layout below. A gameType that
        // is not numeric makes parseInt throw.
        if (this.layoutMode == '2') {
            switch (Integer.parseInt(GameRoomScreen.gameType)) {
                case 1:
                case 3:
                    this.amountAnchor = 20;
                    this.amountY = this.centerY +
                            (this.imageHeight >> 1);
                    switch (this.anchor) {
                        case 6:
                            this.nameAnchor = 10;
                            this.amountX = 1;
                            // Shift binds weaker than subtraction, so this is (screenWidth -
                            // pieceHeight - 4)/2. With width 240 and pieceHeight 30 it gives 103.
                            // The right seat's 137 mirrors it, so the two names flank the screen
                            // centre.
                            this.nameX =
                                    GameSettings.screenWidth -
                                            Piece.pieceHeight - 4 >> 1;
                            this.nameY = GameSettings
                                    .screenHeight >> 1;
                            return;
                        case 10:
                            this.amountX =
                                    GameSettings.screenWidth - 1;
                            this.nameAnchor = 6;
                            this.amountAnchor = 24;
                            this.nameX =
                                    GameSettings.screenWidth +
                                            Piece.pieceHeight + 4 >> 1;
                            this.nameY = GameSettings
                                    .screenHeight >> 1;
                            // For the right seat only, the text box is pulled in by one more
                            // pieceGap.
                            this.bubbleX -= Piece.pieceGap;
                            return;
                        default: {
                            this.amountY = this.centerY;
                            this.amountX = GameSettings.screenWidth +
                                    this.imageWidth >> 1;
                            this.nameAnchor = this.anchor;
                            this.nameX = GameSettings.screenWidth >> 1;
                            // The name row is the larger of half of (height - pieceWidth - font
                            // height) and pieceOffset+pieceHeight. The top seat measures it from
                            // the top, and the bottom seat mirrors it from the bottom edge.
                            int max = Math.max(
                                    GameSettings.screenHeight -
                                            Piece.pieceWidth -
                                            font.getHeight() >> 1,
                                    Piece.pieceOffset +
                                            Piece.pieceHeight);
                            this.nameY = this.anchor ==
                                    17 ? max :
                                    GameSettings.screenHeight -
                                            max;
                            return;
                        }
                    }
                case 4:
                case 5:
                case 6:
                    // In this family the name and amount use the seat's own anchor, and the amount
                    // sits below the name.
                    this.amountAnchor = this.nameAnchor =
                            this.anchor;
                    switch (this.anchor) {
                        case 6:
                            this.nameX = Piece.pieceWidth + 2;
                            this.nameY = this.centerY;
                            this.amountY = this.nameY +
                                    (font.getHeight() +
                                            ImageManager.numberFont
                                                    .getHeight() >>
                                            1);
                            break;
                        case 10:
                            this.nameX =
                                    GameSettings.screenWidth -
                                            (Piece.pieceWidth + 2);
                            this.nameY = this.centerY;
                            this.amountY = this.nameY +
                                    (font.getHeight() +
                                            ImageManager.numberFont
                                                    .getHeight() >>
                                            1);
                            break;
                        case 17:
                            this.nameY = Piece.pieceHeight;
                            this.nameX = this.centerX;
                            this.amountY = this.nameY +
                                    font.getHeight();
                            break;
                        default:
                            // The bottom seat overrides the bubbleY and baseY set earlier, placing
                            // both one full piece height above bottomLimit.
                            this.bubbleY =
                                    TilePuzzleScreen.baseY =
                                            GameRoomScreen.bottomLimit -
                                                    Piece.pieceHeight;
                            this.nameX = this.centerX;
                            this.nameY =
                                    GameSettings.screenHeight -
                                            (Piece.pieceHeight + (ImageManager.numberFont
                                                    .getHeight() <<
                                                    1));
                            this.amountY =
                                    this.nameY +
                                            ImageManager.numberFont
                                                    .getHeight();
                            break;
                    }
                    this.amountX = this.nameX;
                    return;
                default:
                    break;
            }
        }
        // The common layout draws the name TOP|LEFT, or TOP|RIGHT for the right seat, so text runs
        // inward from the screen edge. The side seats put the name just below the avatar. The top
        // and bottom seats put it at the avatar's right edge, one font height above the centre.
        this.nameAnchor = 20;
        switch (this.anchor) {
            case 6:
                this.nameX = 1;
                this.nameY = this.centerY +
                        (this.imageHeight >> 1);
                break;
            case 10:
                this.nameAnchor = 24;
                this.nameX =
                        GameSettings.screenWidth - 1;
                this.nameY = this.centerY +
                        (this.imageHeight >> 1);
                break;
            case 17:
                this.nameX = GameSettings.screenWidth +
                        this.imageWidth >> 1;
                this.nameY = this.centerY -
                        font.getHeight();
                break;
            default:
                this.nameX = GameSettings.screenWidth +
                        this.imageWidth >> 1;
                this.nameY = this.centerY -
                        font.getHeight();
                break;
        }
        // The amount shares the name's anchor and x, one font line plus 1 pixel lower.
        this.amountAnchor = this.nameAnchor;
        this.amountX = this.nameX;
        this.amountY = this.nameY + font.getHeight() +
                1;
    }

    // set anchor side and rebuild layout
    public final void setState(int state) {
        Board board =
                this.board;
        // The anchor and board.mode are always set together, so the board's mode matches the side
        // the bubble is laid out for.
        this.anchor = state;
        board.mode = state;
        switch (state) {
            // The top and left seats mirror the avatar and register combos, reserve tiles and
            // tiles in that order. The right seat registers the same groups in reverse. The order
            // of addGroup calls is the only difference between them.
            case 17:
                this.transform = 2;
                this.board.addGroup(this.combos);
                this.board.addGroup(
                        this.reserveTiles);
                this.board.addGroup(this.tiles);
                this.bubbleWidth = GameSettings.screenWidth / 3;
                break;
            case 6:
                this.transform = 2;
                this.board.addGroup(this.combos);
                this.board.addGroup(
                        this.reserveTiles);
                this.board.addGroup(
                        this.tiles);
                this.bubbleWidth =
                        GameSettings.screenWidth >> 2;
                break;
            case 10:
                this.board.addGroup(this.tiles);
                this.board.addGroup(
                        this.reserveTiles);
                this.board.addGroup(this.combos);
                this.bubbleWidth = GameSettings.screenWidth >> 2;
                break;
            default:
                this.layoutDefault();
                break;
        }
        // resetState runs last so that updatePosition sees the new anchor and bubbleWidth. Calling
        // it earlier would leave coordinates laid out for the previous side.
        this.resetState();
    }
}
