/*
 * A menu item that draws a single row of pieces. The constructor turns a comma-separated list of
 * integer keys into pieces via Piece.forKey and hands the list to a one-row Board. The measure
 * methods size the item from the piece count, and paint fills the background and centres the row
 * inside the item's bounds.
 */
package unnamed;

import com.zalvano.core.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class ItemStripWidget extends MenuItem {
    private ObjectList items;
    private Board rowLayout;

    ItemStripWidget(final String s, final String s2, final Message message) {
        super(s, message);
        final StringUtil stringUtil = new StringUtil(s2, ',');
        this.items = new ObjectList(4);
        String s3;
        while ((s3 = stringUtil.next()) != null) {
            // A token that is not a plain integer makes Integer.parseInt throw and aborts
            // construction.
            this.items.add(Piece.forKey(Integer.parseInt(s3)));
        }
        (this.rowLayout = new Board(1)).setItems(this.items);
    }

    public final int measureWidth(final int n) {
        // Example: three pieces 20 px wide give 3 * 20 + 2 = 62.
        return this.items.size() * Piece.pieceWidth + 2;
    }

    public final int measureHeight(final int n) {
        return Piece.pieceHeight + 4;
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(this.highlighted ? 9830400 : 16777140);
        graphics.fillRect(super.x, super.y, super.width, super.height);
        final int count = this.items.size();
        final int stripWidth = count * Piece.pieceWidth;
        // pieces are centred horizontally
        int n = (super.width - stripWidth >> 1) + super.x - 1;
        final int n2 = super.y + 2;
        for (int i = 0; i < count; ++i) {
            final Piece piece;
            (piece = (Piece) this.items.get(i)).placeAt(n, n2);
            piece.moveTo(n, n2);
            n += Piece.pieceWidth;
            piece.paint(graphics);
        }
    }
}
