/*
 * Lists the given group names for picking, followed by a no-group entry and a "..." entry. It
 * preselects the current group, or the no-group entry when the current group is empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Select group form
 */
final class GroupListForm extends ItemListScreen
{
    public GroupListForm(Display display, CommandListener2 listener, int resultCommandId, Vector groups, String currentGroup) {
        super(display, listener, resultCommandId);
        setTitle(Strings.get(247));
        for (int i = 0; i < groups.size(); i++) {
            String group = (String) groups.elementAt(i);
            // Empty names are skipped, because having no group is covered by the NOGROUP entry.
            if (group.length() > 0) {
                addItem(new ListItem(group, ImageCache.getImage(32)));
            }
        }
        addItem(new ListItem("NOGROUP", Strings.get(250), ImageCache.getImage(32)));
        addItem(new ListItem("...", Strings.get(248), ImageCache.getImage(32)));
        String s = (currentGroup.length() > 0) ? currentGroup : "NOGROUP";
        setBodyIndex(indexOfTitle(s));
    }
    
}
