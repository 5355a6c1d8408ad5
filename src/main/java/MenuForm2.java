/*
 * A table screen that lists Row label and detail pairs in two columns under a header row, with OK
 * and cancel soft keys. onCommand passes the OK, cancel and row codes, plus any code matching an
 * options menu item's id, to the listener. Every other code goes to TextEditCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

final class MenuForm2 extends TextEditCanvas {
    public MenuForm2(Display display, Vector rows, CommandListener2 listener, int okCommandId, int cancelCommandId, int rowCommandId) {
        super(display);
        this.listener = listener;
        this.rowCommandId = rowCommandId;
        
        // The header and every row share this one width array.
        columnWidth = new int[2];
        columnWidth[0] = 40;
        columnWidth[1] = 60;
        String[] labels = new String[2];
        labels[0] = Strings.getString(412);
        labels[1] = Strings.getString(392);
        LabelTable counterTable = new LabelTable(this, labels, columnWidth);
        // The body height is the canvas height minus the header. The soft key bar is subtracted
        // only in full screen mode.
        body = new TableItem(this, 
                              getWidth(), 
                              getHeight() - header.getContentHeight() - ((fullScreen)? softKeys.getContentHeight(): 0),
                              columnWidth,
                              counterTable);
        // Assigned to both this class's field and the inherited body field.
        super.body = body;
        
        this.okCommandId = okCommandId;
        this.cancelCommandId = cancelCommandId;
        
        // Populate command bar
        addSoftKeyCommand(this.okCommandId, 43, ((!Settings.fullScreen && Settings.swapButtons)? Command.CANCEL: Command.SCREEN));
        addSoftKeyCommand(this.cancelCommandId, 170, ((!Settings.fullScreen && Settings.swapButtons)? Command.SCREEN: Command.CANCEL));
        
        // Add menu items
        setTitle(Strings.getString(390));
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row)rows.elementAt(i);
            // Only the first two slots are filled, so the third stays null.
            String[] columns = new String[3];
            columns[0] = row.label;
            columns[1] = row.detail;
            addRow(columns);
        }
        setBodyIndex(0);
    }
    

    public final void addRow(String[] values) {
        LabelTable item = new LabelTable(this, values, columnWidth);
        // A nonzero rowCommandId becomes the row's command for events 1, 4 and 5, as MenuBar does
        // for its items. Zero leaves the row silent.
        if (rowCommandId != 0) {
            item.setValue(1, rowCommandId);
        } 
        if (rowCommandId != 0) {
            item.setValue(4, rowCommandId);
        }
        if (rowCommandId != 0) {
            item.setValue(5, rowCommandId);
        }
        super.addBodyItem(item);
    }
    
    public final void onCommand(int code) {
        // When rowCommandId is 0, a code of 0 also matches here and is forwarded.
        if (code == okCommandId || code == cancelCommandId || code == rowCommandId) {
            listener.onCommand(code);
        } else {
            // A code equal to any options menu item's id is forwarded to the listener. Only
            // unmatched codes fall through to super.
            for (int i = optionsMenu.getItemCount2() - 1; i >= 0; i--) {
                KeyItem item = (KeyItem) optionsMenu.getItem(i);
                if (item != null && item.getIndex() == code) {
                    listener.onCommand(code);
                    return;
                }
            }
            super.onCommand(code);
        }
    }
    
    protected int rowCommandId;
    protected int okCommandId;
    protected int cancelCommandId;
    protected CommandListener2 listener;
    private int[] columnWidth;
    private TableItem body;
    
    /**
     * Gives access to the inherited options menu.
     */
    public final MenuBar getMenuBar() {
        return optionsMenu;
    }
    
}
