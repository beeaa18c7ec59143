/*
 * Menu entry that shows one row of card images built from a comma-separated id list. The size
 * methods reserve the row width plus a small margin, and paint fills a background that depends on
 * focus, centres the cards, then places and draws each one.
 */
import javax.microedition.lcdui.Graphics;

// Mục menu hiển thị một dải thẻ
final class ItemStrip extends MenuItem
{
    private ObjectList itemList;
    private ListLayout itemBar;

    // ids: danh sách mã thẻ phân cách bởi ','
    ItemStrip(String name, String ids, Command2 cmd)
    {
        super(name, cmd);
        Tokenizer tokens = new Tokenizer(ids, ',');
        this.itemList = new ObjectList(4);
        String token;
        while ((token = tokens.nextToken()) != null)
        {
            this.itemList.add(new CardSprite(Integer.parseInt(token)));
        }
        this.itemBar = new ListLayout(1);
        this.itemBar.addRow(this.itemList);
    }
    public final int measureWidth(int maxWidth)
    {
        // One card width per id plus 1 px on each side; maxWidth is ignored.
        return this.itemList.size() * CardSprite.imageWidth + 2;
    }
    public final int measureHeight(int maxWidth)
    {
        return CardSprite.imageHeight + 4;
    }
    public final void paint(Graphics g)
    {
        g.setColor(this.focused ? 9830400 : 16777140);
        g.fillRect(this.x, this.y, this.width, this.height);

        int mq = this.itemList.size();
        // The next line subtracts before it shifts, so x is (width - k) / 2 from the left edge: a
        // width of 100 with three 20 px cards gives this.x + 19.
        int k = mq * CardSprite.imageWidth;
        // Căn giữa dải thẻ theo chiều ngang
        int x= (width - k >>1) + this.x - 1;
        int y = this.y + 2;
		CardSprite lf;
        for (int msg=0; msg < mq;msg++)
        {
		   lf = (CardSprite)this.itemList.get(msg);
            lf.setPosition(x, y);
            lf.setLocation(x, y);
            x += CardSprite.imageWidth;
            lf.paint(g);
        }
    }
}
