/*
 * A label drawn on a solid band: paint fills the block's area with the band color, by default the
 * host's selection color, then lets TextBlock draw the text in the selected text color.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ColorBar extends TextBlock {
    protected int color;

    public ColorBar(FormHost host, String label) {
        super(host, label, host.getTitleFont(), 1, false);
        super.setTextColor(host.getSelectedTextColor());
        this.color = host.getSelectionColor();
        super.alignment = 1;
    }

    public final void setImage(Image image) {
        super.image = image;
        this.setSize(super.width, super.maxHeight);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void paint(Graphics gfx, boolean flag) {
        gfx.setColor(this.color);
        gfx.fillRect(0, 0, super.width, super.height);
        super.paint(gfx, false);
    }

    public final void setSize(int x, int y) {
        super.setSize(x, y);
        // Height never drops below 16, e.g. content height 12 gives 16.
        super.height = Math.max(super.getContentHeight(), 16);
    }
}
