/*
 * Base for list screens shown one page at a time. loadParams reads offset, stride and total from a
 * message. previousPage and nextPage compute a new offset and pass it, with screenId and slot, to
 * the subclass's showPage. Pages turn on horizontal swipes, on key codes -2 and -5, and on message
 * events. buildPageLabel renders the page number over the page count, and beginLoading and
 * endLoading pause and resume MainGameCanvas.
 */
package unnamed;

import com.zalvano.core.GameSettings;
import com.zalvano.core.MenuItem;

public abstract class PagedListScreen
        extends GameSettings {
    protected int slot;
    protected int pageSize;
    protected int total;
    protected int offset;
    protected int stride;
    private int pressX;
    private int pressY;
    private boolean swipeHandled;
    protected String label;
    protected int screenId;
    protected MenuItem selectedItem;
    public Container itemList;
    protected ObjectList items;

    public PagedListScreen() {
        this.label = "";
        this.pageSize = 10;
        this.itemList = new PagedList(new ObjectList(10));
        this.pressX = -1;
        this.pressY = -1;
        this.items = new ObjectList();
    }

    // A horizontal swipe turns the page.
    public void onPointer(final byte b, final int n, final int n2) {
        if (b == 20) {
            this.pressX = n;
            this.pressY = n2;
            this.swipeHandled = false;
            return;
        }
        // A release turns at most one page per press, and only if the pointer drifted less than 50
        // px vertically. Example: press at (100, 200) and release at (190, 210) give dx 90 > 80,
        // so the previous page is shown.
        if (b == 21 && !this.swipeHandled && Math.abs(this.pressY - n2) < 50) {
            if (n - this.pressX > 80) {
                this.swipeHandled = true;
                this.previousPage();
                return;
            }
            if (n - this.pressX < -80) {
                this.swipeHandled = true;
                this.nextPage();
            }
        }
    }

    public final void setScreenId(final int screenId) {
        this.screenId = screenId;
        this.offset = 0;
        this.total = 0;
        this.stride = 0;
        // Because total has just been reset to 0, the title here is always "0/0".
        super.title = this.buildPageLabel();
    }

    public final void loadParams(final Message message) {
        // Each attribute must hold an integer; otherwise Integer.parseInt throws.
        this.total = Integer.parseInt(message.getAttribute(101));
        this.stride = Integer.parseInt(message.getAttribute(75));
        this.offset = Integer.parseInt(message.getAttribute(95));
    }

    public abstract void showPage(final int p0, final int p1, final int p2, final String p3);

    protected final void previousPage() {
        if (this.offset == 0) {
            return;
        }
        final String s = "Trang tr\u01b0\u1edbc";
        // Steps back pageSize items but never below 0. Example: offset 5 with pageSize 10 gives 0.
        this.showPage(this.screenId, Math.max(this.offset - this.pageSize, 0), this.slot, s);
    }

    protected final void nextPage() {
        final String s = "Trang ti\u1ebfp";
        int newOffset = this.offset;
        // At the last page the offset wraps to 0, unless it is already 0, in which case nothing is
        // requested. Example: with total 25 and stride 10, offset 10 gives 20 and offset 20 gives
        // 0.
        if (this.offset + this.stride >= this.total) {
            if (this.offset == 0) {
                return;
            }
            newOffset = 0;
        } else if (newOffset + this.stride < this.total) {
            newOffset += this.stride;
        }
        this.showPage(this.screenId, newOffset, this.slot, s);
    }

    public boolean onKeyCode(final int n) {
        if (n == -2) {
            this.previousPage();
            return true;
        }
        if (n == -5) {
            this.nextPage();
            return true;
        }
        if (n == -21) {
            // onHome runs, but the key is still reported as unhandled.
            this.onHome();
        }
        return false;
    }

    public boolean onMessage(final Message message) {
        switch (message.eventType) {
            case -1021: {
                this.selectedItem = message.source;
                // Records the message's source and forwards pseudo key -8 to onKeyCode, which this
                // class leaves unhandled.
                return this.onKeyCode(-8);
            }
            case -1005: {
                this.showPage(this.screenId, this.offset, this.slot, "\u0110ang t\u1ea3i d\u1eef li\u1ec7u ");
                return true;
            }
            case -11: {
                this.refresh();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public abstract void refresh();

    protected void addItems(final Message message, final boolean b) {
        if (b) {
            this.items.pop();
        }
        // When b is set, the last stored message is replaced instead of a new one being appended.
        this.items.add(message);
    }

    public final void selectIndex(final String s) {
        if (s != null && s.length() > 0 && this.itemList.getItems().size() > 0) {
            // An index past the end is clamped to the last item; a non-numeric s makes parseInt
            // throw.
            this.itemList.setSelectedIndex(Math.min(Integer.parseInt(s), this.itemList.getItems().size() - 1));
        }
    }

    protected String buildPageLabel() {
        if (this.total == 0) {
            return "0/0";
        }
        // Both numbers are ceiling divisions by pageSize. Example: offset 10, stride 10, total 25
        // and pageSize 10 give "2/3".
        return new StringBuffer().append("").append((this.offset + this.stride) / this.pageSize + (((this.offset + this.stride) % this.pageSize == 0) ? 0 : 1)).append("/")
                .append(this.total / this.pageSize + ((this.total % this.pageSize == 0) ? 0 : 1)).append("").toString();
    }

    public abstract void onHome();

    public final void beginLoading() {
        MainGameCanvas.setPaused(true);
    }

    public final void endLoading() {
        MainGameCanvas.setPaused(false);
    }
}
