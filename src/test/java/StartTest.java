/*
 * Starts the application once in the emulator for all tests and waits for its first account
 * screen. One test fills that screen in, waits for the main screen and opens and leaves each
 * settings entry in turn. The other tests call the string table, the stored settings and the
 * resource readers directly. All tests share the running application and the static state of
 * Strings and Settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start path (splash, account screen on a first run, main screen, settings menu) and what it
 * rests on: the string table, the stored settings and the resource readers.
 */
public class StartTest {

    /**
     * Runs once before any test, so every test works against the same started application.
     */
    @BeforeClass
    public static void startTalk() {
        Emulator.start("Talk");
        // the start has read its resources (one reader at a time) once the account screen is shown
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
    }

    @Test
    public void firstRunAsksForTheAccountThenShowsTheMainScreenAndItsSettings() throws Exception {
        // The cast holds because the setup waited until an AlertForm was current; the three fields
        // are fetched from it by name.
        AlertForm account = (AlertForm) Emulator.current();
        ChoiceField type = (ChoiceField) Emulator.get(account, "typeChoice");
        InputTextField name = (InputTextField) Emulator.get(account, "nameField");
        InputTextField password = (InputTextField) Emulator.get(account, "passwordField");

        // an empty user name is refused with its hint
        account.onCommand(255);
        // A refused submit keeps the same form on screen, stores no user name and shows text 118
        // as the name field's hint.
        assertSame(account, Emulator.current());
        assertEquals("", Settings.username);
        assertTrue(((TextBlock) Emulator.get(name, "hintText")).getText().equals(Strings.get(118)));

        type.setValue(AlertForm.JABBER);
        name.setString("alice@plain.localhost");
        password.setString("wonderland");
        // The user name is stored as soon as the form is submitted, but the main screen comes
        // later, so it is waited for separately.
        account.onCommand(255);
        assertEquals("alice@plain.localhost", Settings.username);

        Emulator.waitFor("the main screen", 20000, () -> Emulator.current() == Talk.mainForm);
        Talk.mainForm.onCommand(5); // the options menu's Settings
        Emulator.waitFor("the settings menu", 5000, () -> Emulator.current() instanceof SettingsMenuScreen);
        SettingsMenuScreen menu = (SettingsMenuScreen) Emulator.current();
        // The order must match the menu's entries, since entry i is expected to open screens[i].
        Class[] screens = {AlertForm.class, ConnectionSettingsScreen.class, AlignSettingsScreen.class,
            SettingsForm2.class, LanguageListForm.class, PreferencesScreen.class, SettingsForm.class,
            SettingsForm3.class};
        // Each pass selects an entry, opens it and checks its class, then leaves it and checks
        // that the menu is back. The sync after each step lets the screen change finish before the
        // check reads the current screen.
        for (int i = 0; i < screens.length; i++) {
            menu.setBodyIndex(i);
            menu.onCommand(255);
            Emulator.sync();
            assertEquals(screens[i], Emulator.current().getClass());
            // lists go back with 224, the other screens cancel with 254
            ((TextEditCanvas) Emulator.current()).onCommand(Emulator.current() instanceof ItemListScreen ? 224 : 254);
            Emulator.sync();
            assertSame(menu, Emulator.current());
        }
    }

    @Test
    public void stringTableGivesTextsAndEmptyForMissingIds() {
        // Id 7 has no text and yields the empty string; get and getString give the same text for
        // an id.
        Strings.load("en");
        assertEquals("Back", Strings.get(1));
        assertEquals(Strings.get(44), Strings.getString(44));
        assertEquals("", Strings.get(7));
        assertEquals("English", Strings.getLanguages().get("en"));
        // an unknown language keeps the table that is loaded
        Strings.load("xx");
        assertEquals("Back", Strings.get(1));
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        // Loading first means the save writes the other stored fields with their loaded values,
        // not leftovers from earlier tests.
        Settings.load();
        Settings.username = "carol@im-service.example";
        Settings.showOffline = false;
        Settings.pingTimeout = 40000;
        Room room = new Room();
        room.room = "talk";
        room.host = "conference.jabber.ru";
        room.nick = "carol";
        room.connect = true;
        // Rooms are keyed by "room@host"; the disco server's value is empty because only its key
        // is checked.
        Settings.rooms.put("talk@conference.jabber.ru", room);
        Settings.discoServers.put("im-service.example", "");
        Settings.save();

        // Changing the fields before loading makes the checks fail unless load really restores
        // what was saved.
        Settings.username = "";
        Settings.showOffline = true;
        Settings.pingTimeout = 0;
        Settings.load();
        assertEquals("carol@im-service.example", Settings.username);
        assertEquals(false, Settings.showOffline);
        assertEquals(40000, Settings.pingTimeout);
        // The rooms map holds plain Objects, so the value is cast back to Room.
        Room back = (Room) Settings.rooms.get("talk@conference.jabber.ru");
        assertEquals("carol", back.nick);
        assertTrue(back.connect);
        assertTrue(Settings.discoServers.containsKey("im-service.example"));
    }

    @Test
    public void resourceReadersParseTheShippedFiles() {
        // the longest prefix wins: 7 is Russia, 77 Kazakhstan
        assertEquals("77", AreaCodeTable.findPrefix("77012345678"));
        assertEquals("7", AreaCodeTable.findPrefix("74951234567"));
        // A number that matches no prefix gives the empty string, not null.
        assertEquals("", AreaCodeTable.findPrefix("999"));
        assertTrue(Smiles.getIconCount() > 0);
        Object[] smile = Smiles.findSmile("hi :-) there");
        assertEquals(Integer.valueOf(3), smile[0]);
        assertTrue(SymbolTable.getSymbols().length() > 10);
    }
}
