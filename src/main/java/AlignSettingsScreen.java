/*
 * Lets the user choose four font size settings (default, roster, chat and menu), each from the
 * same three labels, Strings 239, 240 and 241. The constructor turns each stored value 8, 0 or 16
 * into its label and preselects it in a ChoiceField. onCommand does the reverse for command 255:
 * it writes all four Settings fields, then calls Settings.save(), then refreshes mainForm and
 * errorLog. Command 254 leaves the settings untouched and calls showPending, and any other command
 * id falls through to TextEditCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class AlignSettingsScreen extends TextEditCanvas {

    /**
     * The four fields are declared out of order; firstChoice edits defaultFontSize, secondChoice
     * rosterFontSize, thirdChoice chatFontSize and fourthChoice menuFontSize, and onCommand reads
     * them back in that same pairing.
     */
    private ChoiceField secondChoice;
    private ChoiceField thirdChoice;
    private ChoiceField firstChoice;
    private ChoiceField fourthChoice;

    public AlignSettingsScreen(Display display) {
        super(display);
        setTitle(Strings.get(84));
        // Ids 255 and 254 registered here are the two commands onCommand handles itself; every
        // other id reaches the superclass.
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);

        firstChoice = new ChoiceField(this, Strings.get(85));
        firstChoice.addItem(Strings.get(239), ImageCache.getImage(32));
        firstChoice.addItem(Strings.get(240), ImageCache.getImage(32));
        firstChoice.addItem(Strings.get(241), ImageCache.getImage(32));
        // Labels 239, 240 and 241 pair with setting values 8, 0 and 16, so a stored 0 preselects
        // label 240; a value outside those three leaves s empty and setValue receives the empty
        // string.
        String s = "";
        if (Settings.defaultFontSize == 8)
            s = Strings.get(239);
        else
        if (Settings.defaultFontSize == 0)
            s = Strings.get(240);
        else
        if (Settings.defaultFontSize == 16)
            s = Strings.get(241);
        firstChoice.setValue(s);
        addBodyItem(firstChoice);
        secondChoice = new ChoiceField(this, Strings.get(86));
        secondChoice.addItem(Strings.get(239), ImageCache.getImage(32));
        secondChoice.addItem(Strings.get(240), ImageCache.getImage(32));
        secondChoice.addItem(Strings.get(241), ImageCache.getImage(32));
        // The same label-to-value pairing is repeated for the roster, chat and menu sizes, so a
        // change to one block must be copied to the other three and to onCommand.
        s = "";
        if (Settings.rosterFontSize == 8)
            s = Strings.get(239);
        else
        if (Settings.rosterFontSize == 0)
            s = Strings.get(240);
        else
        if (Settings.rosterFontSize == 16)
            s = Strings.get(241);
        secondChoice.setValue(s);
        addBodyItem(secondChoice);
        thirdChoice = new ChoiceField(this, Strings.get(87));
        thirdChoice.addItem(Strings.get(239), ImageCache.getImage(32));
        thirdChoice.addItem(Strings.get(240), ImageCache.getImage(32));
        thirdChoice.addItem(Strings.get(241), ImageCache.getImage(32));
        s = "";
        if (Settings.chatFontSize == 8)
            s = Strings.get(239);
        else
        if (Settings.chatFontSize == 0)
            s = Strings.get(240);
        else
        if (Settings.chatFontSize == 16)
            s = Strings.get(241);
        thirdChoice.setValue(s);
        addBodyItem(thirdChoice);
        fourthChoice = new ChoiceField(this, Strings.get(88));
        fourthChoice.addItem(Strings.get(239), ImageCache.getImage(32));
        fourthChoice.addItem(Strings.get(240), ImageCache.getImage(32));
        fourthChoice.addItem(Strings.get(241), ImageCache.getImage(32));
        s = "";
        if (Settings.menuFontSize == 8)
            s = Strings.get(239);
        else
        if (Settings.menuFontSize == 0)
            s = Strings.get(240);
        else
        if (Settings.menuFontSize == 16)
            s = Strings.get(241);
        fourthChoice.setValue(s);
        addBodyItem(fourthChoice);
        setBodyIndex(0);
    }

    public final void onCommand(int cmdId) {
        if (cmdId == 255) {
            // Reverse of the constructor mapping: the text of label 240 sets 0, for example, while
            // text matching none of the three labels leaves the stored value as it was.
            String s = firstChoice.getText();
            if (s.equals(Strings.get(239)))
                Settings.defaultFontSize = 8;
            else
            if (s.equals(Strings.get(240)))
                Settings.defaultFontSize = 0;
            else
            if (s.equals(Strings.get(241)))
                Settings.defaultFontSize = 16;
            s = secondChoice.getText();
            if (s.equals(Strings.get(239)))
                Settings.rosterFontSize = 8;
            else
            if (s.equals(Strings.get(240)))
                Settings.rosterFontSize = 0;
            else
            if (s.equals(Strings.get(241)))
                Settings.rosterFontSize = 16;
            s = thirdChoice.getText();
            if (s.equals(Strings.get(239)))
                Settings.chatFontSize = 8;
            else
            if (s.equals(Strings.get(240)))
                Settings.chatFontSize = 0;
            else
            if (s.equals(Strings.get(241)))
                Settings.chatFontSize = 16;
            s = fourthChoice.getText();
            if (s.equals(Strings.get(239)))
                Settings.menuFontSize = 8;
            else
            if (s.equals(Strings.get(240)))
                Settings.menuFontSize = 0;
            else
            if (s.equals(Strings.get(241)))
                Settings.menuFontSize = 16;
            // Saving comes after all four assignments, so one save stores the whole set, and the
            // refreshTheme calls that follow run with the new values already in Settings.
            Settings.save();
            Talk.mainForm.refreshTheme();
            Talk.errorLog.refreshTheme();
            // The screen shown next is a fresh SettingsMenuScreen, which receives Talk.mainForm
            // through setNextDisplayable.
            new SettingsMenuScreen(getDisplay()).setNextDisplayable((Displayable) Talk.mainForm);
            return;
        } else {
            if (cmdId == 254) {
                // Only command 255 writes the Settings fields, so leaving through showPending
                // keeps every previous size.
                showPending();
                return;
            } else {
                super.onCommand(cmdId);
                return;
            }
        }
    }
}
