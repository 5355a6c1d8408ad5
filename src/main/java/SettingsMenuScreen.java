/*
 * Shows the settings categories as a list and, when an entry is chosen, opens the matching
 * settings screen on top. The list reports selections to itself as command 255. Each opened screen
 * is told to return to this list when it closes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SettingsMenuScreen extends ItemListScreen {

    public SettingsMenuScreen(Display display) {
        super(display);
        // Registers this screen as its own list listener, so choosing an entry arrives here as
        // command 255.
        setListener(this, 255);
        setTitle(Strings.get(44));
        // The first argument is the tag that onCommand compares against. The shown text comes from
        // Strings.
        addItem(new ListItem("account", Strings.get(344), ImageCache.getImage(32)));
        addItem(new ListItem("connection", Strings.get(345), ImageCache.getImage(32)));
        addItem(new ListItem("fonts", Strings.get(84), ImageCache.getImage(32)));
        addItem(new ListItem("sounds", Strings.get(89), ImageCache.getImage(32)));
        addItem(new ListItem("language", Strings.get(187), ImageCache.getImage(32)));
        addItem(new ListItem("contacts", Strings.get(141), ImageCache.getImage(32)));
        addItem(new ListItem("chat", Strings.get(143), ImageCache.getImage(32)));
        addItem(new ListItem("input", Strings.get(377), ImageCache.getImage(32)));
        setBodyIndex(0);
    }

    public final void onCommand(int code) {
        if(code == 255) {
            // Dispatches on the tag of the selected entry. An unknown tag opens nothing.
            String action = getSelectedTitle();
            if(action.equals("account")) {
                // The account entry opens an alert form with empty text rather than a dedicated
                // editor.
                new AlertForm(getDisplay(), "", true).setNextDisplayable((Displayable) this);
            } else if(action.equals("connection")) {
                ConnectionSettingsScreen settingsScreen = new ConnectionSettingsScreen(getDisplay(), Settings.account);
                settingsScreen.setNextDisplayable((Displayable) this);
            } else if(action.equals("fonts")) {
                new AlignSettingsScreen(getDisplay()).setNextDisplayable((Displayable) this);
            } else if(action.equals("sounds")) {
                new SettingsForm2(getDisplay()).setNextDisplayable((Displayable) this);
            } else if(action.equals("language")) {
                new LanguageListForm(getDisplay()).setNextDisplayable((Displayable) this);
            } else if(action.equals("contacts")) {
                // The contacts entry opens PreferencesScreen, whose save step also rebuilds the
                // main form's tabs.
                new PreferencesScreen(getDisplay()).setNextDisplayable((Displayable) this);
            } else if(action.equals("chat")) {
                new SettingsForm(getDisplay()).setNextDisplayable((Displayable) this);
            } else if(action.equals("input")) {
                new SettingsForm3(getDisplay()).setNextDisplayable((Displayable) this);
            }
        } else {
            super.onCommand(code);
        }
    }
}
