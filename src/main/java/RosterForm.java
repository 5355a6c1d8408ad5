/*
 * Shows contacts in a ContactList that replaces the form body and carries an incremental search
 * field. keyPressed turns search mode on for most keys and off for a few mapped keys, and the
 * search field sends commands 252 to 254 back through onCommand to jump to a match or to start and
 * stop cursor blinking. The given command id and any command matching an options-menu entry go to
 * the listener, while 255 leaves through showPending.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * Contact list form.
 * Shows contacts with search capability and commands.
 */
final class RosterForm extends TextEditCanvas
{
    private int commandId;
    private CommandListener2 listener;
    private ContactList list;

    public RosterForm(Display display, String title, Hashtable contacts, CommandListener2 listener, int commandId)
    {
        this(display, title, contacts, listener, commandId, false);
    }

    public RosterForm(Display display, String title, Hashtable contacts, CommandListener2 listener,
                      int commandId, boolean onlineOnly)
    {
        super(display);
        header.setMode(0);
        titleOverride.setMode(0);
        setTitleWithImage(title, ImageCache.getImage(38));

        this.listener = listener;
        this.commandId = commandId;

        // Commands
        addSoftKeyCommand(this.commandId, 43, (!Settings.fullScreen && Settings.swapButtons) ? 3 : 1);
        addSoftKeyCommand(255, 1, 2);

        // Contact list
        list = new ContactList(this, getWidth(), getHeight() - header.getContentHeight() - softKeys.getContentHeight(), this.commandId);
        // Assigning body swaps the default body for the list, so contacts are added through list
        // rather than addBodyItem.
        body = list;

        // Add contacts
        Enumeration en = contacts.elements();
        while (en.hasMoreElements())
        {
            GroupInfo group = (GroupInfo) en.nextElement();
            // With onlineOnly, contacts whose presence is 0 are left out.
            if (!onlineOnly || group.presence != 0)
                list.addContact(group);
        }

        // Search field key bindings
        list.getSearchField().setValue(12, 252);
        list.getSearchField().setValue(13, 251);
        list.getSearchField().setValue(15, 254);
        list.getSearchField().setValue(16, 253);
    }

    public final void onCommand(int command)
    {
        if (command == 255)
            showPending();
        else if (command == 254)
        {
            setBlinkEnabled(true);
            startBlink();
        }
        else if (command == 253)
        {
            setBlinkEnabled(false);
            stopBlink();
        }
        else if (command == 252)
        {
            if (list.getSearchField().getString().length() > 0)
            {
                // The query is lowercased; a negative index leaves the selection unchanged, but
                // refresh still runs.
                int idx = list.findContact(list.getSearchField().getString().toLowerCase());
                if (idx >= 0)
                    list.selectItem(idx);
                refresh();
            }
        }
        else if (command == this.commandId)
            listener.onCommand(command);
        else
        {
            // A command equal to an options-menu item's index goes to the listener; the scan runs
            // from the last item back.
            for (int i = optionsMenu.getItemCount2() - 1; i >= 0; i--)
            {
                KeyItem item = (KeyItem) optionsMenu.getItem(i);
                if (item != null && item.getIndex() == command)
                {
                    listener.onCommand(command);
                    return;
                }
            }
            super.onCommand(command);
        }
    }

    public final GroupInfo getSelected()
    {
        return list.getSelectedContact();
    }

    public final MenuBar getModel()
    {
        return optionsMenu;
    }

    public final ContactList getList()
    {
        return list;
    }

    protected final void keyPressed(int key)
    {
        int mappedKey = mapKeyCode(key, this, Talk.platformCode);
        // Mapped keys 1, 6, 8, -13, -6 and -7 turn search off, 2 and 5 leave it as it is, and any
        // other key turns it on before the base class handles the key.
        if (mappedKey == 1 || mappedKey == 6 || mappedKey == 8 || mappedKey == -13
            || mappedKey == -6 || mappedKey == -7)
            list.setSearchMode(false);
        else if (mappedKey != 2 && mappedKey != 5)
            list.setSearchMode(true);
        super.keyPressed(key);
    }
}
