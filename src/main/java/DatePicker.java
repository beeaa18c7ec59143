/*
 * A date editor made of day and month drop-down lists and a year text field, read from and written
 * back as a dash-separated day-month-year string. refreshDays rebuilds the day list whenever the
 * month changes or focus leaves the year field. The list length then matches the month and, for
 * February, the year typed. Keys and taps go to the focused field, and when that field declines a
 * key, -2 and -5 cycle focus among the three. getLabel returns null unless the year parses and
 * lies between 1970 and the current year.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final class DatePicker extends MenuItem
{
	private DropDownList dayList;

	private DropDownList monthList;

	private TextInput yearField;

	private int day;

	private int month;

	private int year;

	private int focusIndex = 0;

	private MenuItem[] fields;

	boolean compactLayout;

	public DatePicker(String label, String value, Command2 inputCommand)
	{
		// Expects "day-month-year"; a missing dash or a non-numeric part makes parsing throw. Day
		// and month below 1 become 1, and a year below 1970 becomes 1970.
		int firstDash = value.indexOf("-");
		int secondDash = value.indexOf("-", firstDash + 1);

		this.day = Math.max(Integer.parseInt(value.substring(0, firstDash)),
				1);
		this.month = Math.max(Integer.parseInt(value.substring(firstDash + 1,
				secondDash)), 1);
		this.year = Math.max(Integer.parseInt(value.substring(secondDash + 1)),
				1970);

		this.monthList = new DropDownList(new String[] { "01", "02", "03", "04",
				"05", "06", "07", "08", "09", "10", "11", "12" }, "");

		// selectedIndex2 is zero-based, so month 3 selects index 2.
		this.monthList.selectedIndex2 = (this.month - 1);

		this.yearField = new TextInput(null, null, inputCommand, 1, 4, 0, false);

		this.yearField.setText(this.year + "");

		// Runs before fields exists, so this first call only builds the day list and skips copying
		// bounds.
		refreshDays();
		this.fields = new MenuItem[] { this.dayList, this.monthList,
				this.yearField };

		this.label = label;
	}

	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);

		// Losing focus while on the year field re-checks the day count against the typed year.
		if ((this.focusIndex == 2) && (!focused)) {
			refreshDays();
		}

		this.fields[this.focusIndex].setFocused(focused);
	}

	public final boolean isModified()
	{
		return (this.dayList.isChanged()) || (this.monthList.isChanged())
				|| (this.yearField.isEdited());
	}

	private void refreshDays()
	{
		int maxDays;

		// Leap rule: divisible by 4 but not 100, or divisible by 400, so 2000 gives 29 and 1900
		// gives 28. An unparseable year gives 29 and leaves this.year unchanged.
		if (this.month == 2) {
			try {
				int year = Integer.parseInt(this.yearField.getLabel());

				if (((year % 4 == 0) && (year % 100 != 0))
						|| ((year % 100 == 0) && (year % 400 == 0))) {
					maxDays = 29;
				}
				else
					maxDays = 28;
				this.year = year;
			}
			catch (Exception e)
			{
				maxDays = 29;
			}

		}
		// odd months up to July and even months from August have 31 days
		else if ((this.month % 2 == 1) == (this.month < 8)) {
			maxDays = 31;
		}
		else {
			// September (9) is odd but not below 8, so it falls here with 30 days.
			maxDays = 30;
		}
		// Each refresh builds a new list and, once fields exists, copies the old list's bounds
		// into slot 0.
		this.dayList = new DropDownList(null);

		for (int i = 0; i < maxDays; i++) {
			this.dayList.addItem((i < 9 ? "0" : "") + (i + 1) + "");
		}

		// Clamps the chosen day to the new length: day 31 followed by a non-leap February becomes
		// 28.
		this.day = (maxDays < this.day ? maxDays : this.day);
		this.dayList.selectedIndex2 = (this.day - 1);

		if (this.fields != null) {
			this.dayList.setBounds(this.fields[0].x, this.fields[0].y,
					this.fields[0].getWidth(), this.fields[0].getHeight());
			this.fields[0] = this.dayList;
		}
	}

	public final boolean contains(int x, int y)
	{
		return (this.dayList.contains(x, y))
				|| (this.monthList.contains(x, y))
				|| (this.yearField.contains(x, y));
	}

	public final void paint(Graphics g)
	{
		g.setColor(16777215);

		theme.drawString(this.label, this.x + 2, this.y + (this.height >> 1), 6,
				g);

		int startX = this.x + 2 + theme.getStringWidth(this.label);

		// Compact layout on screens wider than 240 px starts the lists at a quarter of the screen
		// width, so rows line up regardless of label width.
		if ((this.compactLayout) && (GameView.screenWidth > 240)) {
			startX = (GameView.screenWidth >> 2) - 8 + this.x;
		}

		// Bounds are recomputed on every paint, chaining left to right with gaps of 5 and 14 px;
		// the year field is six zeros wide.
		this.dayList.setBounds(startX, this.y, this.dayList.measureWidth(0),
				this.dayList.measureHeight(0));
		this.dayList.paint(g);

		startX += this.dayList.getWidth() + 5;

		this.monthList.setBounds(startX, this.y,
				this.monthList.measureWidth(0), this.monthList
						.measureHeight(0));
		this.monthList.paint(g);

		startX += this.monthList.getWidth() + 14;

		this.yearField.setBounds(startX, this.y, theme.getStringWidth("000000"),
				this.yearField.measureHeight(0));
		this.yearField.paint(g);
	}

	public final boolean handleKey(int key)
	{
		// After the focused field consumes a key, day and month are synced from the lists, and a
		// year that differs from the stored one rebuilds the days.
		if (this.fields[this.focusIndex].handleKey(key)) {
			if ((this.focusIndex == 0)
					&& (this.dayList.selectedIndex2 + 1 != this.day)) {
				this.day = (this.dayList.selectedIndex2 + 1);
			}

			if (this.focusIndex == 1) {
				if (this.monthList.selectedIndex2 + 1 != this.month) {
					this.month = (this.monthList.selectedIndex2 + 1);
					refreshDays();
				}
			}
			else if ((this.focusIndex == 2)
					&& (!this.yearField.getLabel().equals(this.year + "")))
				refreshDays();
		}
		else
		{
			if (key == -2) {
				// Unhandled -2 moves to the previous field and -5 to the next, wrapping 0 to 2 and
				// 2 to 0.
				selectField((this.focusIndex + 3 - 1) % 3);
				return true;
			}

			if (key == -5) {
				selectField((this.focusIndex + 1) % 3);
				return true;
			}

			return false;
		}

		return true;
	}

	public final boolean handleKey(byte key, int x, int y)
	{
		// A tap first moves focus to the field under the point, then forwards the event to that
		// field.
		if (key == 20) {
			for (int i = 0; i < 3; i++)
				if (this.fields[i].contains(x, y)) {
					selectField(i);
					break;
				}
		}
		if (this.fields[this.focusIndex].handleKey(key, x, y)) {
			if ((this.focusIndex == 0)
					&& (this.dayList.selectedIndex2 + 1 != this.day)) {
				this.day = (this.dayList.selectedIndex2 + 1);
			}

			if ((this.focusIndex == 1)
					&& (this.monthList.selectedIndex2 + 1 != this.month)) {
				this.month = (this.monthList.selectedIndex2 + 1);
				refreshDays();
			}

			return true;
		}
		return false;
	}

	private void selectField(int index)
	{
		if (index == this.focusIndex) {
			return;
		}

		this.fields[this.focusIndex].setFocused(false);

		// Leaving the year field rebuilds the days before the new field takes focus.
		if (this.focusIndex == 2) {
			refreshDays();
		}

		this.fields[index].setFocused(true);

		this.focusIndex = index;
	}

	protected final int layoutItem(int width)
	{
		if (needsLayout(width)) {
			// width in the high half, height in the low half
			this.packedSize = (width << 16 | (theme.getLineHeight() + 12));

			markLaidOut(width);
		}

		return this.packedSize;
	}

	public final String getLabel()
	{
		// Builds the label from the zero-padded list entries and the raw year text.
		return !isValidDate() ? null : this.dayList.getSelected() + "-"
				+ this.monthList.getSelected() + "-" + this.yearField.getLabel();
	}

	private boolean isValidDate()
	{
		try
		{
			int year = Integer.parseInt(this.yearField.getLabel());
			Calendar calendar = Calendar.getInstance();

			// calendar.get(1) reads the Calendar.YEAR field; a parse failure falls through to
			// false.
			return (year >= 1970) && (year <= calendar.get(1));
		}
		catch (Exception e)
		{
		}

		return false;
	}
}
