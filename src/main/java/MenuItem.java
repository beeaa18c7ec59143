/*
 * Builds and draws one list row: a label or a label with a second line, an optional icon, and an
 * optional progress bar or status dot, all over a background chosen by focus. layoutItem reads
 * bits of flags to pick the row height and gradient slots, and caches width and height packed into
 * one int. paint then uses the same flags to choose the single-line or two-line text layout. A key
 * press or pointer tap hands the attached Command2 to GameCore. The gradient images and the clip
 * stack are static and shared by every row, so createGradientImages decides whether gradients
 * appear at all, and saveClip and restoreClip calls must come in pairs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem extends Cell implements ImageReceiver {
    public String label;
    public Command2 command;
    public ColorText labelText;
    public ColorText focusText;
    public int flags;
    /**
     * Text colours by focus: index 0 is used while focused and index 1 otherwise; paint uses
     * neither when flag 256 is set.
     */
    public int[] colors = new int[]{16776960, 9830400};
    public String[] lines;
    /**
     * Slot of gradientImages used while focused; it stays 0 unless layoutItem finds flag 64 clear,
     * and slot 0 is never filled, so such rows get the flat fill.
     */
    public byte activeGradient;
    private int[] progressValues;
    /**
     * Shared last-in-first-out stack of saved clip rectangles; each saveClip push has to be
     * matched by one restoreClip pop, or later pops restore the wrong rectangle.
     */
    private static ObjectList clipStack = new ObjectList();
    private static byte normalIndex = 1;
    public static byte selectedIndex = 2;
    /**
     * createGradientImages fills only slots 1 and 2; slot 0 stays null, so rows pointing at it
     * take the flat-fill branch of drawGradient.
     */
    private static Image[] gradientImages = new Image[3];
    /**
     * Width of each generated strip; drawGradient tiles strips of this width across a row and cuts
     * a slice of the row's height from the middle of the 120 rows.
     */
    private static int barWidth = 10;
    private static int barHeight = 120;
    /**
     * Slot used when unfocused; it is 0 by default and is set to normalIndex only when layoutItem
     * sees flag 32.
     */
    private byte inactiveGradient;

    public MenuItem() {
    }

    /**
     * A plain heading row: flags 1 selects the single-line layout, and the row cannot take focus.
     */
    public MenuItem(String label) {
        this.label = label;
        this.labelText = new ColorText().addText(label, 0);
        this.flags = 1;
        this.selectable = false;
    }

    /**
     * Goes through the text/command/label constructor, so the row gets flags 129 (bits 1 and 128):
     * single line, 1.5-line height and half width.
     */
    public MenuItem(String label, Command2 command) {
        this(label, command, label);
    }

    public MenuItem(String label, int commandId) {
        this(label, new Command2(commandId), label);
    }

    /**
     * The int argument is never read; flags 2 gives a 2.5-line height and the two-line layout, so
     * focusText has to be set through setText before paint.
     */
    public MenuItem(String label, Command2 command, int dummy) {
        this(2, command);
        this.label = label;
        this.labelText = new ColorText().addText(label, 0);
    }

    /**
     * Sets no text, so labelText (and focusText for layouts without bit 1) must be supplied
     * through setText before paint uses them.
     */
    public MenuItem(int flags, Command2 command) {
        this.flags = flags;
        this.command = command;
    }

    /**
     * text is what gets drawn, while label is what getLabel returns and what other screens read as
     * the row's name.
     */
    public MenuItem(String text, Command2 command, String label) {
        this.flags = 129;
        this.command = command;
        this.labelText = (new ColorText()).addText(text, 0);
        this.label = label;
    }

    public final MenuItem resetText() {
        this.labelText.setCentered();
        return this;
    }

    public void setImage(Image image) {
        this.icon = image;
    }

    /**
     * Ignored for rows that are not selectable.
     */
    public void setFocused(boolean focused) {
        if (this.selectable) {
            this.focused = focused;
        }

    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Records the current clip as x, y, width and height, so restoreClip can undo any clipRect
     * narrowing made afterwards.
     */
    public static void saveClip(Graphics graphics) {
        int[] clip = new int[4];
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
        clipStack.add(clip);
    }

    /**
     * Pops the most recently saved rectangle, so nested save and restore pairs unwind in reverse
     * order.
     */
    public static void restoreClip(Graphics graphics) {
        int[] clip = (int[]) clipStack.pop();
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void createGradientImages() {
        // The same buffer is filled twice, once for each image.
        int[] pixels = new int[barWidth * barHeight];

        int row;
        int color;
        for (row = 0; row < barHeight; ++row) {
            // Each row lowers the value by one in bits 16 to 23, so the strip darkens from top to
            // bottom; row 119 gives 14680064 - 119 * 65536 = 6881280, which is still positive.
            color = 14680064 - (row << 16);

            for (int column = 0; column < barWidth; ++column) {
                // The OR sets all of the top eight bits, which createRGBImage with processAlpha
                // true reads as a fully opaque pixel.
                pixels[row * barWidth + column] = color | -16777216;
            }
        }

        gradientImages[selectedIndex] = Image.createRGBImage(pixels, barWidth, barHeight, true);

        for (row = 0; row < barHeight; ++row) {
            // The same ramp from a lower start value for the unfocused strip; row 119 gives
            // 11993088 - 7798784 = 4194304.
            color = 11993088 - (row << 16);

            for (int column = 0; column < barWidth; ++column) {
                pixels[row * barWidth + column] = color | -16777216;
            }
        }

        gradientImages[normalIndex] = Image.createRGBImage(pixels, barWidth, barHeight, true);
    }

    /**
     * The null-image branch paints over this cell's own x, y, width and height, while the image
     * branch tiles the strip over the rectangle passed in.
     */
    public final void drawGradient(Graphics graphics, int left, int top, int width, int height, Image image) {
        if (image == null) {
            graphics.setColor(16777140);
            graphics.fillRect(this.x, this.y, this.width, this.height);
            graphics.setColor(16777163);
            graphics.drawLine(this.x, this.y, this.x + this.width - 1, this.y);
            graphics.setColor(11711102);
            graphics.drawLine(this.x, this.y + this.height - 1, this.x + this.width - 1, this.y + this.height - 1);
        } else {
            // One extra tile covers the remainder: width 95 gives 95 / 10 + 1 = 10 tiles spanning
            // 100 pixels, and the active clip trims the overhang.
            int tiles = width / barWidth + 1;

            for (int tile = 0; tile < tiles; ++tile) {
                // Source y is (barHeight - height) >> 1, because the shift binds after the
                // subtraction; this takes a slice from the middle of the strip, so height 30 reads
                // rows 45 to 74.
                graphics.drawRegion(image, 0, barHeight - height >> 1, barWidth, height, 0, left + tile * barWidth, top, 0);
            }

            graphics.setColor(16731469);
            graphics.drawLine(left, top, left + width, top);
            graphics.setColor(8257536);
            graphics.drawLine(left, top + height - 1, left + width, top + height - 1);
        }
    }

    /**
     * Slot 0 replaces the main label; any other slot sets the second text used by the two-line
     * layout.
     */
    public final MenuItem setText(ColorText text, int slot) {
        if (slot == 0) {
            this.labelText = text;
        } else {
            this.focusText = text;
        }

        return this;
    }

    /**
     * Grows the array by exactly one and copies it, so each call costs time in proportion to the
     * lines already held; getLines returns null until the first call.
     */
    public final MenuItem addLine(String line) {
        if (this.lines == null) {
            this.lines = new String[]{line};
        } else {
            String[] previous = this.lines;
            this.lines = new String[this.lines.length + 1];
            System.arraycopy(previous, 0, this.lines, 0, previous.length);
            this.lines[this.lines.length - 1] = line;
        }

        return this;
    }

    public final String[] getLines() {
        return this.lines;
    }

    /**
     * Same grow-by-one copy as addLine; paint reads only the first value, for the flag 16 bar.
     */
    public final MenuItem addProgress(int value) {
        int[] previous;
        if (this.progressValues == null) {
            this.progressValues = new int[1];
            this.progressValues[0] = value;
        } else {
            previous = this.progressValues;
            this.progressValues = new int[this.progressValues.length + 1];
            System.arraycopy(previous, 0, this.progressValues, 0, previous.length);
            this.progressValues[this.progressValues.length - 1] = value;
        }

        return this;
    }

    public final int[] getProgress() {
        return this.progressValues;
    }

    /**
     * visible is set true on entry and cleared only for key -8 or -19; with a command attached,
     * the command carries this row in its font field, goes to GameCore and true is returned.
     * Without a command, these keys return false.
     */
    public boolean handleKey(int key) {
        this.visible = true;
        if (key == -8 || key == -19) {
            this.visible = false;
            if (this.command != null) {
                this.command.font = this;
                GameCore.instance.dispatchEvent(this.command);
                return true;
            }
        }

        return false;
    }

    /**
     * A pointer event of type 21 inside the row is treated as key -8 and reports handled even when
     * no command is attached.
     */
    public boolean handleKey(byte type, int pointerX, int pointerY) {
        if (type == 21 && this.contains(pointerX, pointerY)) {
            this.handleKey(-8);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the horizontal text offset. A 16-pixel icon centred at x + 10 spans x + 2 to x + 18
     * and gives 19; with no icon the offset is 5. Anchor 3 combines HCENTER and VCENTER.
     */
    public int drawIcon(Graphics graphics) {
        if (this.icon != null) {
            graphics.drawImage(this.icon, this.x + 2 + (this.icon.getWidth() >> 1), this.y + (this.height >> 1), 3);
            return this.icon.getWidth() + 3;
        } else {
            return 5;
        }
    }

    public void paint(Graphics graphics) {
        // The clip is saved first because clipRect can only narrow it; restoreClip at the end
        // gives the caller back its own clip.
        saveClip(graphics);
        graphics.clipRect(this.x, this.y, this.width, this.height);
        this.drawGradientBar(graphics);
        int labelColor = -1;
        int focusColor = -1;
        // With flag 256 both colours stay -1, and the texts are drawn with that value instead of
        // the focus colours.
        if ((this.flags & 256) == 0) {
            labelColor = this.colors[!this.focused ? 1 : 0];
            focusColor = !this.focused ? 4333835 : 16777215;
        }

        // The low byte of getInsets adds left padding after the icon.
        int textOffset = this.drawIcon(graphics) + (this.getInsets() & 255);
        // keep text from drawing over the icon
        int clipOffset = this.icon != null ? textOffset : 0;
        graphics.clipRect(this.x + clipOffset, this.y, this.width - clipOffset, this.height);
        if ((this.flags & 1) != 0) {
            // Single-line layout: the text starts half a line above the middle so it is vertically
            // centred, and the value XteaCipher.extractRed gives for the insets is kept free on
            // the right.
            this.labelText.drawText(graphics, this.x + textOffset, this.y + (this.height >> 1) - AnimatedIcon.lineHeight() / 2, this.width - textOffset - XteaCipher.extractRed(this.getInsets()), this.focused, labelColor);
            if ((this.flags & 16) != 0) {
                // The 50x6 bar ends 10 pixels inside the right inset. Its fill is 10 *
                // progressValues[0] - 2 wide, so value 3 gives 28 pixels and 5 fills the 48-pixel
                // interior. addProgress must have been called before paint.
                int barX = this.x + this.width - 50 - XteaCipher.extractRed(this.getInsets()) - 10;
                int barY = this.y + (this.height - 6 >> 1);
                graphics.setColor(8086581);
                graphics.fillRoundRect(barX, barY, 50, 6, 6, 6);
                graphics.setColor(16776960);
                graphics.fillRoundRect(barX + 1, barY + 1, 10 * this.progressValues[0] - 2, 4, 6, 6);
            }
        } else {
            // Two-line layout: the label ends at the row's middle and focusText starts there; only
            // focusText follows focus, and it must already be set.
            this.labelText.drawText(graphics, this.x + textOffset, this.y + (this.height >> 1) - AnimatedIcon.lineHeight(), this.width - textOffset - XteaCipher.extractRed(this.getInsets()), false, labelColor);
            this.focusText.drawText(graphics, this.x + textOffset, this.y + (this.height >> 1), this.width - textOffset, this.focused, focusColor);
            if ((this.flags & 1024) != 0) {
                // Flag 1024 adds a 6-pixel dot 15 pixels from the right edge, whose colour
                // switches with focus.
                graphics.setColor(!this.focused ? 16711680 : '\uff00');
                graphics.fillArc(this.x + this.width - 15, this.y + (this.height >> 1), 6, 6, 0, 360);
            }
        }

        restoreClip(graphics);
    }

    public final void drawGradientBar(Graphics graphics) {
        if (this.focused) {
            this.drawGradient(graphics, this.x, this.y, this.width, this.height, gradientImages[this.activeGradient]);
        } else {
            this.drawGradient(graphics, this.x, this.y, this.width, this.height, gradientImages[this.inactiveGradient]);
        }

    }

    /**
     * Recomputes only when needsLayout reports a change for this width; otherwise the cached
     * packedSize is returned unchanged.
     */
    protected int layoutItem(int maxWidth) {
        if (this.needsLayout(maxWidth)) {
            this.markLaidOut(maxWidth);
            // Flag 8 fixes a 2.5-line height and skips the gradient and width choices below.
            if ((this.flags & 8) != 0) {
                this.height = AnimatedIcon.lineHeight() * 5 / 2;
            } else {
                if ((this.flags & 32) != 0) {
                    this.inactiveGradient = normalIndex;
                }

                if ((this.flags & 64) == 0) {
                    this.activeGradient = selectedIndex;
                }

                // The first matching bit wins: 4, then 128, then 2, else two lines. With a line
                // height of 16 that gives 40, 24, 40 or 32.
                if ((this.flags & 4) != 0) {
                    this.height = AnimatedIcon.lineHeight() * 5 / 2;
                } else if ((this.flags & 128) != 0) {
                    this.height = AnimatedIcon.lineHeight() * 3 / 2;
                } else if ((this.flags & 2) != 0) {
                    this.height = AnimatedIcon.lineHeight() * 5 / 2;
                } else {
                    this.height = AnimatedIcon.lineHeight() << 1;
                }

                // flag 128 items take half the width
                maxWidth >>= (this.flags & 128) != 0 ? 1 : 0;
            }

            // Height goes in the low 16 bits and width in the high bits: height 24 and width 120
            // pack to 24 | 7864320 = 7864344.
            this.packedSize = this.height | maxWidth << 16;
        }

        return this.packedSize;
    }

    public String getLabel() {
        return this.label;
    }
}
