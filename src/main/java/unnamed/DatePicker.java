/*
 * Edits a date given as a "day-month-year" string through three parts: a day drop-down, a month
 * drop-down and a four-digit year text box. The parts array holds them in focus order, and keys or
 * pointer events go to the focused part before the stored day, month and year are synced. The day
 * list is rebuilt, and the day clamped, whenever the month changes or focus leaves the year box,
 * so February follows the typed year. getValue joins the selected labels only while the year lies
 * between 1970 and the current year.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import com.zalvano.core.GameSettings;

public final class DatePicker extends com.zalvano.core.MenuItem {

    /**
     * When set and the screen is wider than 240, the parts start at a fixed quarter-screen column
     * instead of right after the title.
     */
    boolean compact;
    private DropDown dayList;
    private DropDown monthList;
    private VietnameseTextBox yearField;
    private int day;
    private int month;
    private int year;
    /**
     * 0 is the day list, 1 the month list and 2 the year box; it indexes parts.
     */
    private int focusIndex = 0;
    /**
     * Same order as focusIndex; slot 0 is swapped for each new day list built by updateDays.
     */
    private com.zalvano.core.MenuItem[] parts;

    /**
     * Splits str2 at its first two hyphens, so "5-2-2000" gives day 5, month 2, year 2000;
     * Math.max raises values to at least 1, 1 and 1970 but sets no upper bound, and non-numeric
     * text throws NumberFormatException.
     */
    public DatePicker(String str, String str2, Command2 command) {
        int i = str2.indexOf("-");
        int j = str2.indexOf("-", i + 1);
        this.day = Math.max(Integer.parseInt(str2.substring(0, i)), 1);
        this.month = Math.max(Integer.parseInt(str2.substring(i + 1, j)), 1);
        this.year = Math.max(Integer.parseInt(str2.substring(j + 1)), 1970);
        this.monthList = new DropDown(new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"}, "");
        this.monthList.selectedIndex = this.month - 1;
        this.yearField = new VietnameseTextBox(null, null, command, 1, 4, 0, false);
        this.yearField.setText(this.year + "");
        // Runs while parts is still null, so it only builds dayList; parts then takes that list as
        // slot 0.
        updateDays();
        this.parts = new com.zalvano.core.MenuItem[]{this.dayList, this.monthList, this.yearField};

        this.title = str;
    }

    @Override
    public final void setActive(boolean value) {
        super.setActive(value);
        // Focus leaving the year box can change February's length, so the day list is rebuilt.
        if (this.focusIndex == 2 && !value) {
            updateDays();
        }
        this.parts[this.focusIndex].setActive(value);
    }

    @Override
    public final boolean isChanged() {
        // The year box reports edits through isRepaintNeeded rather than isChanged.
        return this.dayList.isChanged() || this.monthList.isChanged() || this.yearField.isRepaintNeeded();
    }
    private static final int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Builds a fresh list labelled "01" up to the month's length, keeping the day selected when it
     * still fits, and moves it into the old list's bounds and into parts[0].
     */
    private void updateDays() {
        int daysInMonth = DAYS_PER_MONTH[this.month - 1];
        if (this.month == 2) {
            try {
                int year = Integer.parseInt(this.yearField.getText());
                // Gregorian rule: 1900 gives 28, 2000 gives 29, 2024 gives 29, 2023 gives 28;
                // this.year is only refreshed in this branch.
                daysInMonth = ((year % 4 == 0 && year % 100 != 0) || (year % 100 == 0 && year % 400 == 0)) ? 29 : 28;
                this.year = year;
            } catch (Exception ex) {
                // Unparsable year text keeps the longest February and leaves this.year as it was.
                daysInMonth = 29;
            }
        }
        this.dayList = new DropDown(null);
        for (int i = 0; i < daysInMonth; i++) {
            String day = (i < 9 ? "0" : "") + (i + 1);
            this.dayList.addItem(day);
        }
        // Clamps the day, so day 31 becomes 30 when the month turns to April.
        this.day = daysInMonth < this.day ? daysInMonth : this.day;
        this.dayList.selectedIndex = this.day - 1;
        // parts is null only during construction.
        if (this.parts != null) {
            this.dayList.setBounds(this.parts[0].x, this.parts[0].y, this.parts[0].width, this.parts[0].height);
            this.parts[0] = this.dayList;
        }
    }

    @Override
    public final boolean contains(int x, int y) {
        return this.dayList.contains(x, y) || this.monthList.contains(x, y) || this.yearField.contains(x, y);
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(16777215);
        Bubble.drawText(this.title, this.x + 2, this.y + (this.height >> 1), 6, g);
        // Parts are laid out left to right after the title, with gaps of 5 and 14 pixels.
        int right = this.x + 2 + Bubble.textWidth(this.title);
        if (this.compact && GameSettings.screenWidth > 240) {
            right = (GameSettings.screenWidth >> 2) - 8 + this.x;
        }
        this.dayList.setBounds(right, this.y, this.dayList.preferredWidth(0), this.dayList.itemHeight(0));
        this.dayList.paint(g);
        right += this.dayList.width + 5;
        this.monthList.setBounds(right, this.y, this.monthList.preferredWidth(0), this.monthList.itemHeight(0));
        this.monthList.paint(g);
        right += this.monthList.width + 14;
        // The year box is as wide as six zero glyphs.
        this.yearField.setBounds(right, this.y, Bubble.textWidth("000000"), this.yearField.itemHeight(0));
        this.yearField.paint(g);
    }

    @Override
    public final boolean handleKeyCode(int keyCode) {
        // The focused part gets the key first; if it consumes it, the stored fields are synced
        // with the part.
        if (this.parts[this.focusIndex].handleKeyCode(keyCode)) {
            if (this.focusIndex == 0 && this.dayList.selectedIndex + 1 != this.day) {
                this.day = this.dayList.selectedIndex + 1;
            }
            if (this.focusIndex == 1) {
                if (this.monthList.selectedIndex + 1 != this.month) {
                    this.month = this.monthList.selectedIndex + 1;
                    updateDays();
                }
            } else if (this.focusIndex == 2 && !this.yearField.getText().equals("" + this.year)) {
                updateDays();
            }
            return true;
        }
        // Previous field
        if (keyCode == -2) {
            // Wraps backward, so focus 0 moves to 2; key -5 below wraps 2 forward to 0.
            setFocus((this.focusIndex + 3 - 1) % 3);
            return true;
        }
        // Next field
        if (keyCode == -5) {
            setFocus((this.focusIndex + 1) % 3);
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleKey(byte event, int x, int y) {
        // For event 20, focus first moves to the part under the point, so the event goes to that
        // part.
        if (event == 20) {
            for (int i = 0; i < 3; i++) {
                if (parts[i].contains(x, y)) {
                    setFocus(i);
                    break;
                }
            }
        }
        // Unlike handleKeyCode, this path does not compare the year text.
        if (parts[focusIndex].handleKey(event, x, y)) {
            if (focusIndex == 0 && dayList.selectedIndex + 1 != day) {
                day = dayList.selectedIndex + 1;
            }
            if (focusIndex == 1) {
                if (monthList.selectedIndex + 1 != month) {
                    month = monthList.selectedIndex + 1;
                    updateDays();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Deactivates the old part and rebuilds the days when leaving the year box, and only then
     * activates the new part, so moving to part 0 activates the freshly built day list.
     */
    private void setFocus(int part) {
        if (part == focusIndex) {
            return;
        }
        parts[focusIndex].setActive(false);
        if (focusIndex == 2) {
            updateDays();
        }
        parts[part].setActive(true);
        focusIndex = part;
    }

    /**
     * With i = 200 and a text height of 18, the result is (200 << 16) | 30.
     */
    protected final int computeSize(int i) {
        if (needsLayout(i)) {
            int bubbleHt = Bubble.textHeight() + 12;
            // Width in the upper 16 bits, height in the lower bits
            packedSize = i << 16 | bubbleHt;
            applyWidth(i);
        }
        return packedSize;
    }

    /**
     * Gives strings such as "05-02-2000" from the list labels and the raw year text, or null when
     * the year check fails.
     */
    public final String getValue() {
        if (!this.isYearValid()) {
            return null;
        }
        return this.dayList.getSelected() + "-" + this.monthList.getSelected() + "-" + this.yearField.getText();
    }

    /**
     * Accepts 1970 through the current calendar year inclusive; non-numeric text gives false.
     */
    private boolean isYearValid() {
        try {
            int year = Integer.parseInt(this.yearField.getText());
            Calendar cal = Calendar.getInstance();


            // Year must be between 1970 and the current year
            if (year >= 1970 && year <= cal.get(Calendar.YEAR)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
