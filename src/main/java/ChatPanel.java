/*
 * A chat pane for one conversation: a message list above a text input, plus an animated typing
 * indicator. appendMessage adds lines and merges consecutive lines from one sender when the last
 * bubble allows it. It also trims the list to about twenty entries. Key and pointer handling move
 * focus between the list and the input. Edits to the input send a typing-start command through the
 * owning ChatScreen, and paint sends the matching stop command once four seconds pass without an
 * edit. setBounds places the input and list, and each appended message re-runs the list layout.
 */
import javax.microedition.lcdui.Graphics;

public final class ChatPanel extends MenuItem
{
	public TextInput input;

	private ListPanel messageList;

	private boolean inputOpen = false;

	private Command2 typingStartRequest;

	private Command2 typingStopRequest;

	ProgressItem friend;

	private ChatScreen owner;

	MessageLog chatService;

	/**
	 * Read by setTyping: when typing ends, the friend's level returns to 1 only while this is
	 * zero.
	 */
	int pendingCount;

	/**
	 * Stays -1 until the first setTyping(true); paint clears the indicator 20000 ms after this
	 * time.
	 */
	private long typingStartTime = -1L;

	private boolean typing = false;

	/**
	 * Input label plus composing text as last seen by handleKey; any difference from it counts as
	 * a new edit for typing notifications.
	 */
	String lastSentText = "0";

	private String[] typingDots = { "", ".", "..", "...", "...." };

	/**
	 * Pixel width of each typingDots entry at the same index, used to right-align the bubble and
	 * slide the typing image as the dots grow.
	 */
	private byte[] dotOffsets = { 0, (byte) theme.getStringWidth(typingDots[1]),
			(byte) theme.getStringWidth(typingDots[2]),
			(byte) theme.getStringWidth(typingDots[3]),
			(byte) theme.getStringWidth(typingDots[4]) };

	private long lastDotTime;

	private int dotIndex;

	/**
	 * Sender of the last appended message; appendMessage merges only when the next sender equals
	 * it, and reset restores the placeholder.
	 */
	private String lastSender = "_______";

	/**
	 * Time of the latest edit while a start notice is outstanding, or -1 when none is; handleKey
	 * sends a start only at -1, and paint sends the stop and resets it.
	 */
	long pendingStopTime = -1L;

	public ChatPanel(String displayName, ProgressItem friend, ChatScreen owner,
			MessageLog chatService)
	{
		this.owner = owner;
		this.friend = friend;

		// The send command carries the conversation name as parameter 'd' and is given to the
		// input.
		Command2 sendCommand = new Command2(19);
		sendCommand.setParam('d', displayName);

		this.input = new TextInput(null, sendCommand);
		this.input.setMaxLength(120);
		this.input.setListener(this);

		this.label = displayName;

		// Two prebuilt commands with id 91 that differ only in parameter 102, "0" for start and
		// "1" for stop, reused for every notification.
		this.typingStartRequest = new Command2(91);
		this.typingStartRequest.setParam('d', this.label);
		this.typingStartRequest.setParam(102, "0");

		this.typingStopRequest = new Command2(91);
		this.typingStopRequest.setParam('d', this.label);
		this.typingStopRequest.setParam(102, "1");

		this.messageList = new ListPanel(new ObjectList(4));
		this.messageList.setPadding(4, 0, 4, 0);
		this.messageList.setPackedPosition(0, 3);

		this.chatService = chatService;
	}

	public final boolean isInputOpen()
	{
		return this.inputOpen;
	}

	public final void setTyping(boolean typing)
	{
		// Starting records the time for the 20 s timeout and sets the friend blinking at level 0;
		// stopping restores level 1 only when nothing is pending.
		if (typing) {
			this.typingStartTime = GameCore.getLastTime();

			if (this.friend != null) {
				this.friend.blinking = true;
				this.friend.level = 0;
			}
		} else {
			if (this.friend != null) {
				this.friend.blinking = false;

				if (this.pendingCount == 0) {
					this.friend.level = 1;
				}
			}
		}

		this.typing = typing;
	}

	public final void paint(Graphics g)
	{
		long currentTime = System.currentTimeMillis();

		// Sends the stop notice once 4000 ms pass after the last edit, so a burst of keystrokes
		// yields one start and one stop.
		if ((this.pendingStopTime != -1L)
				&& (currentTime - this.pendingStopTime > 4000L)) {
			sendTypingState(false);

			this.pendingStopTime = -1L;
		}

		this.messageList.paint(g);

		this.input.paint(g);

		if (this.typing) {
			// Bubble width is the widest dots string plus 20, and its left edge sits at that width
			// plus 23 in from the right, so the right edge ends 3 px inside the pane, 8 px above
			// the input.
			g.setColor(10131214);
			g
					.fillRoundRect(
							this.x
									+ this.width
									- this.dotOffsets[(this.typingDots.length - 1)]
									- 23, this.y + this.height
									- this.input.getHeight() - 8,
							this.dotOffsets[(this.typingDots.length - 1)]
									+ 18 + 2, 8, 6, 6);

			// The 20 s timeout uses GameCore.getLastTime, while the dot animation below uses the
			// system clock.
			if (GameCore.getLastTime() - this.typingStartTime > 20000L) {
				setTyping(false);

				return;
			}

			// Advances one dot every 250 ms, cycling through the five strings, so a full cycle
			// takes 1.25 s.
			if (currentTime - this.lastDotTime > 250L) {
				this.dotIndex = ((this.dotIndex + 1) % this.typingDots.length);

				this.lastDotTime = currentTime;
			}

			g.setColor(13369344);
			// The image starts at the right edge minus the widest dots width minus 10, then shifts
			// right by the current dots width so it follows the last dot.
			g
					.drawImage(Resources.typingImage, this.x + this.width
							- this.dotOffsets[this.dotOffsets.length - 1]
							+ this.dotOffsets[this.dotIndex] - 10, this.y
							+ this.height - 5 - this.input.getHeight(), 36);

			theme.drawString(this.typingDots[this.dotIndex], this.x + this.width
					- this.dotOffsets[this.dotOffsets.length - 1] - 10,
					this.y + this.height - this.input.getHeight(), 36, g);
		}
	}

	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);

		// The right label is set on every focus change; the center label is set and the input
		// opened only on focus, and the center label is cleared on blur.
		this.owner.rightLabel = "Đóng";

		if (focused) {
			this.owner.centerLabel = "Chát";
			this.inputOpen = true;

			this.input.setFocused(true);
		} else if (this.input.isFocused()) {
			this.input.setFocused(false);
		}

		if (!focused)
			this.owner.centerLabel = "";
	}

	public final void reset()
	{
		// Also clears chatService.messages, so the stored history is dropped with the view.
		this.messageList.clearItems();
		this.lastSender = "_______";

		this.chatService.messages.clear();
	}

	public final boolean handleKey(byte action, int x, int y)
	{
		// For action 20, a hit on the input opens it and shows its confirm; a hit elsewhere closes
		// the input before the list gets the event.
		if (action == 20) {
			if (this.input.contains(x, y)) {
				this.input.showConfirm();
				setInputOpen(true);

				return true;
			}

			setInputOpen(false);
		}

		if (this.messageList.handleKey(action, x, y)) {
			return true;
		}

		return false;
	}

	private void setInputOpen(boolean open)
	{
		this.inputOpen = open;
		this.input.setFocused(open);
	}

	public final boolean handleKey(int key)
	{
		// Key -1 from the input closes it and jumps to the last message. Inside the list it is
		// passed on unless the list is at index 0 or empty, in which case focus wraps to the
		// input. The input therefore sits between the last and first messages.
		if (key == -1) {
			if (this.inputOpen) {
				setInputOpen(false);

				if (this.messageList.getItems().size() > 0) {
					this.messageList
							.setActiveIndex(this.messageList.getItems().size() - 1);
				}
			} else if ((this.messageList.getActiveIndex() != 0)
					&& (!this.messageList.getItems().isEmpty())) {
				this.messageList.handleKey(key);
			} else {
				if (this.messageList.getItems().size() > 0) {
					this.messageList
							.setActiveIndex(this.messageList.getItems().size() - 1);
				}

				setInputOpen(true);
			}
		} else if (key == -6) {
			// Key -6 mirrors -1: from the input it goes to the first message, and from the last
			// message or an empty list it opens the input.
			if (this.inputOpen) {
				setInputOpen(false);

				if (this.messageList.getItems().size() > 0) {
					this.messageList.setActiveIndex(0);
				}
			} else if ((this.messageList.getItems().isEmpty())
					|| (this.messageList.getActiveIndex() == this.messageList
							.getItems().size() - 1))
				setInputOpen(true);
			else {
				this.messageList.handleKey(key);
			}
		} else {
			if (!this.inputOpen) {
				return false;
			}

			if (!this.input.handleKey(key)) {
				return false;
			}

			// A change to label plus composing text sends a start only if none is pending, and it
			// always refreshes the stop timer.
			if (!this.lastSentText.equals(new StringBuffer().append(
					this.input.getLabel()).append(
					this.input.getComposingText()).toString())) {
				if (this.pendingStopTime == -1L) {
					sendTypingState(true);
				}

				this.pendingStopTime = System.currentTimeMillis();

				this.lastSentText = new StringBuffer().append(
						this.input.getLabel()).append(
						this.input.getComposingText()).toString();
			}

		}

		return true;
	}

	public final void sendTypingState(boolean isTyping)
	{
		this.owner.handleCommand(isTyping ? this.typingStartRequest
				: this.typingStopRequest);
	}

	public final boolean appendMessage(String sender, String message,
			long timestamp)
	{
		// Own messages, whose sender equals the saved login name, get alignment 4 and icon type 6;
		// other messages get 8 and 8.
		int alignment = sender.equals(LoginScreen.savedUsername) ? 4 : 8;

		boolean merged = false;

		// A repeated sender is merged by appending the text to the last item's pendingText, with
		// no separator, when isVisibleAt returns false for the new timestamp.
		if (sender.equals(this.lastSender)) {
			RichTextItem lastMessage = (RichTextItem) this.messageList.getItems()
					.get(this.messageList.getItems().size() - 1);

			if (!lastMessage.isVisibleAt(timestamp, ChatScreen.visibleRows)) {
				lastMessage.pendingText = new StringBuffer().append(
						lastMessage.pendingText).append(message).toString();

				lastMessage.invalidateLayout();

				lastMessage.labelExpiry = timestamp;

				merged = true;
			}

		}

		if (!merged) {
			RichTextItem messageItem = new RichTextItem(message);

			messageItem.alignment = alignment;

			if (alignment == 4)
				messageItem.setIconType((byte) 6);
			else {
				messageItem.setIconType((byte) 8);
			}
			messageItem.center(true);

			messageItem.setLabelWithExpiry(sender, timestamp);

			messageItem.labelSuffix = (" - " + ChatScreen
					.formatTime(timestamp));

			if (this.friend != null) {
				this.friend.flagged = true;
			}

			this.messageList.addItem(messageItem);

			this.messageList.setActiveIndex(this.messageList.getItems().size() - 1);
		}

		// Keeps at most 20 items, or 21 while typing, by dropping the oldest: with typing off, the
		// 21st item removes item 0.
		if (this.messageList.getItems().size() > 20
				+ (this.typing ? 1 : 0)) {
			this.messageList.removeItem(0);
		}

		this.lastSender = sender;

		// The list is invalidated before updateLayout so measureWidth reflects the new item.
		this.messageList.invalidateLayout();

		updateLayout();

		return merged;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		// The input is inset 2 px on each side and sits on the bottom edge: with y 0, height 100
		// and an input 20 tall, it lands at y 78.
		this.input.setBounds(x + 2,
				y + height - 2 - this.input.measureHeight(width - 4), width - 4,
				this.input.measureHeight(width - 4));

		super.setBounds(x, y, width, height);

		updateLayout();
	}

	private void updateLayout()
	{
		int listWidth = this.messageList.measureWidth(this.width);

		// The list is centered horizontally with (width - listWidth) >> 1, and it spans from
		// topBarY down to the top of the input.
		this.messageList.setBounds((this.width - listWidth >> 1) + this.x,
				this.y + GameView.topBarY, listWidth, this.height
						- GameView.topBarY - this.input.getHeight());

		this.messageList.setFocused(true);
	}

	public final void addMessages(ObjectList messages)
	{
		// Replays the cached entries in order through appendMessage, so merging and the item cap
		// apply to them as well.
		for (int i = 0; i < messages.size(); i++) {
			CachedEntry entry = (CachedEntry) messages.get(i);

			appendMessage(entry.name, entry.extra, entry.timestamp);
		}
	}
}
