/**
 * One line of laid-out items: append adds an item's width to weight and raises height for an Icon
 * to fit smileys, and wrapIfOverflow, when weight plus the next width exceeds maxWidth, adds this
 * run to runs and returns a new one.
 */
final class LayoutRun
{
    short weight;
    byte height=(byte)Widget.theme.getLineHeight();
    ObjectList items=new ObjectList();

    public LayoutRun() {
    }

    public final LayoutRun wrapIfOverflow(int charWidth,int maxWidth,ObjectList runs) {
        if(weight+charWidth>maxWidth) {
            runs.add(this);
            return new LayoutRun();
        }
        else return this;
    }

    public final LayoutRun append(Object item,int width) {
        items.add(item);
        if(item instanceof Icon) {
           height=(byte)Math.max(Widget.theme.getLineHeight(),ChatText.smileyHeight);
        }
        weight+=width;
        return this;
    }
}
