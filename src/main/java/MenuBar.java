/*
 * A menu container of KeyItem entries drawn on a light blue-grey fill with a bevelled edge. Every
 * item added is bound to the single command code given at construction for events 1, 4 and 5. The
 * digit, '*' and '#' keys jump straight to the item bound to that key and fire its event 4. All
 * other keys go to ContainerItem's handling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuBar extends ContainerItem {
    public MenuBar(FormHost owner, int width, int height, int command) {
        super(owner, width, height);
        setInsets(2, 2, 2, 2);
        cyclic = true;
        this.itemCommand = command;
        // Arguments go in (width, height) order, as in the constructor.
        resize(width, height);
        // Normal and selected text are both black, so a selected item differs only by its
        // highlight.
        setBackgroundColor(0xd6d9e5);
        setTextColor(0);
        setSelectedTextColor(0);
    }
    
    public final void paint(Graphics graphics, boolean selected) {
        super.paint(graphics, selected);
        
        // Draw pseudo-beveled border
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(borderColor);
        // The top and left edges are 64 steps brighter and the bottom and right edges 64 darker,
        // which gives a raised look.
        graphics.setColor(AppUtils.adjustBrightness(backgroundColor, 64));
        graphics.drawLine(0, 0, 0, height - 1);
        graphics.drawLine(0, 0, width - 1, 0);
        graphics.setColor(AppUtils.adjustBrightness(backgroundColor, -64));
        graphics.drawLine(width - 1, 0, width - 1, height - 1);
        graphics.drawLine(width - 1, height - 1, 0, height - 1);
    }
    
    public final void addItemById(int index, int stringId) {
        // Each add helper goes through addMenuItem with a null image and fills in defaults of
        // false or 0.
        addMenuItem(index, Strings.getString(stringId), false, 0, false, null);
    }
    
    public final void addItemByIdWithValue(int index, int stringId, int keyCode) {
        addMenuItem(index, Strings.getString(stringId), false, keyCode, false, null);
    }
    
    public final void addItemWithCode(int index, int stringId, boolean showDialog, int keyCode) {
        addMenuItem(index, Strings.getString(stringId), showDialog, keyCode, false, null);
    }
    
    public final void addItemWithCodeFlag(int index, int stringId, int keyCode, boolean isDisposable) {
        addMenuItem(index, Strings.getString(stringId), false, keyCode, isDisposable, null);
    }
    
    public final void addItemFull(int index, int stringId, boolean showDialog, int keyCode, boolean isDisposable) {
        addMenuItem(index, Strings.getString(stringId), showDialog, keyCode, isDisposable, null);
    }
    
    public final void addMenuItem(int index, String label, boolean showDialog, int keyCode, boolean disposable, Image image) {
        KeyItem item = new KeyItem(this, index, label, showDialog, keyCode, disposable, image);
        // Every item gets this bar's command for events 1, 4 and 5.
        item.setValue(1, itemCommand);
        item.setValue(4, itemCommand);
        item.setValue(5, itemCommand);
        // Items are always appended. The index argument becomes the item's id, not its position.
        insertItem(items.size(), item);
    }
    
    public final int getContentWidth() {
        int maxItemWidth = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            maxItemWidth = Math.max(maxItemWidth, ((KeyItem)items.elementAt(i)).getWidth());
        }
        // The width is the widest item plus the insets and the scrollbar. For example, 80 + 2 + 2
        // + 4 = 88.
        return maxItemWidth + insetLeft + insetRight + scrollbar.getWidth();
    }

    public final void onKey(int action) {
        try {
            // The action is compared as a character code.
            if ((action < '0' || action > '9') && action != '*' && action != '#') {
                super.onKey(action);
            } else {
                // Digit, '*' and '#' keys select the item bound to that key
                for (int i = 0; i < items.size(); i++) {
                    KeyItem item = (KeyItem)items.elementAt(i);
                    // The first item bound to the key wins. If no item matches, the key is
                    // consumed without any effect.
                    if (item != null && item.getKeyChar() == action) {
                        selectItem(i);
                        item.fireAction(4);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any error while handling the key is logged and swallowed.
            AppUtils.logError(e, "MenuBar::keyPressed");
        }
    }

    private int itemCommand;
}
