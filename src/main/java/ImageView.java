import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image centred across the item width. The item is as tall as the image, and without an image
 * it takes no room. A selectable view is backed with the owner's selection color while focused.
 */
final class ImageView extends SelectableItem {
    private Image image;
    private boolean selectable;

    public ImageView(FormHost owner, Image image) {
        this(owner, image, true);
    }

    public ImageView(FormHost owner, Image image, boolean selectable) {
        super(owner);
        this.image = image;
        this.selectable = selectable;
    }

    public final void setImage(Image image) {
        int oldHeight = getContentHeight();
        this.image = image;
        // A container holding this view is told how much its content length changed.
        if (getOwner() instanceof ContainerItem && ((ContainerItem) getOwner()).items.contains(this))
            getOwner().itemResized(this, getContentHeight() - oldHeight);
    }

    public final int getContentHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g, boolean focused) {
        if (image == null)
            return;
        if (focused && selectable) {
            g.setColor(getOwner().getSelectionColor());
            g.fillRect(0, 0, width, image.getHeight());
        }
        g.drawImage(image, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }
}
