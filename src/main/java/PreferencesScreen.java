import javax.microedition.lcdui.Display;

/**
 * Field names do not match the settings they hold. The assignments in onCommand give the mapping.
 */
final class PreferencesScreen extends TextEditCanvas {
    private CheckBoxItem statusMessagesField;
    private CheckBoxItem nickField;
    private CheckBoxItem hostField;
    private CheckBoxItem portField;
    private CheckBoxItem userField;
    private CheckBoxItem passField;
    private CheckBoxItem timeoutField;
    private ChoiceField choiceList;

    public PreferencesScreen(Display display) {
        super(display);
        setTitle(Strings.get(141));
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);
        nickField = new CheckBoxItem(this, Strings.get(152), Settings.showOffline);
        addBodyItem(nickField);

        choiceList = new ChoiceField(this, Strings.get(346));
        choiceList.addItem(Strings.get(154), ImageCache.getImage(32));
        choiceList.addItem(Strings.get(155), ImageCache.getImage(32));
        // The sort order is a boolean shown as a two-entry choice.
        choiceList.setSelectedLabel(Strings.get(Settings.sortStatus ? 154 : 155));
        addBodyItem(choiceList);

        hostField = new CheckBoxItem(this, Strings.get(183), Settings.mixChatTabs);
        addBodyItem(hostField);

        portField = new CheckBoxItem(this, Strings.get(243), Settings.showGroups);
        addBodyItem(portField);
        userField = new CheckBoxItem(this, Strings.get(245), Settings.showIMGroups);
        addBodyItem(userField);

        passField = new CheckBoxItem(this, Strings.get(409), Settings.showTabContacts);
        addBodyItem(passField);

        statusMessagesField = new CheckBoxItem(this, Strings.get(411), Settings.showStatusMessages);
        addBodyItem(statusMessagesField);

        timeoutField = new CheckBoxItem(this, Strings.get(413), Settings.showBackground);
        addBodyItem(timeoutField);

        setBodyIndex(0);
    }

    public final void onCommand(int code) {
        if(code == 255) {
            Settings.showOffline = nickField.isChecked();
            // Compares against the localized label, so it must match Strings.get(154) as used when
            // the list was built.
            Settings.sortStatus = choiceList.getText().equals(Strings.get(154));
            Settings.mixChatTabs = hostField.isChecked();
            Settings.showGroups = portField.isChecked();
            Settings.showIMGroups = userField.isChecked();
            Settings.showTabContacts = passField.isChecked();
            Settings.showStatusMessages = statusMessagesField.isChecked();
            Settings.showBackground = timeoutField.isChecked();
            // Saves first, then rebuilds the main tabs so they show the new options. Code 254
            // leaves without saving.
            Settings.save();
            Talk.mainForm.rebuildTabs();
            showPending();
        } else if(code == 254) {
            showPending();
        } else {
            super.onCommand(code);
        }
    }
}
