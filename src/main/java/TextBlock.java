import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of text laid out by TextLayout, with an optional image on its left. alignment 0 puts
 * each line at the left, 1 centres it. With mode 1 the lines wrap at the item width; with mode 0
 * only the first line is shown. A selectable block is filled with the owner's selection color
 * while focused.
 */
class TextBlock extends SelectableItem {
    private static final int PADDING = 2;   // left and right of the text
    private static final int IMAGE_GAP = 2; // between the image and the text

    protected int alignment;
    protected Image image;
    /**
     * Height limit set by setSize; 0 or less means none.
     */
    protected int maxHeight;
    protected TextLayout layout;
    protected Font font;
    protected int textColor;
    protected int mode = 1;
    protected boolean selectable;
    private String text;
    private int textHeight;

    public TextBlock(FormHost owner, String text) {
        this(owner, text, owner.getFont(), 0, true);
    }

    public TextBlock(FormHost owner, String text, int alignment) {
        this(owner, text, owner.getFont(), alignment, true);
    }

    public TextBlock(FormHost owner, String text, Font font) {
        this(owner, text, font, 0, true);
    }

    public TextBlock(FormHost owner, String text, int alignment, boolean selectable) {
        this(owner, text, owner.getFont(), alignment, selectable);
    }

    public TextBlock(FormHost owner, String text, Font font, int alignment) {
        this(owner, text, font, alignment, true);
    }

    public TextBlock(FormHost owner, String text, Font font, int alignment, boolean selectable) {
        super(owner);
        this.text = text;
        this.font = font;
        this.alignment = alignment;
        this.selectable = selectable;
        this.textColor = owner.getTextColor();
        resize(width, height);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        relayout();
    }

    public final void setFont(Font font) {
        this.font = font;
        relayout();
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * The style is the text color, as for setTextColor.
     */
    public final void setStyle(int style) {
        this.textColor = style;
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        relayout();
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Lays the text out for the width and keeps the height within maxHeight.
     */
    public void setSize(int width, int height) {
        this.maxHeight = height;
        resize(width, height);
    }

    // Lays out again at the current size; setSize is used so that subclasses keep their sizing.
    private void relayout() {
        int oldHeight = getContentHeight();
        setSize(width, maxHeight);
        notifyHeight(oldHeight);
    }

    // A container holding this block is told how much its content length changed.
    private void notifyHeight(int oldHeight) {
        if (getOwner() instanceof ContainerItem && ((ContainerItem) getOwner()).items.contains(this))
            getOwner().itemResized(this, getContentHeight() - oldHeight);
    }

    public void resize(int width, int height) {
        this.width = width;
        layout = new TextLayout(text, font, textColor);
        int textWidth = width - 2 * PADDING;
        if (image != null)
            textWidth -= image.getWidth() + IMAGE_GAP;
        // With mode 0 the text is not broken at the width, so the first line holds it up to the
        // first newline.
        layout.wrapLines(mode == 0 ? 10000 : textWidth, true);
        if (mode == 0)
            textHeight = layout.lines.length > 0 ? TextLayout.getMaxHeight(layout.lines[0]) : 0;
        else
            textHeight = layout.getTotalHeight();
        int h = textHeight;
        if (image != null)
            h = Math.max(h, image.getHeight());
        if (maxHeight > 0 && h > maxHeight)
            h = maxHeight;
        this.height = h;
    }

    public int getContentHeight() {
        return height;
    }

    public void paint(Graphics g, boolean focused) {
        if (focused && selectable) {
            g.setColor(getOwner().getSelectionColor());
            g.fillRect(0, 0, width, height);
        }
        int x = PADDING;
        if (image != null) {
            g.drawImage(image, x, height / 2, Graphics.LEFT | Graphics.VCENTER);
            x += image.getWidth() + IMAGE_GAP;
        }
        int textWidth = width - x - PADDING;
        // Text shorter than the block, as next to a tall image, is centred vertically.
        int y = height > textHeight ? (height - textHeight) / 2 : 0;
        for (int l = 0; l < layout.lines.length && (mode != 0 || l < 1); ++l) {
            TextRun[] line = layout.lines[l];
            int lineHeight = TextLayout.getMaxHeight(line);
            int baseline = TextLayout.getMaxBaseline(line);
            int x1 = x;
            // A centred line wider than the room starts at the left edge of the text area.
            if (alignment == 1 && layout.getLineWidth(line) < textWidth)
                x1 += (textWidth - layout.getLineWidth(line)) / 2;
            for (int k = 0; k < line.length; ++k) {
                TextRun run = line[k];
                if (run.hasImage()) {
                    g.drawImage(run.image, x1, y + lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    g.setFont(run.font);
                    g.setColor(textColor);
                    g.drawChars(layout.text, run.start, run.length, x1, y + baseline, Graphics.LEFT | Graphics.BASELINE);
                }
                x1 += layout.getSegmentWidth(run);
            }
            y += lineHeight;
        }
    }
}
