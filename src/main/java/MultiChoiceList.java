/*
 * A choice field whose entries each carry a checked flag. Its shown text is the comma-joined
 * labels of the checked entries, and getCheckedStates maps each checkable entry's text to its
 * flag. Command 255 takes the edited entries back from the popup and refreshes the text.
 */
import java.util.Hashtable;

/**
 * Multichoice list field
 */
final class MultiChoiceList extends ChoiceField
{
    public MultiChoiceList(FormHost host, String label) {
        super(host, label);
    }
    
    public final void insertItem(int index, String key, String label, boolean checked) {
        items.insertElementAt(new ListItem(key, label, checked), index);
    }

    public final Hashtable getCheckedStates() {
        Hashtable hashtable = new Hashtable();
        for (int i = items.size() - 1; i >= 0; i--) {
            ListItem listItem = (ListItem) items.elementAt(i);
            if (listItem.checkable) {
                hashtable.put(listItem.text, new Boolean(listItem.checked));
            }
        }
        return hashtable;
    }
    
    public final void updateValueText() {
        String s = "";
        for (int i = 0; i < items.size(); i++) {
            ListItem listItem = (ListItem) items.elementAt(i);
            if (listItem.checkable && listItem.checked) {
                s = s + listItem.label + ", ";
            }
        }
        // Cuts the trailing ", ": "A, B, " becomes "A, B". With nothing checked, the text is
        // empty.
        if (s.length() > 2) {
            s = s.substring(0, s.length() - 2);
        }
        text = s;
    }

    public final void onCommand(int id) {
        if (id == 255) {
            items = popup.getItems();
            popup = null;
            updateValueText();
            // Returns to the owner screen and reports action 12 only after the edited entries are
            // in place.
            getOwner().getDisplay().setCurrent(getOwner().getDisplayable());
            fireAction(12);
        } else {
            super.onCommand(id);
        }
    }

}
