/*
 * Edits four boolean settings (chatWordWrap, useSmiles, sendTyping, pageScroll) as checkboxes that
 * start from the current Settings values. Command 255 copies all four back, saves them and closes
 * the form. Command 254 closes without writing, so checkbox changes are discarded. Both leave
 * through showPending.
 */
import javax.microedition.lcdui.Display;

final class SettingsForm extends TextEditCanvas {

    private CheckBoxItem firstOption;
    private CheckBoxItem secondOption;
    private CheckBoxItem thirdOption;
    private CheckBoxItem fourthOption;

    public SettingsForm(Display display) {
        super(display);
        setBlinkEnabled(true);
        setTitle(Strings.get(143));
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);

        firstOption = new CheckBoxItem(this, Strings.get(347), Settings.chatWordWrap);
        addBodyItem(firstOption);

        secondOption = new CheckBoxItem(this, Strings.get(371), Settings.useSmiles);
        addBodyItem(secondOption);

        thirdOption = new CheckBoxItem(this, Strings.get(383), Settings.sendTyping);
        addBodyItem(thirdOption);

        fourthOption = new CheckBoxItem(this, Strings.get(384), Settings.pageScroll);
        addBodyItem(fourthOption);

        setBodyIndex(0);
    }

    public final void onCommand(int commandID) {
        if (commandID == 255) {
            // All four values are copied before Settings.save, so a single save stores them
            // together.
            Settings.chatWordWrap = firstOption.isChecked();
            Settings.useSmiles = secondOption.isChecked();
            Settings.sendTyping = thirdOption.isChecked();
            Settings.pageScroll = fourthOption.isChecked();
            Settings.save();
            // Only word wrap is pushed to the main form right away; the other three are just
            // stored in Settings here.
            Talk.mainForm.setChatWordWrap(Settings.chatWordWrap);
            showPending();
        }
        else if (commandID == 254) {
            showPending();
        }
        else {
            super.onCommand(commandID);
        }
    }
}
