import javax.microedition.lcdui.Graphics;

/**
 * The vertical scrollbar at the right edge of a ContainerItem. Its width is always kept free, and
 * the thumb is drawn only while the content is longer than the window. With pointer events it is
 * wider, and pressing or dragging on it moves the thumb so that it centres on the pointer.
 */
final class Scrollbar {
    private static final int WIDTH = 4;
    private static final int TOUCH_WIDTH = 8;
    private static final int MIN_THUMB = 6;

    private final FormHost owner;
    private final boolean touch;
    private int height;
    private int total;
    private int offset;
    private int visible;
    private boolean dragging;

    public Scrollbar(FormHost owner, boolean hasPointerEvents) {
        this.owner = owner;
        this.touch = hasPointerEvents;
    }

    public final void resize(int width, int height) {
        // The width follows from the content; only the track length is taken.
        this.height = height;
    }

    public final int getWidth() {
        return touch ? TOUCH_WIDTH : WIDTH;
    }

    /**
     * total is the content length, offset the first visible content pixel and visible the window
     * length, all in pixels.
     */
    public final void setValues(int total, int offset, int visible) {
        this.total = total;
        this.offset = offset;
        this.visible = visible;
    }

    /**
     * Returns the content offset the thumb stands for, scaled to the given content length.
     */
    public final int getPosition(int total) {
        if (this.total <= 0)
            return 0;
        return (int) ((long) offset * total / this.total);
    }

    private int getThumbLength() {
        int length = (int) ((long) height * visible / total);
        return Math.min(height, Math.max(length, MIN_THUMB));
    }

    public final void paint(Graphics g, boolean focused) {
        int w = getWidth();
        if (total <= visible || height <= 0)
            return;
        g.setColor(AppUtils.adjustBrightness(owner.getBackgroundColor(), -32));
        g.fillRect(0, 0, w, height);
        int thumb = getThumbLength();
        // Example: track 100, thumb 20, content 500, window 100, offset 200 gives y 40.
        int y = (int) ((long) (height - thumb) * offset / (total - visible));
        if (y > height - thumb) y = height - thumb;
        if (y < 0) y = 0;
        g.setColor(owner.getSelectionColor());
        g.fillRect(0, y, w, thumb);
        g.setColor(owner.getBorderColor());
        g.drawRect(0, y, w - 1, thumb - 1);
    }

    private void moveTo(int y) {
        // The thumb centres on y; the offset stays within the content.
        int thumb = getThumbLength();
        int track = height - thumb;
        int newOffset = track > 0 ? (int) ((long) (y - thumb / 2) * (total - visible) / track) : 0;
        if (newOffset > total - visible) newOffset = total - visible;
        if (newOffset < 0) newOffset = 0;
        offset = newOffset;
    }

    public final void onPress(int x, int y) {
        // Only a press on a bar that shows a thumb starts a drag.
        dragging = total > visible && x >= 0 && x < getWidth() && y >= 0 && y < height;
        if (dragging)
            moveTo(y);
    }

    public final void onDrag(int x, int y) {
        if (dragging)
            moveTo(y);
    }

    public final void onRelease(int x, int y) {
        if (dragging)
            moveTo(y);
        dragging = false;
    }
}
