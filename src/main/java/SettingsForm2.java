import javax.microedition.lcdui.Display;

/**
 * Volume settings form.
 * Provides sliders for popup/chat volume and toggles for popup/chat vibration.
 */
final class SettingsForm2 extends TextEditCanvas
{
    private Slider brightnessSlider;
    private CheckBoxItem soundToggle;
    private Slider contrastSlider;
    private CheckBoxItem vibrateToggle;

    public SettingsForm2(Display display)
    {
        super(display);
        setTitle(Strings.get(89));
        // Commands 255 and 254 are the ones handled in onCommand.
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);

        // Popup volume slider
        brightnessSlider = new Slider(this, Strings.get(90), Settings.volumePopup);
        // Items appear in the order added, so body index 0 is this slider.
        addBodyItem(brightnessSlider);

        // Popup vibration toggle
        soundToggle = new CheckBoxItem(this, Strings.get(91), Settings.vibratePopup);
        addBodyItem(soundToggle);

        // Chat volume slider
        contrastSlider = new Slider(this, Strings.get(92), Settings.volumeChat);
        addBodyItem(contrastSlider);

        // Chat vibration toggle
        vibrateToggle = new CheckBoxItem(this, Strings.get(93), Settings.vibrateChat);
        addBodyItem(vibrateToggle);

        setBodyIndex(0);
    }

    public final void onCommand(int command)
    {
        if (command == 255) // Save
        {
            // Settings change only here, followed by Settings.save(). Cancel leaves every stored
            // value as it was.
            Settings.volumePopup = brightnessSlider.getValue();
            Settings.volumeChat = contrastSlider.getValue();
            Settings.vibratePopup = soundToggle.isChecked();
            Settings.vibrateChat = vibrateToggle.isChecked();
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
