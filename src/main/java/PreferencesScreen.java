/*
 * Shows the contact-list display preferences as check boxes plus one sort choice, all loaded from
 * Settings. Command 255 writes every control back to Settings, saves, rebuilds the main form's
 * tabs and leaves. Command 254 leaves without storing anything.
 */
import javax.microedition.lcdui.Display;

final class PreferencesScreen extends TextEditCanvas {
    private CheckBoxItem statusMessagesField;
    private CheckBoxItem offlineField;
    private CheckBoxItem chatTabsField;
    private CheckBoxItem groupsField;
    private CheckBoxItem imGroupsField;
    private CheckBoxItem contactsTabField;
    private CheckBoxItem backgroundField;
    private ChoiceField sortChoice;

    public PreferencesScreen(Display display) {
        super(display);
        setTitle(Strings.get(141));
        addSoftKeyCommand(255, 6, 1);
        addSoftKeyCommand(254, 4, 2);
        offlineField = new CheckBoxItem(this, Strings.get(152), Settings.showOffline);
        addBodyItem(offlineField);

        sortChoice = new ChoiceField(this, Strings.get(346));
        sortChoice.addItem(Strings.get(154), ImageCache.getImage(32));
        sortChoice.addItem(Strings.get(155), ImageCache.getImage(32));
        // The sort flag maps to one of two labels: true selects label 154, false selects label
        // 155.
        sortChoice.setSelectedLabel(Strings.get(Settings.sortStatus ? 154 : 155));
        addBodyItem(sortChoice);

        chatTabsField = new CheckBoxItem(this, Strings.get(183), Settings.mixChatTabs);
        addBodyItem(chatTabsField);

        groupsField = new CheckBoxItem(this, Strings.get(243), Settings.showGroups);
        addBodyItem(groupsField);
        imGroupsField = new CheckBoxItem(this, Strings.get(245), Settings.showIMGroups);
        addBodyItem(imGroupsField);

        contactsTabField = new CheckBoxItem(this, Strings.get(409), Settings.showTabContacts);
        addBodyItem(contactsTabField);

        statusMessagesField = new CheckBoxItem(this, Strings.get(411), Settings.showStatusMessages);
        addBodyItem(statusMessagesField);

        backgroundField = new CheckBoxItem(this, Strings.get(413), Settings.showBackground);
        addBodyItem(backgroundField);

        setBodyIndex(0);
    }

    public final void onCommand(int code) {
        if(code == 255) {
            Settings.showOffline = offlineField.isChecked();
            // The flag is read back by comparing the chosen label's text, so it is true only when
            // label 154 is selected.
            Settings.sortStatus = sortChoice.getText().equals(Strings.get(154));
            Settings.mixChatTabs = chatTabsField.isChecked();
            Settings.showGroups = groupsField.isChecked();
            Settings.showIMGroups = imGroupsField.isChecked();
            Settings.showTabContacts = contactsTabField.isChecked();
            Settings.showStatusMessages = statusMessagesField.isChecked();
            Settings.showBackground = backgroundField.isChecked();
            // Settings are saved before the tabs are rebuilt, so the rebuild sees the new flags.
            Settings.save();
            // Tab-related flags such as mixChatTabs and showTabContacts only take effect once the
            // main form rebuilds its tabs.
            Talk.mainForm.rebuildTabs();
            showPending();
        } else if(code == 254) {
            showPending();
        } else {
            super.onCommand(code);
        }
    }
}
