/*
 * Draws a labelled horizontal slider whose value from 0 to 100 maps linearly onto the thumb's
 * pixel offset along a track. resize derives track and thumb sizes from the item width and font
 * height and reapplies the value, so it must run before painting. Keys move the value by 10, a tap
 * on the track steps the thumb one thumb width toward the tap, and dragging a grabbed thumb
 * follows the pointer. selectedRow and selectedCol hold the last pointer x and y, or -1 when no
 * drag is under way.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Horizontal slider control.
 * Used for volume controls in settings.
 */
final class Slider extends SelectableItem
{
    private TextBlock label;
    private int activeColor = 0x2255BB;      // Focused border
    private int inactiveColor = 0;           // Unfocused border
    private int trackColor = 0xD6D9E5;       // Track left of the thumb
    private int trackBackgroundColor = 0;    // Track background
    private int fillColor;                   // Thumb color
    protected int headerHeight;              // Vertical padding
    private int value;                       // 0-100
    private int thumbOffset;                 // Current thumb position
    private int thumbWidth;                  // Thumb size
    private int trackWidth;                  // Total track size
    private int trackHeight;

    public Slider(FormHost owner, String title, int volume)
    {
        super(owner);
        value = volume;
        inactiveColor = owner.getBorderColor();
        fillColor = owner.getHighlightColor();
        trackBackgroundColor = owner.getTextHighlightColor();
        label = new TextBlock(owner, title, owner.getTitleFont());
        // Running resize here computes the geometry and thumb position before the first paint.
        resize(width, height);
    }

    public final void paint(Graphics g, boolean selected)
    {
        label.paint(g, false);
        int labelHeight = label.getContentHeight();
        int height = trackHeight;

        // Track background
        g.setColor(trackBackgroundColor);
        // The track starts at x 1 under the label; the +1 on the sizes leaves room for the
        // one-pixel border drawn over it.
        g.fillRect(1, labelHeight + 1, trackWidth + 1, height + 1);

        // Track border (solid style)
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(selected ? activeColor : inactiveColor);
        g.drawRect(1, labelHeight + 1, trackWidth + 1, height + 1);

        // Outer focus border
        if (selected)
            g.drawRect(0, labelHeight, trackWidth + 3, height + 3);

        // Track left of the thumb
        g.setColor(trackColor);
        // The filled part starts 2 pixels in and is thumbOffset wide, so it ends at the thumb's
        // left edge.
        g.fillRect(2, labelHeight + 2, thumbOffset, height);

        // Thumb body
        g.setColor(fillColor);
        g.fillRect(thumbOffset + 2, labelHeight + 2, thumbWidth, height);

        // Thumb highlight (top and left edges)
        g.setColor(AppUtils.adjustBrightness(fillColor, 96));
        g.drawLine(thumbOffset + 2, labelHeight + 2, thumbOffset + 2, labelHeight + 2 + height - 1);
        g.drawLine(thumbOffset + 2, labelHeight + 2, thumbOffset + 2 + thumbWidth - 1, labelHeight + 2);

        // Thumb shadow (right and bottom edges)
        g.setColor(AppUtils.adjustBrightness(fillColor, -96));
        g.drawLine(thumbOffset + 2 + thumbWidth - 1, labelHeight + 2, thumbOffset + 2 + thumbWidth - 1, labelHeight + 2 + height - 1);
        g.drawLine(thumbOffset + 2 + 1, labelHeight + 2 + height - 1, thumbOffset + 2 + thumbWidth - 1, labelHeight + 2 + height - 1);

        // Thumb center grip (black vertical lines)
        g.setColor(0);
        g.drawLine(thumbOffset + 2 + thumbWidth / 2 - 2, labelHeight + 2 + height / 4, thumbOffset + 2 + thumbWidth / 2 - 2, labelHeight + 2 + 3 * height / 4 - 1);
        g.drawLine(thumbOffset + 2 + thumbWidth / 2, labelHeight + 2 + height / 4, thumbOffset + 2 + thumbWidth / 2, labelHeight + 2 + 3 * height / 4 - 1);
        g.drawLine(thumbOffset + 2 + thumbWidth / 2 + 2, labelHeight + 2 + height / 4, thumbOffset + 2 + thumbWidth / 2 + 2, labelHeight + 2 + 3 * height / 4 - 1);
    }

    private void setValue(int value)
    {
        // Clamped to 0..100, then scaled: width 104 gives thumbWidth 10 and trackWidth 100, so
        // value 50 gives offset (100-10)*50/100 = 45.
        this.value = value < 0 ? 0 : (value > 100 ? 100 : value);
        thumbOffset = (trackWidth - thumbWidth) * this.value / 100;
    }

    public final int getContentHeight()
    {
        // The extra 4 pixels cover the border rings around the track.
        return label.getContentHeight() + trackHeight + 4 + headerHeight;
    }

    public final int getValue()
    {
        return value;
    }

    public final void resize(int width, int height)
    {
        this.width = width;
        this.height = height;
        headerHeight = getOwner().getFont().getHeight() / 4;
        trackHeight = getOwner().getFont().getHeight();
        // The track is ten thumb widths, so it rounds down to a multiple of 10: width 107 gives
        // thumbWidth 10 and trackWidth 100, leaving 3 pixels unused.
        thumbWidth = (this.width - 4) / 10;
        trackWidth = thumbWidth * 10;
        label.resize(width, height);
        setValue(value);
    }

    public final void onKey(int key)
    {
        // Keys 2 and 5 step down or up by 10; other keys are ignored.
        if (key == 2)
            setValue(value - 10 < 0 ? 0 : value - 10);
        else if (key == 5)
            setValue(value + 10 > 100 ? 100 : value + 10);
    }

    public final void onPress(int x, int y)
    {
        int maxX = 2 + trackWidth;
        int top = label.getContentHeight() + 2;
        int bottom = top + trackHeight;
        // Presses outside the track rectangle clear the drag state.
        if (x >= 2 && x < maxX && y >= top && y < bottom)
        {
            int direction = 0;
            int thumbLeft = 2 + thumbOffset;
            if (x >= thumbLeft + thumbWidth)
                direction = 1;
            else if (x < thumbLeft)
                direction = -1;

            // A tap right of the thumb moves it one thumb width right, left of it one width left,
            // and on it not at all; with offset 45 and width 10, a tap at x 80 gives left 57,
            // offset 55 and value 100*55/90 = 61.
            int left = 2 + thumbOffset + thumbWidth * direction;
            left = left < 2 ? 2 : (left > 2 + trackWidth - thumbWidth ? 2 + trackWidth - thumbWidth : left);
            thumbOffset = left - 2;
            // The value is recomputed from the pixel offset with integer division, so it need not
            // be a multiple of 10.
            value = 100 * thumbOffset / (trackWidth - thumbWidth);
            // The pointer position is kept so onDrag can tell whether the press landed on the
            // thumb.
            selectedRow = x;
            selectedCol = y;
        }
        else
            selectedCol = selectedRow = -1;
    }

    public final void onRelease(int x, int y)
    {
        selectedCol = selectedRow = -1;
    }

    public final void onDrag(int x, int y)
    {
        int maxX = 2 + trackWidth;
        int top = label.getContentHeight() + 2;
        int bottom = top + trackHeight;
        if (x >= 2 && x < maxX && y >= top && y < bottom)
        {
            // The thumb moves only if the previous pointer position was on it; it shifts by the
            // pointer's x change and is clamped to the track.
            if (selectedRow >= 2 + thumbOffset && selectedRow < 2 + thumbOffset + thumbWidth && selectedCol >= top && selectedCol < bottom)
            {
                int draggedThumb = 2 + thumbOffset + (x - selectedRow);
                draggedThumb = draggedThumb < 2 ? 2 : (draggedThumb > 2 + trackWidth - thumbWidth ? 2 + trackWidth - thumbWidth : draggedThumb);
                thumbOffset = draggedThumb - 2;
                value = 100 * thumbOffset / (trackWidth - thumbWidth);
                selectedRow = x;
                selectedCol = y;
            }
            else
                selectedCol = selectedRow = -1;
        }
        else
            selectedCol = selectedRow = -1;
    }
}
