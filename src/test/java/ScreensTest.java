/*
 * Checks screens of the running app without logging in: the app is started once, and each test
 * builds or shows a screen, drives it with key codes or onCommand, and asserts on sizes and text
 * read from private fields. The tests build fresh list and dialog objects on top of the main form,
 * apart from the input-settings test, which changes and then restores the saved fullScreen
 * setting. Key events go to whatever screen is current, so show() waits for a screen to be
 * displayed before keys are sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens as a person sees and drives them: what is drawn takes the room it needs, and the
 * soft keys and popups do what they say.
 */
public class ScreensTest {
    /**
     * Key codes passed to Emulator.key for the fire key and the left soft key.
     */
    private static final int FIRE = -5;
    private static final int LEFT_SOFT_KEY = -6;

    @BeforeClass
    public static void startTalk() {
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
    }

    /**
     * Waits up to 5 s for the screen to be current, so keys sent afterwards reach it.
     */
    private static void show(Displayable screen) {
        Talk.display.setCurrent(screen);
        Emulator.waitFor("the screen", 5000, () -> Emulator.current() == screen);
    }

    @Test
    public void theMainScreensTabBarIsAsTallAsItsTabs() {
        TabBar bar = (TabBar) Emulator.get(Talk.mainForm, "infoBar");
        MenuItem contactsTab = (MenuItem) bar.getItem(0);
        // the tab is drawn whole, and the contact list starts below it
        assertTrue(bar.height >= contactsTab.getTabHeight());
        // The bar's laid-out height is exactly the height it reports as its bar height.
        assertEquals(bar.getBarHeight(), bar.height);
    }

    @Test
    public void screensOpenWithoutFullScreenAfterTheInputSettingIsCleared() {
        SettingsForm3 input = new SettingsForm3(Talk.display);
        show(input);
        CheckBoxItem fullScreen = (CheckBoxItem) Emulator.get(input, "fullScreenItem");
        input.setBodyIndex(0);
        // Fire on the first row toggles the full-screen box, which the next assertion finds
        // unchecked.
        Emulator.key(FIRE);
        assertFalse(fullScreen.isChecked());
        try {
            // Save opens a new settings menu, whose soft keys now go to the phone's command bar
            input.onCommand(255);
            assertFalse(Settings.fullScreen);
            Emulator.sync();
            assertTrue(Emulator.current() instanceof SettingsMenuScreen);
            // A new screen handing on to the settings menu still results in that screen being
            // shown.
            new AboutForm(Talk.display).setNextDisplayable(Emulator.current());
            Emulator.sync();
            assertTrue(Emulator.current() instanceof AboutForm);
        } finally {
            // Restores and saves full screen, so that later tests and runs start the way they did
            // before.
            Settings.fullScreen = true;
            Settings.save();
        }
    }

    @Test
    public void aListMultiFieldOpensAPopupWhoseOkKeepsTheCheckedOptions() {
        // One list-multi field with two options; only b is preset as a value.
        String xml = "<x xmlns='jabber:x:data' type='form'><field var='features' type='list-multi' label='Features'>"
                + "<value>b</value><option label='Alpha'><value>a</value></option>"
                + "<option label='Beta'><value>b</value></option></field></x>";
        DataForm form = new DataForm(Talk.display, "Form", "id1", new XmlParser(xml.toCharArray(), 0, xml.length()),
                command -> { });
        show(form);
        MultiChoiceList list = (MultiChoiceList) Emulator.get(form.getBodyItem(0), "item");
        // The field's text shows the labels of the checked options, so the preset value b shows as
        // Beta.
        assertEquals("Beta", list.getText());

        form.setBodyIndex(0);
        Emulator.key(FIRE);
        Emulator.waitFor("the options", 5000, () -> Emulator.current() instanceof ItemListScreen);
        ItemListScreen popup = (ItemListScreen) Emulator.current();
        // Row 0 of the popup is Alpha.
        popup.setBodyIndex(0);
        Emulator.key(FIRE); // checks Alpha
        Emulator.key(LEFT_SOFT_KEY); // OK
        Emulator.waitFor("the form", 5000, () -> Emulator.current() == form);
        // The labels are joined with ", " in option order, and the form's XML now carries the
        // value a as well.
        assertEquals("Alpha, Beta", list.getText());
        assertTrue(form.toString().indexOf("<value>a</value>") != -1);
    }

    @Test
    public void theSmsDialogShowsItsMessage() {
        InputDialog dialog = new InputDialog(Talk.display, "+123", command -> { }, 201, 202);
        show(dialog);
        TextBlock message = (TextBlock) Emulator.get(dialog, "messageBox");
        // Setting the message updates the dialog's text block and gives it a height above zero.
        dialog.setMessage("Message sent");
        assertEquals("Message sent", message.getText());
        assertTrue(message.getContentHeight() > 0);
    }

    // issue 25, find 24: the text typed for a "..." row goes in as a row and the list shows again
    @Test
    public void aListShowsAgainWithTheRowTypedForItsEllipsisEntry() {
        ItemListScreen list = new ItemListScreen(Talk.display, command -> { }, 226);
        // A row shown as "..." makes Fire open a text box instead of choosing the row.
        list.addItem(new ListItem("...", "New ...", null));
        show(list);
        list.setBodyIndex(0);
        Emulator.key(FIRE);
        Emulator.waitFor("the text box", 5000, () -> Emulator.current() instanceof CommandTextBox);
        ((CommandTextBox) Emulator.current()).setString("Work");
        // Command 223 on the list is what the text box's OK sends; the typed text becomes the
        // selected row.
        list.onCommand(223); // the text box's OK
        Emulator.waitFor("the list", 5000, () -> Emulator.current() == list);
        assertEquals("Work", list.getSelectedText());
    }

    // issue 25: lists with an input strip, their scrollbar and their lines

    @Test
    public void theChatInputAndTheContactSearchTakeTheListsNewWidthWhenTheScreenTurns() {
        ChatList chat = new ChatList(Talk.mainForm, 240, 300, true);
        chat.setSearchMode(true);
        chat.resize(320, 200);
        // After the resize, the input field's width equals the value the list's getHeight2 gives.
        assertEquals(chat.getHeight2(), Emulator.get(chat.getInputField(), "width"));
        ContactList contacts = new ContactList(Talk.mainForm, 240, 300, 0);
        contacts.setSearchMode(true);
        contacts.resize(320, 200);
        assertEquals(contacts.getHeight2(), Emulator.get(contacts.getSearchField(), "width"));
    }

    @Test
    public void aFarSelectionIsScrolledIntoViewAndTheScrollbarFollowsTheSearchBar() {
        ContactList list = new ContactList(Talk.mainForm, 240, 200, 0);
        for (int i = 0; i < 30; i++) {
            // Thirty rows of equal height, so that row 25 lies well below the first screenful.
            list.appendItem(new ListItem2(list, new TextLayout("row " + i, list.getFont(), 0), null, true));
        }
        list.selectItem(0);
        list.selectItem(25);
        int h = list.getItem(25).getContentHeight();
        // Row 25 spans 25h to 26h; with h = 20 that is 500 to 520, so the offset must be at most
        // 500 and the view must reach 520.
        assertTrue(list.scrollOffset <= 25 * h && 26 * h <= list.scrollOffset + list.getWidth2());
        // the search bar takes the bottom of the list: the scrollbar's track and window shrink with it
        list.setSearchMode(true);
        // With the search bar on, the scrollbar's height equals the list height and its visible
        // span equals getWidth2.
        assertEquals(list.height, Emulator.get(list.scrollbar, "height"));
        assertEquals(list.getWidth2(), Emulator.get(list.scrollbar, "visible"));
    }

    @Test
    public void aShortWordAfterALineOfOneWordMovesWholeToTheNextLine() {
        ChatList chat = new ChatList(Talk.mainForm, 240, 300, true);
        Font font = chat.getFont();
        String word = "m";
        // Adds one "m" at a time until the width of word + "m abcdef" minus the width of "abc"
        // exceeds getHeight2.
        while (font.stringWidth(word + "m abcdef") - font.stringWidth("abc") <= chat.getHeight2()) {
            word += "m";
        }
        chat.addMessage("", word + " abcdef", false, 0, font, 0, font);
        TextLayout layout = (TextLayout) Emulator.get(chat.getItem(0), "text");
        assertEquals(2, layout.lines.length);
        assertEquals("abcdef", new String(layout.text, layout.lines[1][0].start, layout.lines[1][0].length));
    }
}
