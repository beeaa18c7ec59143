/*
 * Draws one participant's bubble on one of four screen sides: an avatar icon, a shortened text, a
 * running time total, an optional label, a stack of level images, a countdown bar and two pop-up
 * text boxes. The constructor reads its values from a Command2, and a later image callback can
 * replace the default 48×48 icon size. setPlacement stores the side code in gap, picks row order
 * and text width, then calls reset, which calls layoutAll to work out every drawing position from
 * that code. Each frame, paint and paintItems draw with those positions and retire finished
 * animations. Subclasses supply item creation, extra painting and event handling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class SpeechBubble extends Widget implements ImageReceiver
{

	/**
	 * The icon size stays 48×48 until setImage receives a real image; layout, painting and
	 * contains all use it.
	 */
	private int iconW_ = 48;
	int iconH_ = 48;

	String     text;
	private RichTextItem historyBox;
	private MessageBox    textBox;

	/**
	 * Running total kept as a decimal string so addTime can add to it; it starts at "0".
	 */
	private String time_ = "0";
	private String               shortText;
	private String               timeLabel;
	private String               label;
	private int                  duration_;
	/**
	 * Number of level images stacked beside the icon, capped at 5 by the constructor.
	 */
	private int                  repeatCount;
	/**
	 * truncateCount and shakeCount count appends in a row to the history box and the text box;
	 * from the third append on, the oldest line is dropped.
	 */
	private int                  truncateCount;
	private int                  shakeCount;

	char layout;
	boolean flipped;
	boolean highlighted;

	ObjectList leftItems, rightItems, cmdItems;
	ObjectList visualList;
	private ObjectList effectList;

	IntList options = new IntList(3);
	/**
	 * Times until which the text box and the history box stay visible; paintItems draws each box
	 * only while its time has not passed.
	 */
	private long nextTextTime;
	private long nextEmoteTime;

	ListLayout lRenderer_;

	byte state;
	private int smileyX;
	private int smileyY;
	private int textX;
	private int textY;
	private int iconX;
	private int iconY;
	private int offsetX;

	private int offsetY_;
	private int textAlign;

	private int lineAlign;
	private int frame = 0;
	private int maxWidth_;
	private int blinkLeft;

//--------------------------------------------------------------------------------------------------------------
// Builds the bubble from a command's parameters.
//
	SpeechBubble(final Command2 params)
	{
		// time_ starts at "0", so the total begins as the value of parameter 70.
		this.addTime(params.getParam(70));

		repeatCount = Integer.parseInt(params.getParam(105));
		if (this.repeatCount > 5)
			this.repeatCount = 5;

		this.setLabel(params.getParam(113));

		this.layout = params.getParam(48).charAt(0);
		// The bubble is flipped only when the first character of parameter 48's neighbour,
		// parameter 36, is '1'.
		this.flipped = params.getParam(36).charAt(0) == 0x31;

		this.text = params.getParam(104);

		// Narrow screens get a shortened text.
		this.shortText =
			(GameView.screenWidth < 480 && this.text.length() > 10) ? (this.text.substring(0, 7) + "..") : this.text;
		this.historyBox = new RichTextItem();
		this.historyBox.backgroundColor = 0xFFFFB4;

		this.visualList = new ObjectList(6);
		this.effectList = new ObjectList(3);

		this.lRenderer_ = new ListLayout(3);

		this.cmdItems = new ObjectList(13);
		this.leftItems = new ObjectList(5);
		this.rightItems = new ObjectList(3);

		String src;
		// The image arrives later through setImage, with this bubble as the receiver; until then
		// icon stays unset.
		if ((src = params.getParam(86)) != null)
			Resources.loadImage(src, this);

		this.textBox = new MessageBox();
		this.textBox.backgroundColor = 0xffffff;
	}

//--------------------------------------------------------------------------------------------------------------
// Adds to the time total and updates its label.
//
	final void addTime(final String token)
	{
		// Both values are parsed as longs, so a null or non-numeric token throws. Example: a total
		// of "120" plus "30" gives "150", which is then formatted for display.
		this.time_ = String.valueOf(Long.parseLong(this.time_) + Long.parseLong(token));
		this.timeLabel = Tokenizer.formatNumber(this.time_);
	}

//--------------------------------------------------------------------------------------------------------------
// Shows text in the history box for five seconds; text arriving sooner is appended to what is shown.
//
	final void pushHistory(String text)
	{
		if (null != text)
		{
			final long now = GameCore.getLastTime();

			// Append to the text still on screen, dropping its first line after a few pushes.
			if (now < this.nextEmoteTime)
			{
				String existingText = this.historyBox.getLabel();
				this.truncateCount++;

				text =
					((this.truncateCount < 3)
						? existingText
						: existingText.substring(existingText.indexOf('\n') + 1))
					+ '\n'
					+ text;
			}
			else
			{
				this.truncateCount = 0;
			}

			// Each push restarts the 5-second window from now, so steady pushes keep the box
			// shown.
			this.nextEmoteTime = now + 5000;
			this.historyBox.setText(text);
			final int boxWidth = this.historyBox.measureWidth(this.maxWidth_);
			final int boxHeight = this.historyBox.measureHeight(this.maxWidth_);

			// The box is sized against maxWidth_ and placed relative to offsetX and offsetY_, both
			// set by layoutAll, so setPlacement must run first.
			this.historyBox.setBounds(
				this.offsetX + XteaCipher.alignX(this.gap, 0, boxWidth),
				this.offsetY_ + XteaCipher.alignY(this.gap, 0, boxHeight),
				boxWidth,
				boxHeight);
		}
	}

//--------------------------------------------------------------------------------------------------------------
// Shows text in the text box for two and a half seconds; text arriving sooner is appended to what is shown.
//
	final void pushSubtext(String text)
	{
		if (null != text)
		{
			final long now = GameCore.getLastTime();

			// Append to the text still on screen, dropping its first line after a few pushes.
			if (now < this.nextTextTime)
			{
				String existingText = this.textBox.getText();
				this.shakeCount++;

				text =
					((this.shakeCount < 3)
						? existingText
						: existingText.substring(existingText.indexOf('\n') + 1))
					+ '\n'
					+ text;
			}
			else
			{
				this.shakeCount = 0;
			}

			this.nextTextTime = now + 2500;
			this.textBox.setText(text);
			final int boxWidth = this.textBox.measureWidth(this.maxWidth_);
			final int boxHeight = this.textBox.measureHeight(this.maxWidth_);

			this.textBox.setBounds(
				this.offsetX + XteaCipher.alignX(this.gap, 0, boxWidth),
				this.offsetY_ + XteaCipher.alignY(this.gap, 0, boxHeight),
				boxWidth,
				boxHeight);
		}
	}

	final void setLabel(final String which) { this.label = Tokenizer.formatNumber(which); }

	@Override
	public final void setImage(Image which)
	{
		if (null != which)
		{
			this.icon = which;
			this.iconW_ = which.getWidth();
			this.iconH_ = which.getHeight();
		}
	}

	abstract void onLayout(int gap);

//--------------------------------------------------------------------------------------------------------------
// Reads the option ids and the timer from a command.
//
	void applyData(final Command2 data)
	{
		String optionString = data.getParam(21);
		String durationString = data.getParam(83);

		if (optionString != null)
		{
			final Tokenizer optionTokenizer = new Tokenizer(optionString, '|');

			// Each '|'-separated name becomes its command id; a name that is not known is added as
			// -1.
			while (optionTokenizer.hasMoreTokens())
				this.options.add(Command2.idOf(optionTokenizer.nextToken()));
		}

		if (durationString != null)
			this.parseTiming(durationString);
	}

	protected void parseTiming(final String durationString){
		final int startTimePos = durationString.indexOf('/');
		// Example "15000/30000": the bubble expires 15000 ms from now, with a full duration of
		// 30000, and the timer colour switches to the highlighted one.
		final int durationTimeBefore = Integer.parseInt(durationString.substring(0, startTimePos));
		// Format: time left, '/', full duration.
		this.duration_ = Integer.parseInt(durationString.substring(startTimePos + 1));
		this.expireAt = GameCore.getLastTime() + durationTimeBefore;
		this.highlighted = true;
	}

	long expireAt;

//--------------------------------------------------------------------------------------------------------------
// Animations first play in the effect list, then move on to the visual list.
//
	final void drawIn(final AnimatedIcon which)
	{
		// New animations start 12 pixels below the icon centre. paintItems moves them to
		// visualList through drawOut once they finish.
		which.setLocation(x, this.y + 12);
		this.effectList.add(which);
	}

	final void drawOut(final AnimatedIcon which)
	{
		// The offset is taken before the add, so each animation is one small-font line further out
		// than the ones already in the list: downward for north (0x11), upward for every other
		// side.
		final int yOffset = this.visualList.size() * Resources.smallFont.getLineHeight();
		this.visualList.add(which);
		which.gap = this.gap;

		if (this.gap == 0x11)
		{
			which.setPosition(x, this.y + 12);
			which.setLocation(x, this.y - 12 + yOffset);
		}
		else
		{
			which.setPosition(x, this.y);
			which.setLocation(x, this.y - 24 - yOffset);
		}
	}

//--------------------------------------------------------------------------------------------------------------
// Tell the speech box where it's going to be placed when rendering.
//
	public final void setPlacement(int position)
	{
		// The side code goes to both gap and the row layout. Codes 6, 10 and 17 are also valid
		// Graphics anchors: LEFT|VCENTER, RIGHT|VCENTER and TOP|HCENTER, and layoutAll uses them
		// that way.
		this.lRenderer_.scrollOffset = this.gap = position;

		switch (position)
		{
			case 6:
				// frame is the drawRegion transform for the icon, and 2 is Sprite.TRANS_MIRROR, so
				// the icon is mirrored on the west and north sides.
				this.frame = 2;
				this.lRenderer_.addRow(this.cmdItems);
				this.lRenderer_.addRow(this.rightItems);
				this.lRenderer_.addRow(this.leftItems);
				// West and east text boxes get a quarter of the screen width and the other sides a
				// third: 120 or 160 on a 480-pixel screen.
				this.maxWidth_ = GameView.screenWidth >> 2;
				break;

			case 17:
				this.frame = 2;
				this.lRenderer_.addRow(this.cmdItems);
				this.lRenderer_.addRow(this.rightItems);
				this.lRenderer_.addRow(this.leftItems);
				this.maxWidth_ = GameView.screenWidth / 3;
				break;

			case 0xa:
				this.lRenderer_.addRow(this.leftItems);
				this.lRenderer_.addRow(this.rightItems);
				this.lRenderer_.addRow(this.cmdItems);
				this.maxWidth_ = GameView.screenWidth >> 2;
				break;

			default:
				this.maxWidth_ = GameView.screenWidth / 3;
				this.lRenderer_.addRow(this.leftItems);
				this.lRenderer_.addRow(this.rightItems);
				break;
		}

		this.reset();
	}

//--------------------------------------------------------------------------------------------------------------
// Once we know the "icon width" and set the position, we can set up the rest of the bubble.
//
	final void layoutAll()
	{
		if (this.gap == 6)
		{ // West.
			x = this.iconW_ >> 1;

			this.offsetY_ = this.y = GameView.barY >> 1;

			this.offsetX = (CardSprite.anchorX + 1) << 1;
			this.lRenderer_.setOrigin(0, this.y);
		}
		else if (this.gap == 0x11)
		{ // North.
			x = GameView.screenWidth >> 1;
			this.y = iconH_ >> 1;
			this.offsetX = x;
			this.offsetY_ = (2 + CardSprite.anchorY) << 1;
			this.lRenderer_.setOrigin(x, 0);
		}
		else if (this.gap == 10)
		{ // East.
			x = GameView.screenWidth - (this.iconW_ >> 1);
			this.offsetX = GameView.screenWidth - CardSprite.imageWidth;
			this.offsetY_ = this.y = GameView.barY >> 1;
			this.lRenderer_.setOrigin(GameView.screenWidth, this.y);
		}
		else
		{ // South.
			x = GameView.screenWidth >> 1;

			this.y = GameView.barY - (iconH_ >> 1);
			this.offsetX = x;
			// Also writes the shared PuzzleScreen.rowY, so other code reading it sees the south
			// bubble's row.
			this.offsetY_ = PuzzleScreen.rowY = RoomScreen.barY - (CardSprite.imageHeight << 1) / 3;

			this.lRenderer_.setOrigin(x, PuzzleScreen.rowY - CardSprite.anchorY + CardSprite.imageHeight);
		}

		// Centres the stack of level images on the icon, because paint draws upward from iconY.
		// Example: 3 images 10 pixels high put iconY at y+15, then draw at y+15, y+5 and y-5.
		this.iconY = this.y + ((this.repeatCount * Resources.levelImage.getHeight()) >> 1);
		// The images are anchored RIGHT, so on the west side they sit just right of the icon, and
		// on the other sides they end at the icon's left edge.
		this.iconX = x + ((this.gap == 6) ? (this.iconW_ >> 1) + Resources.levelImage.getWidth() : -(
			this.iconW_ >> 1));

		if (this.layout == '2')
		{
			// RoomScreen.gameIndex must be numeric. Values other than 1, 3, 4, 5 and 6 fall
			// through to the default layout below.
			switch (Integer.parseInt(RoomScreen.gameIndex))
			{
				case 1:
				case 3:
					this.lineAlign = Graphics.TOP | Graphics.LEFT;
					this.smileyY = this.y + (this.iconH_ >> 1);

					switch (this.gap)
					{
						case 6: // West
							this.textAlign = Graphics.RIGHT | Graphics.VCENTER;
							this.smileyX = 1;
							// Subtraction binds before the shift, so this is (width - imageHeight
							// - 4) / 2: a 480-pixel screen with 60-pixel cards gives 208.
							this.textX = GameView.screenWidth - CardSprite.imageHeight - 4 >> 1;
							this.textY = GameView.barY >> 1;
							return;

						case 0xa: // East
							this.smileyX = GameView.screenWidth - 1;
							this.textAlign = Graphics.LEFT | Graphics.VCENTER;
							this.lineAlign = Graphics.TOP | Graphics.RIGHT;
							this.textX = GameView.screenWidth + CardSprite.imageHeight + 4 >> 1;
							this.textY = GameView.barY >> 1;
							this.offsetX -= CardSprite.anchorX;
							return;

						// Every branch of this inner switch returns, so case 1 and 3 never fall
						// into case 4.
						default: // North and South
							this.smileyY = this.y;
							this.smileyX = GameView.screenWidth + this.iconW_ >> 1;
							this.textAlign = this.gap;

							this.textX = GameView.screenWidth >> 1;
							final int guideBottom = GameView.barY - CardSprite.imageWidth;
							int guideHeight = AnimatedIcon.lineHeight();
							int guideTop = (guideBottom - guideHeight) >> 1;

							// Never closer to the edge than the cards reach.
							guideTop = Math.max(guideTop, CardSprite.anchorY + CardSprite.imageHeight);

							this.textY = (this.gap == 0x11) ? guideTop : GameView.barY - guideTop;
							return;
					}

				case 4:
				case 5:
				case 6:
					// Uses the side code directly as the Graphics anchor for both the text and the
					// time.
					this.lineAlign = this.textAlign = this.gap;

					switch (this.gap)
					{
						case 6: // West
							this.textX = CardSprite.imageWidth + 2;
							this.textY = this.y;
							this.smileyY = this.textY + (AnimatedIcon.lineHeight() + Resources.numberFont.getLineHeight() >> 1);
							break;

						case 0xa: // East
							this.textX = GameView.screenWidth - (CardSprite.imageWidth + 2);
							this.textY = this.y;
							this.smileyY = this.textY + (AnimatedIcon.lineHeight() + Resources.numberFont.getLineHeight() >> 1);
							break;

						case 0x11: // North
							this.textY = CardSprite.imageHeight;
							this.textX = x;
							this.smileyY = this.textY + AnimatedIcon.lineHeight();
							break;

						default: // South
							this.offsetY_ = PuzzleScreen.rowY =
								RoomScreen.barY - CardSprite.imageHeight;

							this.textX = x;
							this.textY = GameView.barY - (CardSprite.imageHeight
								+ (Resources.numberFont.getLineHeight() << 1));

							this.smileyY = this.textY + Resources.numberFont.getLineHeight();
							break;
					}

					this.smileyX = this.textX;
					return;

				default:
					break;
			}
		}

		this.textAlign = Graphics.TOP | Graphics.LEFT;

		switch (this.gap)
		{
			case 6:
				this.textX = 1;
				this.textY = this.y + (this.iconH_ >> 1);
				break;

			case 0xa:
				this.textAlign = Graphics.TOP | Graphics.RIGHT;
				this.textX = GameView.screenWidth - 1;
				this.textY = this.y + (this.iconH_ >> 1);
				break;

			case 0x11:
				// Parentheses: (width + iconW_) / 2 is the icon's right edge when it is centred,
				// which is 264 on a 480-pixel screen with a 48-pixel icon.
				this.textX = GameView.screenWidth + this.iconW_ >> 1;
				this.textY = this.y - AnimatedIcon.lineHeight();
				break;

			default:
				this.textX = GameView.screenWidth + this.iconW_ >> 1;
				this.textY = this.y - AnimatedIcon.lineHeight();
				break;
		}

		this.lineAlign = this.textAlign;
		this.smileyX = this.textX;
		// The time is drawn one line plus one pixel below the text, with the same x and anchor.
		this.smileyY = this.textY + AnimatedIcon.lineHeight() + 1;
	}

	protected abstract void paintExtra(Graphics g);

//--------------------------------------------------------------------------------------------------------------
// Draws the tails, bubble images, icon, text, time and label.
//
	public final void paint(final Graphics canvas)
	{
		// For north, the image hangs below the icon's bottom edge, anchored TOP|HCENTER (17).
		// Every other side puts it above the icon's top edge, anchored at its bottom.
		if (this.layout == '1')
			canvas.drawImage(
				this.flipped ? Resources.bossImage : Resources.readyImage,
				x,
				this.y + ((this.gap == 0x11) ? (this.iconH_ >> 1) : -(this.iconH_ >> 1)),
				(this.gap == 0x11) ? 17 : Graphics.BOTTOM | Graphics.HCENTER);
		else if (this.flipped)
			canvas.drawImage(
				Resources.bossImage,
				x + ((this.gap == 0xa) ? -(this.iconW_ >> 1) - Resources.bossImage.getWidth() : (
					this.iconW_ >> 1)),
				this.y
					+ ((this.gap
						== 0x11) ? (this.iconH_ >> 1) + Resources.bossImage
													   .getHeight() : -(this.iconH_
						>> 1)),
				Graphics.BOTTOM | Graphics.LEFT);

		// Layout '2' draws no bubble images.
		if (this.layout != '2')
		{
			int y = this.iconY;
			final int frameHeight = Resources.levelImage.getHeight();
			int i = this.repeatCount;

			while (--i >= 0)
			{
				canvas.drawImage(Resources.levelImage, this.iconX, y, Graphics.RIGHT | Graphics.VCENTER);
				y -= frameHeight;
			}
		}

		if (this.icon != null)
			canvas.drawRegion(
				this.icon,
				0,
				0,
				this.iconW_,
				this.iconH_,
				this.frame,
				x,
				this.y,
				Graphics.VCENTER | Graphics.HCENTER);

		// Highlighted is set only by parseTiming, so bubbles with a timer get the first colour.
		canvas.setColor(this.highlighted ? 0xff11 : 0xffff00);
		AnimatedIcon.drawText(this.shortText, this.textX, this.textY, this.textAlign, canvas);
		Resources.numberFont.drawString(this.timeLabel, this.smileyX, this.smileyY, this.lineAlign, canvas);

		// Label on a rounded box below the time.
		if (this.label != null)
		{
			final int fontHeight = Resources.numberFont.getLineHeight() + 2;
			final int fontWidth = Resources.numberFont.getStringWidth(this.label);

			canvas.setColor(0x320400);
			// The rounded box extends one pixel around the label and sits one line below the time,
			// using the same anchor so both align the same way.
			canvas.fillRoundRect(
				this.smileyX + XteaCipher.alignX(this.lineAlign, 0, fontWidth) - 1,
				this.smileyY + fontHeight + XteaCipher.alignY(this.lineAlign, 0, fontHeight - 2) - 1,
				fontWidth + 2,
				fontHeight,
				4,
				4);

			Resources.numberFont.drawString(this.label, this.smileyX, this.smileyY + fontHeight, this.lineAlign, canvas);
		}

		this.paintExtra(canvas);
	}

//--------------------------------------------------------------------------------------------------------------
// Draws the text boxes while they are due, then the animations, dropping those that have finished.
//
	final void paintItems(Graphics g)
	{
		AnimatedIcon anim;
		final long now = GameCore.getLastTime();

		if (this.nextEmoteTime >= now)
			this.historyBox.paint(g);

		if (this.nextTextTime >= now)
			this.textBox.paint(g);

		// Both lists are walked from the end so removeAt(i) does not skip the next entry.
		int i = this.visualList.size();
		while (--i >= 0)
		{
			(anim = (AnimatedIcon)this.visualList.get(i)).paint(g);

			if (!anim.update())
				this.visualList.removeAt(i);
		}

		i = this.effectList.size();
		while (--i >= 0)
		{
			(anim = (AnimatedIcon)this.effectList.get(i)).paint(g);

			if (!anim.update())
			{
				this.effectList.removeAt(i);
				// A finished effect moves to visualList. Since visualList was already drawn this
				// frame, it first shows there on the next frame.
				this.drawOut(anim);
			}
		}
	}

//--------------------------------------------------------------------------------------------------------------
// Draws the countdown bar; it blinks once a quarter of the time is left.
//
	final void paintTimer(Graphics canvas, int y, final int width)
	{
		final int delta = (int)(this.expireAt - GameCore.getLastTime());

		// Once no more than a quarter of the time is left, blinkLeft cycles 0, -1 … -6, 6, 5 … 0.
		// The bar shows while the value is non-negative: 7 frames on, then 6 off.
		this.blinkLeft = (delta <= (this.duration_ >> 2))
			? ((this.blinkLeft <= -6)
				? 6
				: (this.blinkLeft - 1))
			: 0;

		if (this.blinkLeft >= 0)
		{
			int left = this.x - (width >> 1);
			final int finalWidth = width - 2;

			canvas.setColor(0x180302);
			canvas.fillRect(left + 1, y, finalWidth, 6);

			// The post-increment draws the left border at the old x, then moves left one pixel so
			// the fill starts inside it.
			canvas.drawLine(left, y + 1, left++, y + 6 - 2);
			canvas.drawLine(left + finalWidth, y + 1, left + finalWidth, y + 6 - 2);

			if (delta > 0)
			{
				final int halfWidth = finalWidth >> 1;
				// Example: width 100 gives finalWidth 98 and halfWidth 49. 15000 ms left of 30000
				// gives 49, which is not above half, so the middle colour is chosen.
				final int scaledWidth = (delta * finalWidth) / this.duration_;

				canvas.setColor(
					(scaledWidth > halfWidth)
						? 0xff0c
						: ((scaledWidth > (halfWidth >> 1)) ? 0xffff00 : 0xff0000));

				canvas.fillRect(left, y + 1, scaledWidth, 4);
			}
		}
	}

	abstract void attach(ObjectList targetList, int type);

	void updateItems()
	{
		int i = this.cmdItems.size();
		while (--i >= 0)
			((CardSprite)this.cmdItems.get(i)).activate();
	}

//--------------------------------------------------------------------------------------------------------------
// Clears the item lists and the label and lays the bubble out again.
//
	final void reset()
	{
		this.cmdItems.clear();
		this.leftItems.clear();
		this.rightItems.clear();
		// Clearing the lists and setting state to -1 before layoutAll lets the bubble be re-placed
		// from a clean start.
		this.state = -1;
		this.label = null;

		this.layoutAll();
	}

	abstract CardSprite createItem(int replyId, byte type);

	abstract void onText(String text);

	abstract void onEvent(int eventValue, SpeechBubble target);

//--------------------------------------------------------------------------------------------------------------
// True if the point lies on the icon.
//
	final boolean contains(int x, final int y)
	{
		// Bounds are inclusive around the icon centre: a 48-pixel icon at x 100 accepts x from 76
		// to 124.
		if (this.x - (this.iconW_ >> 1) <= x
			&& this.x + (this.iconW_ >> 1) >= x
			&& this.y - (this.iconH_ >> 1) <= y
			&& this.y + (this.iconH_ >> 1) >= y)
			return true;
		else
			return false;
	}

}
