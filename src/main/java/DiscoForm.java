/*
 * Shows a service discovery result as a list. Action rows ("register", "execute", "join",
 * "search") come first, chosen from the features and identities. One row per DiscoItem follows,
 * and each of these rows has its index in items as its title. The selection getters parse that
 * title back into an index. Action rows and unknown titles therefore give empty strings. Command
 * 224 passes the caller's formIndex to the listener, and getTitle returns discoText rather than
 * the title shown on screen.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class DiscoForm extends ItemListScreen {
    private Vector discoItems;
    private int callerIndex;
    private String title = "";
    boolean duplicateNames;
    
    public DiscoForm(
        Display display, 
        CommandListener2 listener, 
        int commandIndex,
        int formIndex, 
        String title, 
        Vector items,
        Vector identities,
        Hashtable features,
        String discoText
    ) {
        super(display);
        
        // The title field holds discoText, which getTitle returns, while setTitle below sets the
        // screen heading.
        this.title = discoText;
        setListener(listener, commandIndex);
        setTitle(title);
        callerIndex = formIndex;
        discoItems = items;
        
        // A "register" row appears only when features has this key.
        if (features.containsKey("jabber:iq:register")) {
            this.addItem(new ListItem("register", Strings.get(299), ImageCache.getImage(32)));
        }
        
        // An "execute" row needs both the commands feature and an identity with key "automation"
        // and value "command-node". The loop breaks at the first match, so at most one row is
        // added.
        if (features.containsKey("http://jabber.org/protocol/commands")) {
            int numIdentities = identities.size();
            for (int i = numIdentities - 1; i >= 0; i--) {
                NameValue identity = (NameValue)identities.elementAt(i);
                if (identity.key.equals("automation") && identity.value.equals("command-node")) {
                    this.addItem(new ListItem("execute", Strings.get(301), ImageCache.getImage(32)));
                    break;
                } 
            }
        }
 
        // A "join" row depends only on a "conference"/"text" identity, whatever the features are.
        int numIdentities = identities.size();
        for (int i = numIdentities - 1; i >= 0; i--) {
            NameValue identity = (NameValue)identities.elementAt(i);
            if (identity.key.equals("conference") && identity.value.equals("text")) {
                this.addItem(new ListItem("join", Strings.get(303), ImageCache.getImage(32)));
                break;
            } 
        }
        if (features.containsKey("jabber:iq:search")) {
            this.addItem(new ListItem("search", Strings.get(302), ImageCache.getImage(32)));
        }
        
        // Show the jid next to the name only if some names repeat
        Hashtable labels = new Hashtable();
        // The first pass stops at the first repeated plain label. For example, two items both
        // named "Chat" give the same label, which sets duplicateNames, so every named row then
        // shows its jid in parentheses.
        int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            DiscoItem item = (DiscoItem)items.elementAt(i);
            String label = buildLabel(item.jid, item.name, false );
            if (labels.containsKey(label)) {
                duplicateNames = true;
                break;
            }
            labels.put(label, "");
        }
        
        for (int i = 0; i < numItems; i++) {
            DiscoItem item = (DiscoItem)items.elementAt(i);
            // The row title is the decimal index, such as "0" or "1", which getSelectedItem parses
            // back.
            this.addItem(new ListItem("" + i, buildLabel(item.jid, item.name, duplicateNames), ImageCache.getImage(32)));
        }
        
        setBodyIndex(0);
    }
    
    /**
     * Action titles like "register" fail to parse, which leaves -1 and returns null. The same
     * happens for an index outside discoItems.
     */
    private DiscoItem getSelectedItem() {
        int itemIndex = -1;
        String item = getSelectedTitle();
        
        try { itemIndex = Integer.parseInt(item); } catch (Throwable t) { }
        if (itemIndex >= 0 && itemIndex < discoItems.size()) {
            return (DiscoItem)discoItems.elementAt(itemIndex);
        }
        
        return null;
    }
    
    public final String getSelectedJid() {
        DiscoItem item = getSelectedItem();
        return (item != null ? item.jid : "");
    }

    public final String getSelectedLabel() {
        DiscoItem item = getSelectedItem();
        // The label is rebuilt with the same duplicateNames flag, so it matches the text shown in
        // the row.
        return (item != null ? buildLabel(item.jid, item.name, duplicateNames) : "");
    }

    public final String getSelectedNode() {
        DiscoItem item = getSelectedItem();
        return (item != null ? item.node : "");
    }
    
    /**
     * Exposes the nextDisplayable field inherited from ItemListScreen.
     */
    public final Displayable getNextDisplayable() {
        return this.nextDisplayable;
    }

    public final void onCommand(int commandID) {
        if (commandID == 224) {
            listener.onCommand(callerIndex);
        }
        else {
            super.onCommand(commandID);
        }
    }
    
    public final String getTitle() {
        return this.title;
    }

    /**
     * A non-empty name gives the name alone, or the name followed by the jid in parentheses when
     * dup is true. An empty name gives the bare jid in either mode.
     */
    private static String buildLabel(String jid, String name, boolean dup) {
        String label = null;
        if (name.length() > 0) {
            label = name + (dup ? " (" + jid + ")" : "");
        }
        else {
            label = jid;
        }
        
        return label;        
    }
}
