import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Provider selection form.
 * Displays providers as rows showing their icon or, without one, their name.
 */
final class ContactListForm extends TextEditCanvas
{
    CommandListener2 listener;
    int firstCommandId;
    int secondCommandId;

    public ContactListForm(Display display, Vector providers, int selectedIndex,
                           CommandListener2 listener, int firstCommandId, int secondCommandId)
    {
        super(display);

        setTitle(Strings.get(408));

        this.listener = listener;
        this.firstCommandId = firstCommandId;
        this.secondCommandId = secondCommandId;

        // Add soft key commands
        addSoftKeyCommand(this.firstCommandId, 2, 1);
        addSoftKeyCommand(this.secondCommandId, 4, 2);

        // Add provider rows
        for (int i = 0; i < providers.size(); i++)
        {
            SipProvider provider = (SipProvider) providers.elementAt(i);

            Image image = null;
            // Rows with no icon path, or whose image loads as null, show the provider name
            // instead.
            if (provider.iconPath.length() > 0)
                image = AppUtils.loadImage(provider.iconPath);

            TitledRow row = new TitledRow(this, "", (image == null) ? provider.name : "", image);
            row.setSeparatorVisible(false);
            row.setHighlighted(true);
            row.setWrapped(true);
            // Keys 1, 4 and 5 on a row fire the same command as the first soft key.
            row.setValue(1, this.firstCommandId);
            row.setValue(4, this.firstCommandId);
            row.setValue(5, this.firstCommandId);
            addBodyItem(row);
        }

        // Select the specified index
        setBodyIndex(selectedIndex);
    }

    public final void onCommand(int command)
    {
        // Both command ids go to the listener and bypass the inherited handling.
        if (command == this.firstCommandId || command == this.secondCommandId)
            this.listener.onCommand(command);
        else
            super.onCommand(command);
    }
}
