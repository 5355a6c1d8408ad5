/*
 * Lets a TextEditCanvas live inside an LCDUI Form as a CustomItem. The item reports a fixed width
 * and height as both its minimum and preferred size, and it paints by calling the owner's paint.
 * Key and pointer events go to the owner unchanged. traverse returns true on every call, so focus
 * stays on this item. When Settings.keyTraverse is on, the four arrow directions are replayed to
 * the owner as press and release pairs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

final class FormItem extends CustomItem {
    TextEditCanvas owner; 
    int width;
    int height;
    
    public FormItem(TextEditCanvas owner, int width, int height) {
        // Passing null as the label leaves the item with no label.
        super(null);
 
        this.width = width;
        this.height = height;
        this.owner = owner;
    }
    
    public final void resize(int width, int height) {
        String log = "FormItem::resize w=" + width + ", h=" + height;
        
        // Only a real change acts. The owner relays out first, then invalidate makes the Form ask
        // again for the size methods below.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            owner.relayout();
            invalidate();
        }
    }
    
    public final void refresh() {
        repaint();
    }
    
    /**
     * Minimum and preferred sizes are the same stored values, and the width/height hints passed in
     * are ignored.
     */
    protected final int getMinContentHeight() {
        return this.height;
    }

    protected final int getPrefContentHeight(int width) {
        return this.height;
    }

    protected final int getMinContentWidth() {
        return this.width;
    }

    protected final int getPrefContentWidth(int height) {
        return this.width;
    }
    
    protected final void paint(Graphics g, int w, int h) {
        owner.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        String log = "FormItem::keyPressed keyCode=" + keyCode;
        
        owner.keyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        String log = "FormItem::keyRepeated keyCode=" + keyCode;
        
        owner.keyRepeated(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        String log = "FormItem::keyReleased keyCode=" + keyCode;
        
        owner.keyReleased(keyCode);
    }
    
    protected final void pointerPressed(int xVal, int yVal) {
        owner.pointerPressed(xVal, yVal);
    }
    
    protected final void pointerDragged(int xVal, int yVal) {
        owner.pointerDragged(xVal, yVal);
    }

    protected final void pointerReleased(int xVal, int yVal) {
        owner.pointerReleased(xVal, yVal);
    }
    
    /**
     * The Canvas direction constant itself is passed to keyPressed and keyReleased as the key
     * code. Returning true tells the Form that traversal happened inside the item, so it does not
     * move focus elsewhere.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        // Optionally turn traversal into key presses
        if (Settings.keyTraverse) {
            if (dir == Canvas.DOWN || dir == Canvas.UP || dir == Canvas.LEFT || dir == Canvas.RIGHT) {
                String log = "FormItem::traverse dir=" + dir;
                
                keyPressed(dir);
                keyReleased(dir);
            }
        }
        
        return true;
    }
}
