import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Shows messages as a two-column table of sender and text and forwards the chosen commands to a
 * callback. The body is replaced by a TableItem sized to the space left under the header. Each row
 * is set to fire rowCommand, and onCommand forwards that code, the two soft-key codes and any
 * options-menu item code to the callback. The caller can add more items through getMenu.
 */
final class TabbedListScreen extends TextEditCanvas {
    private TableItem itemList;
    private int[] widths;
    protected CommandListener2 callback;
    protected int leftCommand2, rightCommand2;
    protected int rowCommand;

    public TabbedListScreen(Display display, Vector list, CommandListener2 callback, int leftCommand, int rightCommand, int rowCommand) {
        super(display);
        this.callback = callback;
        this.rowCommand = rowCommand;
        // Column widths are shared by the header row and every data row, so the columns line up.
        widths = new int[] { 30, 70 };
        String[] columns = { Strings.get(407), Strings.get(401) };
        LabelTable row = new LabelTable(this, columns, widths);
        itemList = new TableItem(this, getWidth(),
                getHeight() - header.getContentHeight() - (fullScreen? softKeys.getContentHeight() : 0), widths, row);
        body = itemList;
        this.leftCommand2 = leftCommand;
        this.rightCommand2 = rightCommand;
        // The two soft keys trade positions only when the screen is not full-screen and
        // swapButtons is set. Then the left command goes to position 3 and the right to position
        // 1.
        addSoftKeyCommand(leftCommand2, 43, (Settings.fullScreen || !Settings.swapButtons )? 1 : 3);
        addSoftKeyCommand(rightCommand2, 170, (Settings.fullScreen || !Settings.swapButtons )? 3 : 1);
        setTitle(Strings.get(406));
        for(int i = 0; i < list.size(); i++) {
            // Each element must be a MessageInfo. The sender goes in the first column and the text
            // in the second.
            MessageInfo message = (MessageInfo)list.elementAt(i);
            String[] values = { message.sender, message.text };
            addRow(values);
        }
        setBodyIndex(0);
    }

    public final void addRow(String[] data) {
        LabelTable row = new LabelTable(this, data, widths);
        // A nonzero rowCommand becomes the row's command for events 1, 4 and 5. A zero value
        // leaves rows silent.
        if(rowCommand != 0)
            row.setValue(1, rowCommand);
        // A nonzero rowCommand is also fired for key events 4 and 5, so the same code arrives
        // however the row is triggered.
        if(rowCommand != 0)
            row.setValue(4, rowCommand);
        if(rowCommand != 0)
            row.setValue(5, rowCommand);
        super.addBodyItem(row);
    }

    public final void onCommand(int code) {
        if(code == leftCommand2 || code == rightCommand2 || code == rowCommand) {
            callback.onCommand(code);
        } else {
            // Any command that belongs to an options-menu item is forwarded to the callback. Only
            // codes matching neither the soft keys, nor the row code, nor a menu item reach the
            // base class.
            for(int idx = optionsMenu.getItemCount2() - 1; idx >= 0; idx--) {
                KeyItem item = (KeyItem)optionsMenu.getItem(idx);
                if(item != null && item.getIndex() == code) {
                    callback.onCommand(code);
                    return;
                }
            }
            super.onCommand(code);
        }
    }

    public final MenuBar getMenu() {
        return optionsMenu;
    }
}
