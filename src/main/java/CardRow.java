/*
 * A list item that parses comma-separated card ids into cards and draws them side by side,
 * centered on a background whose color shows focus. Its size is the cards' total width plus 2 and
 * one card height plus 4.
 */
import javax.microedition.lcdui.Graphics;

final class CardRow extends BaseItem
{

    private ObjectList cards;
    private ScoreBoard cardLayout;

    /**
     * Ids are read until the tokenizer returns null; a one-row ScoreBoard holds the same list.
     */
    CardRow(String s, String s1, Localizer localizer)
    {
        super(s, localizer);
        Tokenizer tokenizer = new Tokenizer(s1, ',');
        cards = new ObjectList(4);
        String s2;
        while ((s2 = tokenizer.nextToken()) != null)
        {
            cards.add(new Card(Integer.parseInt(s2)));
        }
        cardLayout = new ScoreBoard(1);
        cardLayout.addRow(cards);
    }

    public final int measureWidth(int i)
    {
        return cards.size() * Card.CARD_WIDTH + 2;
    }

    public final int measureHeight(int i)
    {
        return Card.CARD_HEIGHT + 4;
    }

    public final void render(Graphics graphics)
    {
        graphics.setColor(focused ? 0x960000 : 0xffffb4);
        graphics.fillRect(left, top, width, height);
        int size;
        int rowWidth = (size = cards.size()) * Card.CARD_WIDTH;
        // Centers the row; each card gets both its target and its position, so it is drawn in
        // place at once.
        int x = (width - rowWidth >> 1) + left - 1;
        int y = top + 2;
        for (int index = 0; index < size; index++)
        {
            Card card;
            (card = (Card)cards.get(index)).setTarget(x, y);
            card.setPosition(x, y);
            x += Card.CARD_WIDTH;
            card.render(graphics);
        }

    }
}
