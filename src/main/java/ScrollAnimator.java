/**
 * Moves offset by 2 at most once per 25 ms of GameCore time, bouncing between maxOffset (screen
 * width / 16) and contentSize - viewSize - maxOffset. For example, content 50, view 100 and
 * maxOffset 10 give the range [-60, 10]. reset restarts at 0, moving in the negative direction.
 */
public final class ScrollAnimator
{
    private int offset = 0;
    private int velocity = -2;
    private long lastTime = 0;
    private static int maxOffset = GameView.screenWidth >> 4;

    // scrolling animation like scroller component on webpage
    public final int advanceOffset(int contentSize, int viewSize)
    {
        if (GameCore.getLastTime() - lastTime > 25l) {
            this.offset += velocity;
            if (offset > maxOffset) {
                offset = maxOffset;
                velocity = -2;
            }
            else if (offset < contentSize - viewSize - maxOffset) {
                offset = contentSize - viewSize - maxOffset;
                velocity = 2;
            }
            lastTime = GameCore.getLastTime();
        }
        return offset;
    }

    public final void reset()
    {
        offset = 0;
        velocity = -2;
    }
}
