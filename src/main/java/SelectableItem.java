/*
 * Base for body items that map numbered events to command codes and report them to their owning
 * FormHost. Each item keeps a 16-slot table set by setValue. fireAction looks an event up in that
 * table and calls the owner's onCommand when the code is nonzero. The pointer methods and onKey
 * translate raw input into events: press 9, drag 10, release 11, a completed tap 1, and keys to 2,
 * 3, 4 and 5.
 */
import javax.microedition.lcdui.Graphics;

abstract class SelectableItem {
    /**
     * Holds one command code per event, for events 1 to 16. It is created on first setValue.
     */
    private byte[] cellValues;
    private FormHost owner;
    protected int width;
    protected int height;
    protected int selectedRow = -1;
    protected int selectedCol = -1;

    public SelectableItem(FormHost owner) {
        this.owner = owner;
        width = this.owner.getHeight2();
        height = this.owner.getWidth2();
    }

    public final FormHost getOwner() {
        return owner;
    }

    public final void setOwner(FormHost owner) {
        this.owner = owner;
        resize(this.owner.getHeight2(), this.owner.getWidth2());
    }

    public abstract void paint(Graphics g, boolean focused);

    public abstract int getContentHeight();

    public abstract void resize(int width, int height);

    // command code fired for an event; events are numbered from 1
    public final void setValue(int key, int val) {
        if(cellValues == null)
            cellValues = new byte[16];
        if(key != 0)
            cellValues[key - 1] = (byte)val;
    }

    public final int getValue(int key) {
        if(cellValues != null && key != 0)
            return 0xFF & cellValues[key - 1];
        return 0;
    }

    public final void fireAction(int event) {
        int key = getValue(event);
        // Code 0 means no command, so unmapped events do nothing.
        if(key != 0)
            owner.onCommand(key);
    }

    public void onPress(int x, int y) {
        // A press outside the item's area clears the recorded position, so the next release fires
        // no tap event.
        if(x < 0 || x >= width || y < 0 || y >= getContentHeight()) {
            selectedCol = selectedRow = -1;
            return;
        }
        selectedCol = x;
        selectedRow = y;
        fireAction(9);
    }

    public void onDrag(int x, int y) {
        if(x < 0 || x >= width || y < 0 || y >= getContentHeight())
            return;
        fireAction(10);
    }

    public void onRelease(int x, int y) {
        if(x < 0 || x >= width || y < 0 || y >= getContentHeight())
            ;
        else {
            fireAction(11);
            // Event 1 fires only when the matching press was inside the item. The position is
            // cleared afterwards in every case.
            if(selectedCol >= 0 && selectedRow >= 0)
                fireAction(1);
        }
        selectedCol = selectedRow = -1;
    }

    public void onKey(int key) {
        if(key == 8)
            fireAction(4);
        else if(key == -13)
            fireAction(5);
        else if(key == -6)
            fireAction(2);
        else if(key == -7)
            fireAction(3);
    }

    public void onKeyEvent(int key) {
        onKey(key);
    }

    public void onIdle(int idleCount) {
    }
}
