import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * Country selection form.
 * Displays a list of countries from the given table.
 */
final class CountryPickerForm extends ItemListScreen
{
    public CountryPickerForm(Display display, CommandListener2 listener, int returnScreen, Hashtable countries)
    {
        super(display);

        // Set return listener
        setListener(listener, returnScreen);

        // Set title
        setTitle(Strings.get(297));

        // Add countries
        Enumeration enumeration = countries.keys();
        // Hashtable key order is unspecified, so countries are not listed in any fixed order. Only
        // the keys are shown; the values are ignored.
        while (enumeration.hasMoreElements())
        {
            String countryCode = (String) enumeration.nextElement();
            addItem(new ListItem(countryCode, ImageCache.getImage(32)));
        }

        // Add the "..." entry
        addItem(new ListItem("...", new StringBuffer().append(Strings.get(298)).append(" ...").toString(), ImageCache.getImage(32)));

        // Select first item
        setBodyIndex(0);
    }
}
