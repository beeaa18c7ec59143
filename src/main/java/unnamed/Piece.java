/*
 * Represents one drawable card. Static sprite sheets and layout offsets are loaded once by
 * loadImages, and per-game card templates are parsed by loadConfig into currentTemplates; the
 * private constructors then copy a template's value, suit, face image and sheet indexes into a new
 * instance. Both loaders must run before any factory method, because the constructor reads
 * currentTemplates and paint reads the static images and offsets. Each paint call draws the face
 * or back and then moves the piece one easing step: toward its layout position normally, or toward
 * a drag or setTarget destination while animating is set.
 */
package unnamed;

import com.zalvano.core.GameCore;
import com.zalvano.core.Message;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Piece extends Bubble {
    /**
     * Keyed by the hash of the config path, so each game's templates are parsed once; loadConfig
     * points currentTemplates at the matching table.
     */
    private static IntHashMap templateCache = new IntHashMap(16); // config path hash -> template table
    private static Image backImage;
    private static Image defaultImage;
    private static Image selectedImage;
    private static Image normalImage;
    private static Image suitImage, rankImage, valueImage;

    /**
     * Halves the remaining distance to the layout position on each call and reports whether it
     * moved. Integer division truncates toward zero, so with layoutX 100 and x 60 the steps are
     * 80, 90, 95, 98, 99, 100 and the piece always lands exactly.
     */
    public final boolean update() {
        if (layoutX == x && layoutY == y) {
            return false;
        }
        else {
            x = layoutX - (layoutX - x) / 2;
            y = layoutY - (layoutY - y) / 2;
            return true;
        }
    }

    protected boolean faceUp = true;
    protected static Image shadowImage;
    protected static Image overlayImage;
    protected static Image highlightOverlay;
    private static int valueWidth, valueHeight;
    private static int suitWidth, suitHeight;
    private static int rankWidth, rankHeight;
    /**
     * Left edges of the 26 equal-width columns of the value sheet; rankX and suitX hold the 4
     * columns of their sheets, all filled by loadImages.
     */
    private static int[] valueX = new int[26];
    private static int[] rankX = new int[4];
    private static int[] suitX = new int[4];
    private static int valueOffsetY, valueOffsetX, suitOffsetY, rankOffsetX, rankOffsetY, faceOffsetY, faceOffsetX;
    /**
     * Shared probe for lookups through equals; callers overwrite its cardValue (and cardSuit)
     * before each search.
     */
    public static Piece scratchCard;
    protected static int valueRightEdge, suitCenterY, layoutWidth;
    public static int cardWidth;
    public static int cardHeight;

    protected byte slot;
    public int cardValue;
    public int cardSuit;
    protected byte typeCode;
    protected byte faceState;
    protected boolean animating;
    protected int dragOffsetX;
    protected int dragOffsetY;
    private Image faceImage;
    private int targetX;
    private int targetY;
    private boolean hasTarget;
    private int flashFrames;
    /**
     * Static, so paintShimmer calls on several pieces advance one common bob cycle.
     */
    private static int animationFrame;

    private static IntHashMap currentTemplates;
    private boolean useFaceImage;
    private byte valueIndex;
    private byte suitIndex;

    public Piece() {
    }

    private Piece(int templateId) {
        SpriteFrame frame;
        // A missing template leaves value, suit and indexes at zero and image null;
        // currentTemplates must already be set by loadConfig or this call throws
        // NullPointerException.
        if ((frame = (SpriteFrame)currentTemplates.get(templateId)) != null) {
            this.cardValue = frame.width;
            this.cardSuit = frame.height;
            this.faceImage = frame.image;
            this.useFaceImage = frame.mirrored;
            this.suitIndex = frame.startFrame;
            this.valueIndex = frame.endFrame;
            this.image = defaultImage;
        }
    }

    private Piece(int templateId, int posX, int posY) {
        this(templateId);
        setPosition(posX, posY);
    }

    private Piece(int templateId, byte type, byte state, boolean visible) {
        this(templateId);
        this.typeCode = type;
        this.faceUp = visible;
        this.setFaceState(state);
    }

    public static Piece create(int templateId) {
        return new Piece(templateId);
    }

    public static Piece createWithState(int templateId, byte type, byte state, boolean visible) {
        return new Piece(templateId, type, state, visible);
    }

    public static Piece createAt(int templateId, int posX, int posY) {
        return new Piece(templateId, posX, posY);
    }

    protected final void setFaceState(byte state) {
        this.faceState = state;
        // State 48 keeps the current image, 49 selects selectedImage and every other value
        // normalImage.
        if (state != 48) {
            this.image = state == 49 ? selectedImage : normalImage;
        }
    }

    /**
     * Only a piece with a non-zero cardValue can be turned face up.
     */
    final boolean activate() {
        if (this.cardValue != 0) {
            this.faceUp = true;
            return true;
        } else {
            return false;
        }
    }

    final void startFlash() {
        // Gives paint 150 frames of blinking; see the flash test in paint.
        this.flashFrames = 150;
    }

    /**
     * While animating, paint eases toward this point instead of the layout position.
     */
    final void setTarget(int destX, int destY) {
        this.targetX = destX;
        this.targetY = destY;
        this.hasTarget = true;
        this.animating = true;
    }

    public final void paint(Graphics g) {
        if (this.faceUp) {
            // During a flash the counter drops each frame and normalImage replaces the base image
            // whenever the counter mod 15 is 5 or more, so 10 of every 15 frames differ and 150
            // frames give ten cycles. Anchor 20 is TOP|LEFT.
            g.drawImage(this.flashFrames > 0 && --this.flashFrames % 15 >= 5 ? normalImage : this.image, this.x - 1, this.y - 1, 20);
            g.drawRegion(valueImage, valueX[this.valueIndex], 0, valueWidth, valueHeight, 0, this.x + valueOffsetX, this.y + valueOffsetY, 20);
            // The suit glyph is anchored HCENTER|TOP (17) under the midpoint of the value glyph,
            // at suitOffsetY.
            g.drawRegion(suitImage, suitX[this.suitIndex], 0, suitWidth, suitHeight, 0, this.x + valueOffsetX + (valueWidth >> 1), this.y + suitOffsetY, 17);

            if (this.useFaceImage) {
                g.drawImage(this.faceImage, this.x + faceOffsetX, this.y + faceOffsetY, 40);
            } else {
                // Anchor 40 is BOTTOM|RIGHT, so rankOffsetX/Y, derived from distances to the right
                // and bottom edges, mark the glyph's lower right corner; the column is chosen by
                // suitIndex.
                g.drawRegion(rankImage, rankX[this.suitIndex], 0, rankWidth, rankHeight, 0, this.x + rankOffsetX, this.y + rankOffsetY, 40);
            }
        } else {
            g.drawImage(backImage, this.x, this.y, 20);
        }

        // Without animating, movement goes to update. While animating with a target, the same
        // halving step runs toward targetX/targetY. A drag with hasTarget cleared stays where
        // dragTo put it.
        if (!this.animating) {
            this.update();
        } else {
            if (this.hasTarget) {
                this.x = this.targetX - (this.targetX - this.x) / 2;
                this.y = this.targetY - (this.targetY - this.y) / 2;
            }

        }
    }

    final void paintShimmer(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT; the arrow rises one pixel per call over frames 0 to 5, then
        // snaps back.
        g.drawImage(ImageManager.arrowImage, this.x, this.y - animationFrame, 36);
        if (++animationFrame >= 6) {
            animationFrame = 0;
        }

    }

    public static void loadConfig(String gameName) {
        int pathHash;
        // The path hash is both the cache key and the RecordStore2 entry id, so each game's file
        // is read, decoded and parsed at most once per run; later calls only switch
        // currentTemplates.
        if ((currentTemplates = (IntHashMap)templateCache.get(pathHash = ("config/games/" + gameName + ".xml").hashCode())) == null) {
            templateCache.put(pathHash, currentTemplates = new IntHashMap(128));
            ByteStream stream;
            (stream = RecordStore2.readEntry(pathHash)).wrap(ByteDecoder.decode(stream.data, stream.getPosition(), stream.remaining()));
            // The stream was rewrapped over the ByteDecoder output for the bytes after its
            // position, and that whole text is parsed by RecordParser into the new table.
            Message.parseTags(stream.readUtf8(stream.remaining()), new RecordParser(currentTemplates));
        }
    }

    /**
     * Splits on commas and parses each token as an int. "1,2," yields 1 and 2 because the
     * tokenizer stops at the end, but "1,,2" gives an empty token and parseInt throws
     * NumberFormatException.
     */
    public static IntList parseIntList(String text) {
        IntList values = new IntList(10);
        StringUtil tokens = new StringUtil(text, ',');

        while (tokens.hasMoreTokens()) {
            values.add(Integer.parseInt(tokens.nextToken()));
        }

        return values;
    }

    /**
     * Pieces match when either value or suit is equal, and other must be a Piece or the cast
     * throws. ItemSprite sets both fields of scratchCard to one number, so remove and indexOf find
     * a piece whose value or suit equals it.
     */
    public final boolean equals(Object other) {
        Piece piece;
        return (piece = (Piece)other).cardValue == this.cardValue || piece.cardSuit == this.cardSuit;
    }

    /**
     * Action 20 starts a drag: it stores the pointer-to-corner offset and clears hasTarget so
     * paint leaves the piece alone. Any other action moves the piece to pointer plus offset and
     * records that as the target. For example, a piece at x 50 pressed at 60 gets offset -10, and
     * moving the pointer to 90 puts x at 80.
     */
    final void dragTo(byte action, int pointerX, int pointerY) {
        if (action == 20) {
            this.dragOffsetX = this.x - pointerX;
            this.dragOffsetY = this.y - pointerY;
            this.hasTarget = false;
        } else {
            this.x = this.targetX = pointerX + this.dragOffsetX;
            this.y = this.targetY = pointerY + this.dragOffsetY;
        }

        // Set in both cases so paint stops easing toward the layout position.
        this.animating = true;
    }

    public static void loadImages() {
        // backImage is assigned first, so any later call returns at once.
        if (backImage != null) {
            return;
        }

        ByteStream stream;
        (stream = RecordStore2.readEntry("config/pocker.hn".hashCode())).readByte();

        // After a leading byte, the entry holds images, each an int size followed by that many
        // bytes, in a fixed order. The skip after each createImage keeps the position in step, so
        // the order here must match the entry.
        int size;
        size = stream.readInt();
        backImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        size = stream.readInt();
        defaultImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        size = stream.readInt();
        selectedImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        size = stream.readInt();
        normalImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        // Card size comes from the back image; the edge-relative offsets read at the end use it.
        cardWidth = backImage.getWidth();
        cardHeight = backImage.getHeight();
        int offset;
        int step;
        size = stream.readInt();
        rankImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        // The rank sheet is cut into 4 equal columns; a 100-pixel-wide sheet gives columns 25 wide
        // at 0, 25, 50 and 75.
        rankWidth = step = rankImage.getWidth() >> 2;
        rankHeight = rankImage.getHeight();
        offset = 0;

        int index;
        for(index = 0; index < 4; ++index) {
            rankX[index] = offset;
            offset += step;
        }

        size = stream.readInt();
        suitImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        suitWidth = step = suitImage.getWidth() >> 2;
        suitHeight = suitImage.getHeight();
        offset = 0;

        for(index = 0; index < 4; ++index) {
            suitX[index] = offset;
            offset += step;
        }

        size = stream.readInt();
        valueImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        // Integer division drops any leftover pixels of the 26-column value sheet.
        valueWidth = step = valueImage.getWidth() / 26;
        valueHeight = valueImage.getHeight();
        offset = 0;

        for(index = 0; index < 26; ++index) {
            valueX[index] = offset;
            offset += step;
        }

        size = stream.readInt();
        shadowImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        size = stream.readInt();
        overlayImage = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        size = stream.readInt();
        highlightOverlay = Image.createImage(stream.data, stream.getPosition(), size);
        stream.skip(size);
        valueOffsetY = stream.readByte();
        valueOffsetX = stream.readByte();
        // suitOffsetY places the suit glyph the read gap below the bottom of the value glyph; the
        // next four bytes are distances from the right or bottom card edge.
        suitOffsetY = stream.readByte() + valueOffsetY + valueHeight;
        rankOffsetX = cardWidth - stream.readByte();
        rankOffsetY = cardHeight - stream.readByte();
        faceOffsetY = cardHeight - stream.readByte();
        faceOffsetX = cardWidth - stream.readByte();
        valueRightEdge = valueOffsetX + valueWidth;
        suitCenterY = suitOffsetY + (suitHeight >> 1);
        // With pointer input, cards are laid out almost edge to edge. Otherwise the step is
        // (cardWidth / 3) << 1, two thirds of a card, so width 40 gives 26.
        layoutWidth = GameCore.hasPointerEvents() ? cardWidth - 2 : cardWidth / 3 << 1;
    }
}
