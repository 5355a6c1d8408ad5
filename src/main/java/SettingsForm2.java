/*
 * Edits four sound settings: two sliders start from the popup and chat volumes and two checkboxes
 * from the matching vibration flags. Nothing is written while the user edits; command 255 copies
 * all four values back into Settings, saves them and leaves through showPending, while 254 leaves
 * without changing anything.
 */
import javax.microedition.lcdui.Display;

/**
 * Volume settings form.
 * Provides sliders for popup/chat volume and toggles for popup/chat vibration.
 */
final class SettingsForm2 extends TextEditCanvas
{
    private Slider popupVolumeSlider;
    private CheckBoxItem popupVibrateToggle;
    private Slider chatVolumeSlider;
    private CheckBoxItem vibrateToggle;

    public SettingsForm2(Display display)
    {
        super(display);
        setTitle(Strings.get(89));
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);

        // Popup volume slider
        popupVolumeSlider = new Slider(this, Strings.get(90), Settings.volumePopup);
        addBodyItem(popupVolumeSlider);

        // Popup vibration toggle
        popupVibrateToggle = new CheckBoxItem(this, Strings.get(91), Settings.vibratePopup);
        addBodyItem(popupVibrateToggle);

        // Chat volume slider
        chatVolumeSlider = new Slider(this, Strings.get(92), Settings.volumeChat);
        addBodyItem(chatVolumeSlider);

        // Chat vibration toggle
        vibrateToggle = new CheckBoxItem(this, Strings.get(93), Settings.vibrateChat);
        addBodyItem(vibrateToggle);

        setBodyIndex(0);
    }

    public final void onCommand(int command)
    {
        if (command == 255) // Save
        {
            Settings.volumePopup = popupVolumeSlider.getValue();
            Settings.volumeChat = chatVolumeSlider.getValue();
            Settings.vibratePopup = popupVibrateToggle.isChecked();
            Settings.vibrateChat = vibrateToggle.isChecked();
            // save runs only after all four fields are assigned, so the stored settings always
            // reflect this form's values together.
            Settings.save();
            showPending();
        }
        else if (command == 254) // Cancel
        {
            showPending();
        }
        else
        {
            super.onCommand(command);
        }
    }
}
