/*
 * Edits one MessageInfo record through six fields: a number (kind), a name (sender), a host choice
 * (text), a checkbox (unread), a numeric field (count) and a free text field (extra). The fields
 * are filled from the record when the form is built, and they are written back only when the save
 * command 254 passes validation. After a save, the caller's listener receives the save ID given to
 * the constructor. Activating the host field forwards the servers ID to the caller. showServers
 * builds a list screen whose selection comes back here as command 252.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class AccountEditForm extends TextEditCanvas {
    private InputTextField nameField;
    private InputTextField numberField;
    
    private InputTextField portField;
    private InputTextField resourceField;
    private ChoiceField hostField;
    private CheckBoxItem sslField;
    private MessageInfo account;
    private int saveCommand;
    private int serversCommand;
    private CommandListener2 callback;
    private ItemListScreen serverList;
    static boolean balanceMode;
    
    public AccountEditForm(Display display, MessageInfo kind, CommandListener2 list, int start, int end) {
        super(display);
        setBlinkEnabled(true);
        setTitle(Strings.get(398));
        account = kind;
        callback = list;
        // start and end are the caller's own command IDs. This form never interprets them and only
        // passes them back to callback.
        saveCommand = start;
        serversCommand = end;

        // Command 255 closes the form through showPending, and command 254 saves.
        addSoftKeyCommand(255, 1, 2);
        addSoftKeyCommand(254, 6, 1);

        // The number is shown as decimal text and parsed back on save.
        numberField = new InputTextField(this, Strings.get(399), "" + account.kind);
        addBodyItem(numberField);

        // Changing the name clears the host choice (command 251)
        nameField = new InputTextField(this, Strings.get(400), kind.sender);
        nameField.setValue(12, 251);
        addBodyItem(nameField);

        // Activating the host field requests the host list (command 253)
        hostField = new ChoiceField(this, Strings.get(401));
        hostField.setValue(account.text);
        hostField.setValue(1, 253);
        addBodyItem(hostField);
        
        sslField = new CheckBoxItem(this, Strings.get(395), account.unread);
        addBodyItem(sslField);
        
        portField = new InputTextField(this, Strings.get(402), "" + account.count);
        addBodyItem(portField);
        
        resourceField = new InputTextField(this, Strings.get(403), account.extra);
        addBodyItem(resourceField);
        
        // Focus starts on the first body item, the number field.
        setBodyIndex(0);
    }
    
    public final void onCommand(int commandID) {
        if (commandID == 255) {
            showPending();
        }
        else if (commandID == 254) {
            // kind stays 0 when parsing throws, so non-numeric or empty input fails the range
            // check below instead of needing its own error path.
            int kind = 0;
            try {
                kind = (int)Long.parseLong(numberField.getString());
            }
            catch (Throwable t) { }
            
            // Accepted values are 1 to 999 inclusive. For example, "0" and "1000" both mark the
            // field with a red hint and leave the record untouched.
            if (kind < 1 || kind > 999) {
                numberField.setHintStyle(0xff0000);
                numberField.setHint(Strings.get(404));

                return;
            }

            // An empty host is rejected the same way, with a red hint on the choice field.
            if (hostField.getText().length() == 0) {
                hostField.setHintColor(0xff0000);
                hostField.setHint(Strings.get(405));

                return;
            }
            
            // The record is changed only after both checks pass, so a rejected save never leaves
            // it half updated.
            account.kind = kind;
            account.sender = nameField.getString();
            account.text = hostField.getText();
            account.unread = sslField.isChecked();

            // If the text does not parse, account.count keeps its previous value and the save
            // still goes ahead.
            try {
                account.count = (int)Long.parseLong(portField.getString());
            }
            catch (Throwable t) { }
            
            account.extra = resourceField.getString();

            callback.onCommand(saveCommand);
        }
        else if (commandID == 253) {
            callback.onCommand(serversCommand);
        }
        else if (commandID == 252) {
            // The list screen's selected text becomes the host. Display then returns to this form,
            // and the list screen is dropped.
            hostField.setValue(serverList.getSelectedText());
            getDisplay().setCurrent(getDisplayable());

            serverList = null;
        }
        else if (commandID == 251) {
            // Sent by the name field on change, so any edit to the name empties the host choice
            // and it must be picked again.
            hostField.setValue("");
        }
        else {
            super.onCommand(commandID);
        }
    }
    
    /**
     * Returns the live text of the name field, which may differ from account.sender until a save.
     */
    public final String getNameText() {
        return nameField.getString();
    }
    
    public final MessageInfo getAccount() {
        return account;
    }

    /**
     * Builds a list screen of the TextValue texts in servers and preselects the entry equal to the
     * current host. The screen is kept in serverList so that command 252 can read its selection.
     */
    public final void showServers(Vector servers) {
        String selectedName = nameField.getString();
        
        ItemListScreen serverScreen = new ItemListScreen(getDisplay());
        serverScreen.setListener(this, 252);
        serverScreen.setTitle(Strings.get(401));

        int numServers = servers.size();
        for (int i = 0; i < numServers; i++) {
            String name = ((TextValue)servers.elementAt(i)).text;
            serverScreen.addItem(new ListItem(name));
            // With several equal names the last one ends up selected. With none, the list keeps
            // its default selection.
            if (name.equals(hostField.getText()))
                serverScreen.setBodyIndex(i);
        }

        serverList = serverScreen;
        serverList.setNextDisplayable(getDisplayable());
    }
}
