/*
 * Lists the languages from Strings.getLanguages, with the key as the row title and the value as
 * its label, and preselects the row matching Settings.language. The form listens to itself with
 * 255. A selection saves the setting, loads that language's strings and rebuilds the main tabs so
 * they use the new text. It then opens a new settings menu screen that leads back to the main
 * form.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Display;

final class LanguageListForm extends ItemListScreen {
    public LanguageListForm(Display display) {
        super(display);
        setListener(this, 255);
        setTitle(Strings.get(187));
        // Hashtable enumeration order is unspecified, so the list order is not alphabetical and
        // can vary.
        Enumeration langs = Strings.getLanguages().keys();
        while (langs.hasMoreElements()) {
            String language = (String)langs.nextElement();
            addItem(new ListItem(language, (String)Strings.getLanguages().get(language), ImageCache.getImage(32)));
        }
        setBodyIndex(indexOfTitle(Settings.language));
    }

    public final void onCommand(int commandID) {
        if (commandID == 255) {
            String language = getSelectedTitle();
            // An empty title means nothing was selected, and in that case no setting changes.
            if (language.length() > 0) {
                Settings.language = language;
                Settings.save();
                Strings.load(language);
                Talk.mainForm.setupMainTabs();
                new SettingsMenuScreen(this.getDisplay()).setNextDisplayable(Talk.mainForm.getDisplayable());
            }
        }
        else {
            super.onCommand(commandID);
        }
    }
}
