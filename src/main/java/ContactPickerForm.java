/*
 * Shows contact names, grouped by index, as selectable rows and reports a pick to the listener
 * with the caller's result id. The constructor appends each group's names and re-adds the earlier
 * selection when it is missing. It then adds a fixed entry for groups 1 and 2, a trailing entry
 * labelled with string 96 plus ' ...', and preselects the earlier choice. Choosing a trailing
 * entry opens a CommandTextBox, whose commands 252 and 253 return here to go back or to insert the
 * typed name.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class ContactPickerForm extends TextEditCanvas {
    private CommandListener2 listener = null;
    private CommandTextBox nameInput;

    private int resultId;
    private int selectedType;


	public ContactPickerForm(Display display, Vector[] contacts, CommandListener2 listener, int resultId, int selectedType, String selectedName) {
        super(display);

        this.listener = listener;
        this.resultId = resultId;

        setTitle(Strings.get(108));

        addSoftKeyCommand(254, 5, 1);
        addSoftKeyCommand(255, 1, 2);

        // group that holds the previously selected contact
        int type = 0;
        // Only types 1 and 2 can carry the earlier name back into a group; any other value leaves
        // type 0, which no pass of the loop matches.
        if (selectedType == 1) {
            type = 1;
        } else if (selectedType == 2) {
            type = 2;
        }

        boolean oldContactInGroup;

        // Group 0 is skipped, and rows are appended at the current end, so groups appear in array
        // order.
        for (int j = 1; j < contacts.length; j++) {
            oldContactInGroup = false;
            for (int i = 0; i < contacts[j].size(); i++) {
                String name = (String)contacts[j].elementAt(i);
                addContact(getBodyItemCount(), j, name);

                if (type == j && selectedName.equals(name)) {
                    oldContactInGroup = true;
                }
            }

            // The earlier name is re-added to its group only if it is absent and is not one of the
            // two fixed entries, since those are appended just below anyway.
            if (j == type && !oldContactInGroup &&
                !selectedName.equals(Strings.get(388))
                && !selectedName.equals(Strings.get(389))) {
                addContact(getBodyItemCount(), type, selectedName);
            }
            
            if(j==1){
                addContact(getBodyItemCount(), 1, Strings.get(388));
            } else if(j==2){
                addContact(getBodyItemCount(), 2, Strings.get(389));
            }

            addContact(getBodyItemCount(), j, Strings.get(96) + " ...");
        }
        
        for (int i = 0; i < getBodyItemCount(); i++) {
            ContactItem p = (ContactItem)getBodyItem(i);

            // If several rows match, the last one becomes selected; with no match the selection is
            // left as it was.
            if (selectedType == p.getIndex() && selectedName.equals(p.getJid())) {
                setBodyIndex(i);
            }
        }
    }


    /**
     * Inserts at a given position: the constructor passes the row count to append, while command
     * 253 inserts at the selected row, above the trailing entry.
     */
    private void addContact(int position, int groupIdx, String name) {
        TextLayout nameText = new TextLayout(name, getFont(), 0, 0xFFFFFF);
        ContactItem nameItem = new ContactItem(this, groupIdx, name, nameText, ContactItem2.getStatusIcon(groupIdx));
        nameItem.setValue(1, 254);
        nameItem.setValue(4, 254);
        nameItem.setValue(5, 254);
        insertBodyItem(position, nameItem);
    }

    
    
    public final void onCommand(int commandId) {
        if (commandId == 255) {
            showPending();
        } else if (commandId == 254) {

            int selectedIndex = getBodyIndex();

            if (selectedIndex >= 0) {
                ContactItem c = (ContactItem)getBodyItem(selectedIndex);

                if (c.getJid().equals(Strings.get(96) + " ...")) {
                    // The field remembers the group of the chosen trailing entry so that command
                    // 253 adds the typed name to that group.
                    this.selectedType = c.getIndex();

                    nameInput = new CommandTextBox(this, getDisplay(), Strings.get(96), "");
                    nameInput.addMenuCommandById(253, 6, 4);
                    nameInput.addMenuCommandById(252, 4, 2);
                    nameInput.show(this);
                } else {
                    listener.onCommand(resultId);
                }
            }
        } else if (commandId == 252) {
            getDisplay().setCurrent(this);
        } else if (commandId == 253) {
            addContact(getBodyIndex(), selectedType, nameInput.getString());

            listener.onCommand(resultId);
        } else {
            super.onCommand(commandId);
        }
    }
}
