/*
 * Drives one bubble's card display on top of DialogueBubble. Card Pieces are kept in three groups
 * that the sequencer draws in registration order. onTextChanged rebuilds the buttons group from a
 * state string while reusing existing pieces, and onEvent moves a card from another bubble onto
 * this one. paintOverlay draws the selection marker, the cards and, while highlighted, a timer.
 */
package unnamed;

import com.zalvano.core.GameSettings;
import javax.microedition.lcdui.Graphics;

final public class ItemSprite extends DialogueBubble {
    public ItemSprite(Command2 data) {
        super(data);
        String value;
        if ((value = data.getAttribute(112)) != null) {
            // Attribute 112 must be a byte-sized number or parseByte throws; it selects the marker
            // drawn by paintOverlay.
            this.selectedIndex = Byte.parseByte(value);
        }

    }

    final Piece createParticle(int templateId, byte type) {
        // Sprite type 6 starts new cards one card width off the left edge; other types start at
        // the bubble's x, half a card above its layout point.
        return Piece.createAt(templateId, this.spriteType == 6 ? -Piece.cardWidth : this.layoutX, this.layoutY - (Piece.cardHeight >> 1));
    }

    final void addToGroup(ObjectList group, int kind) {
        // Kind 50 goes to items, 51 and 52 to buttons, and anything else to panels.
        switch(kind) {
            case 50:
                this.items.addAll(group);
                return;
            case 51:
            case 52:
                this.buttons.addAll(group);
                return;
            default:
                this.panels.addAll(group);
        }
    }

    public final void layoutDefault() {
        // The registration order panels, items, buttons decides the order in which the sequencer
        // handles the groups.
        this.sequencer.addGroup(this.panels);
        this.sequencer.addGroup(this.items);
        this.sequencer.addGroup(this.buttons);
        this.maxBoxWidth = GameSettings.screenWidth / 3;
    }

    final void onTextChanged(String text) {
        if (text == null) {
            return;
        }

        // groups are separated by '#': a type digit, then comma-separated card entries
        ObjectList updated = new ObjectList(13);
        // The first three characters are skipped. In each '#' group, character 0 is the type digit
        // and cards start at index 2. Each card token must contain '.' (46), and only the number
        // before it is used.
        StringUtil groups = new StringUtil(text.substring(3), '#');
        Piece probe = Piece.scratchCard;

        while(groups.hasMoreTokens()) {
            String group;
            byte type = (byte)((group = groups.nextToken()).charAt(0) - 48);
            StringUtil cards = new StringUtil(group.substring(2), ',');

            while(cards.hasMoreTokens()) {
                String card;
                int dot = (card = cards.nextToken()).indexOf(46);
                probe.cardValue = probe.cardSuit = Integer.parseInt(card.substring(0, dot));
                Piece piece;
                // A matching piece already in buttons is taken out and retyped; otherwise a new
                // face-up piece in state 48 is made at the start position. Unmatched old pieces
                // stay in buttons, and the updated ones are appended after them.
                if ((piece = (Piece)this.buttons.remove(probe)) == null) {
                    (piece = Piece.createWithState(probe.cardValue, type, (byte)48, true)).setPosition(this.spriteType == 6 ? -Piece.cardWidth : this.layoutX, this.layoutY - (Piece.cardHeight >> 1));
                } else {
                    piece.typeCode = type;
                }

                updated.add(piece);
            }
        }

        this.buttons.addAll(updated);
    }

    final void onStateChanged(int step) {
        if (this.messages.advance(step)) {
            this.highlighted = false;
            this.expireTime = 0L;
            this.messages.reset();
        }

    }

    /**
     * Finds the piece in source whose value or suit equals cardValue (scratchCard keeps its last
     * suit), moves it onto this bubble and sets state 50, which shows normalImage. source must
     * hold such a piece.
     */
    final void onEvent(int cardValue, DialogueBubble source) {
        Piece.scratchCard.cardValue = cardValue;
        Piece piece;
        (piece = (Piece)source.buttons.get(source.buttons.indexOf(Piece.scratchCard))).setPosition(this.layoutX, this.layoutY);
        piece.setFaceState((byte)50);
    }

    protected final void paintOverlay(Graphics g) {
        if (this.selectedIndex >= 0) {
            // Index 2 draws the text Ok centred; any other non-negative index draws xamImage; a
            // negative index draws nothing.
            if (this.selectedIndex == 2) {
                ImageManager.bodyFont.drawText("Ok", this.layoutX, this.layoutY, 3, g);
            } else {
                g.drawImage(ImageManager.xamImage, this.layoutX, this.layoutY, 3);
            }
        }

        if (this.spriteType != 17 && this.spriteType != 33) {
            this.sequencer.paintOverlay(g);
        } else {
            this.sequencer.paint(g);
        }

        if (this.highlighted) {
            // Precedence makes the first offset (8 + height) >> 1, so with height 40 the timer
            // sits 24 pixels below centre for type 17 and 26 above otherwise.
            this.paintTimer(g, this.layoutY + (this.spriteType == 17 ? 8 + this.height >> 1 : -6 - (this.height >> 1)), 48);
        }

    }
}
