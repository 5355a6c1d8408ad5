/*
 * Runs group chat through Talk's screens with two sessions on one display: frank is a second
 * MainForm connected during class setup, and erin is Talk.mainForm. The helpers act as a user
 * does: join types a room and then a nick into the form's mucBox prompt, menu opens the options
 * menu and selects an entry by its command, and say fills in the room tab's input field.
 * Assertions read the forms' rooms and chats tables and wait on the text of tab lines, since
 * stanzas arrive on their own. Each test makes a room name with a time suffix, so Settings.rooms
 * bookmarks and rooms left by other tests don't collide, and each test ends by leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5: group chat against prosody's MUC component (conference.jabber.ru, Talk.conferenceHost).
 * erin is Talk's own MainForm; frank is a second MainForm on the same display, connected first.
 * Both share Settings.rooms, so each test uses rooms of its own and erin joins last.
 */
public class MucTest {

    // commands of MainForm's muc section and of the screens it opens
    private static final int JOIN_ROOM = 50, JOIN_NICK = 51, LEAVE = 54, SEND = 55, SUBJECT = 56, SUBJECT_SET = 57,
            OCCUPANTS = 58, OCCUPANT = 59, KICK = 60, BAN = 61, REASON = 62, MEMBERS = 63, MEMBER = 64,
            MEMBER_ADD = 65, MEMBER_ADDED = 66, MEMBER_REMOVE = 67, MEMBERS_SAVE = 68, CONFIG = 69, CONFIG_SAVE = 70;
    /**
     * LIST_SELECT is the Select command of list screens; it is used on both the service picker and
     * the disco form.
     */
    private static final int DISCO = 80, DISCO_SERVER = 81, DISCO_SELECT = 82, LIST_SELECT = 225;

    /**
     * Appended to both account names, and also used as frank's JID when he is added to a member
     * list.
     */
    private static final String HOST = "@im-service.example";
    /**
     * Shared by all tests; it stays connected for the whole class, while erin's form is replaced
     * in the restart test.
     */
    private static MainForm frank;

    @BeforeClass
    public static void connectBoth() throws Exception {
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        // Settings hold one account at a time, so frank's session is started and waited for before
        // erin's values overwrite them.
        useAccount("frank");
        frank = new MainForm(Talk.display);
        frank.connectSession();
        Emulator.waitFor("frank connected", 20000, () -> Emulator.current() == frank);
        useAccount("erin");
        // showMainForm creates Talk.mainForm, which is why the wait also checks that it is not
        // null.
        Talk.showMainForm(); // what the account screen's Save does
        Emulator.waitFor("erin connected", 20000, () -> Talk.mainForm != null && Emulator.current() == Talk.mainForm);
    }

    private static void useAccount(String user) {
        Settings.account = "Jabber";
        Settings.username = user + HOST;
        Settings.password = "secret";
        Settings.connectionType = "TCP socket";
        Settings.host = "127.0.0.1";
        Settings.port = "";
        Settings.compression = false;
    }

    private static JabberStanzaHandler xmpp(MainForm form) {
        return (JabberStanzaHandler) Emulator.get(form, "xmpp");
    }

    private static String newRoom(String name) {
        // The remainder keeps at most six digits of the clock, for example millis 5000123456 gives
        // "lobby123456@" plus the conference host.
        return name + System.currentTimeMillis() % 1000000 + "@" + Talk.conferenceHost;
    }

    private static GroupInfo room(MainForm form, String jid) {
        // Null until the form knows the room, and also after a refused join.
        return (GroupInfo) ((Hashtable) Emulator.get(form, "rooms")).get(jid);
    }

    /** The text of every line of the form's tab for jid, one per line; "" without a tab. */
    private static String lines(MainForm form, String jid) {
        // Without a tab the chat is null, the loop never runs, and the result is "".
        ChatList chat = (ChatList) ((Hashtable) Emulator.get(form, "chats")).get(jid);
        StringBuilder text = new StringBuilder();
        for (int i = 0; chat != null && i < chat.getItemCount2(); i++) {
            text.append(((ListItem2) chat.getItem(i)).getText()).append('\n');
        }
        return text.toString();
    }

    private static void waitForLine(MainForm form, String jid, String line) {
        // Matches a substring of the whole text, so a partial line such as "] frank: early bird"
        // still finds a line with a time stamp in front.
        Emulator.waitFor("'" + line + "' in " + jid, 10000, () -> lines(form, jid).contains(line));
    }

    /** Waits until the screen shown is of the class (setCurrent is queued). */
    private static <T> T screen(Class<T> type) {
        Emulator.waitFor(type.getName(), 10000, () -> type.isInstance(Emulator.current()));
        return type.cast(Emulator.current());
    }

    /** The form's prompt (a system TextBox) once it is shown. */
    private static CommandTextBox prompt(MainForm form) {
        // The room and nick prompts may be the same box, so this wait alone does not tell them
        // apart; the disco test also waits for the nick title.
        Emulator.waitFor("a prompt", 5000, () -> Emulator.current() == Emulator.get(form, "mucBox"));
        return (CommandTextBox) Emulator.current();
    }

    /** Types text into the form's prompt and presses its command. */
    private static void answer(MainForm form, String text, int command) {
        prompt(form).setString(text);
        // The command goes to the form, not to the box, since the form handles the prompt's
        // commands.
        form.onCommand(command);
    }

    /** Joins from the options menu's Join room: room prompt, then nickname prompt; waits until in. */
    private static void join(MainForm form, String jid, String nick) {
        // Only the local part is typed, yet waitIn expects the full JID, so the answer resolves to
        // a room on Talk.conferenceHost.
        form.openJoinRoom("");
        answer(form, AppUtils.getLocalPart(jid), JOIN_ROOM);
        answer(form, nick, JOIN_NICK);
        waitIn(form, jid, nick);
    }

    /** Waits until the form is in the room and shows its tab. */
    private static void waitIn(MainForm form, String jid, String nick) {
        // In means all three hold: the room is known, its presence is not 0, and it is the contact
        // whose tab is shown.
        Emulator.waitFor(nick + " in " + jid + ", its tab shown", 20000, () -> room(form, jid) != null
                && room(form, jid).presence != 0 && Emulator.get(form, "chatContact") == room(form, jid));
    }

    /** Picks the entry of the screen's open options menu, as Select on it does. */
    private static void pick(TextEditCanvas screen, int command) {
        MenuBar menu = (MenuBar) Emulator.get(screen, "optionsMenu");
        for (int i = 0; i < menu.getItemCount2(); i++) {
            // Entries are matched by their command index, not their position, so a change in menu
            // order does not break the helper.
            if (((KeyItem) menu.getItem(i)).getIndex() == command) {
                menu.selectItem(i);
                screen.onCommand(215);
                return;
            }
        }
        // Fails the test when the menu lacks the entry, for example a moderator action the user's
        // role does not offer.
        throw new AssertionError("no menu entry " + command);
    }

    /** The main form's Menu soft key, then the entry. */
    private static void menu(MainForm form, int command) {
        // Command 1 is the Menu soft key, which opens the options menu that pick searches.
        form.onCommand(1);
        pick(form, command);
    }

    private static void say(MainForm form, String jid, String text) {
        // Makes sure the text goes to this room's tab and not to a chat with some other contact.
        assertSame(room(form, jid), Emulator.get(form, "chatContact"));
        ((ChatList) Emulator.get(form, "body")).getInputField().setString(text);
        form.onCommand(SEND); // what the room's input field fires
    }

    @Test
    public void joinsFromTheDiscoJoinRowWithHistoryAndLeaves() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("lobby");
        // frank joins and speaks first, so the room has history by the time erin joins.
        join(frank, jid, "frank");
        say(frank, jid, "early bird");
        waitForLine(frank, jid, "frank: early bird");

        // services: browse the conference host, pick its join row
        Settings.discoServers.put(Talk.conferenceHost, "");
        // The conference host was added to discoServers just before, so the service picker lists
        // it.
        erin.onCommand(DISCO);
        CountryPickerForm picker = screen(CountryPickerForm.class);
        picker.setBodyIndex(picker.indexOfTitle(Talk.conferenceHost));
        picker.onCommand(LIST_SELECT);
        Emulator.waitFor("the service's disco form", 10000, () -> Emulator.current() instanceof DiscoForm);
        DiscoForm disco = (DiscoForm) Emulator.current();
        // The disco form's join row opens the room prompt already filled with "@" and the host.
        disco.setBodyIndex(disco.indexOfTitle("join"));
        disco.onCommand(LIST_SELECT);
        assertEquals("@" + Talk.conferenceHost, prompt(erin).getString());
        // Typed here with its domain, unlike in join, because the prompt already holds the domain.
        answer(erin, AppUtils.getLocalPart(jid) + "@" + Talk.conferenceHost, JOIN_ROOM);
        // The same box is reused for the nick, so this waits for its title to change to the nick
        // prompt.
        Emulator.waitFor("the nick prompt", 5000, () -> prompt(erin).getTitle().equals(Strings.get(262)));
        answer(erin, "erin", JOIN_NICK);

        // in: its tab is shown with the history (time-stamped) and the room is bookmarked
        waitForLine(erin, jid, "frank has joined");
        Emulator.waitFor("erin's room tab shown", 10000, () -> Emulator.get(erin, "chatContact") == room(erin, jid));
        // History is shown with a time stamp that ends in ']', which tells it apart from live
        // lines.
        waitForLine(erin, jid, "] frank: early bird");
        // Joining stores a bookmark with the nick, and its connect flag on means the room is
        // joined again at the next start.
        Room bookmark = (Room) Settings.rooms.get(jid);
        assertEquals("erin", bookmark.nick);
        assertTrue(bookmark.connect);
        waitForLine(frank, jid, "erin has joined");
        Emulator.screenshot("target/shots/muc-room.png");

        menu(erin, LEAVE);
        waitForLine(frank, jid, "erin has left");
        // Leaving closes the tab and clears its lines, and clears the bookmark's connect flag.
        assertEquals("", lines(erin, jid));
        assertFalse(bookmark.connect);
        menu(frank, LEAVE);
    }

    @Test
    public void talksChangesTheSubjectAndKicksWithAReason() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("tea");
        // erin joins first and so becomes the room's owner, the role the subject change and the
        // kick below need.
        join(erin, jid, "erin");
        join(frank, jid, "frank");

        waitForLine(erin, jid, "frank has joined");
        say(frank, jid, "hello all");
        waitForLine(erin, jid, "frank: hello all");
        menu(erin, SUBJECT);
        answer(erin, "Tea at five", SUBJECT_SET);
        // The subject line reads nick, then "Subject:", then the text, and the room's label takes
        // the new subject.
        waitForLine(frank, jid, "erin Subject: Tea at five");
        assertEquals("Tea at five", room(frank, jid).label);

        menu(erin, OCCUPANTS);
        RosterForm occupants = screen(RosterForm.class);
        // Occupants are listed by their room JID with the nick as resource.
        occupants.getList().selectItem(occupants.getList().getContactIndex(jid + "/frank"));
        occupants.onCommand(OCCUPANT);
        // KICK asks for a reason in erin's prompt before the kick is sent.
        pick(occupants, KICK);
        answer(erin, "too loud", REASON);

        waitForLine(frank, jid, "frank was kicked: too loud");
        waitForLine(erin, jid, "frank was kicked: too loud");
        // The kicked side is shown a MessageForm, and its room presence drops to 0.
        Emulator.waitFor("frank told", 5000, () -> Emulator.current() instanceof MessageForm);
        assertEquals(0, room(frank, jid).presence);
        // Settings.rooms is shared by both forms, so the kick clears the connect flag of the one
        // bookmark for this JID.
        assertFalse(((Room) Settings.rooms.get(jid)).connect);
        ((MessageForm) Emulator.current()).onCommand(2);
        menu(erin, LEAVE);
    }

    @Test
    public void bannedOccupantCannotComeBack() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("club");
        join(erin, jid, "erin");
        join(frank, jid, "frank");
        waitForLine(erin, jid, "frank has joined");
        menu(erin, OCCUPANTS);
        RosterForm occupants = screen(RosterForm.class);
        occupants.getList().selectItem(occupants.getList().getContactIndex(jid + "/frank"));
        occupants.onCommand(OCCUPANT);
        pick(occupants, BAN);
        answer(erin, "spam", REASON);
        waitForLine(frank, jid, "frank was banned: spam");
        Emulator.waitFor("frank told", 5000, () -> Emulator.current() instanceof MessageForm);
        MessageForm told = (MessageForm) Emulator.current();
        // Command 2 closes the notice; this closed notice is the one the refusal wait below must
        // skip.
        told.onCommand(2);
        frank.openJoinRoom(jid);
        answer(frank, jid, JOIN_ROOM);
        answer(frank, "frank", JOIN_NICK);
        Emulator.waitFor("the refusal", 10000, () -> Emulator.current() instanceof MessageForm && Emulator.current() != told);
        // A refused join leaves no room entry behind.
        assertNull(room(frank, jid));
        menu(erin, LEAVE);
    }

    /** The harmless mistake: a nick already in the room. The room refuses it, nothing is opened. */
    @Test
    public void nickInUseIsRefused() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("nick");
        join(erin, jid, "erin");
        // openJoinRoom with the JID fills in the prompt, and the full JID is then typed anyway.
        frank.openJoinRoom(jid);
        answer(frank, jid, JOIN_ROOM);
        answer(frank, "erin", JOIN_NICK);
        Emulator.waitFor("the refusal", 10000, () -> Emulator.current() instanceof MessageForm);
        Emulator.screenshot("target/shots/muc-nick-refused.png");
        assertNull(room(frank, jid));
        assertEquals("", lines(frank, jid));
        // The refused join keeps erin's bookmark nick, even though both forms share the same
        // bookmark table.
        assertEquals("erin", ((Room) Settings.rooms.get(jid)).nick);
        ((MessageForm) Emulator.current()).onCommand(2);
        menu(erin, LEAVE);
    }

    @Test
    public void memberListEditSticks() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("members");
        join(erin, jid, "erin");
        menu(erin, MEMBERS);
        Emulator.waitFor("the member list", 10000, () -> Emulator.current() instanceof RosterForm);
        RosterForm members = (RosterForm) Emulator.current();
        // MEMBER opens the member list's menu, and pick then takes Add or Save from it.
        members.onCommand(MEMBER);
        pick(members, MEMBER_ADD);
        answer(erin, "frank" + HOST, MEMBER_ADDED);
        members.onCommand(MEMBER);
        pick(members, MEMBERS_SAVE);

        menu(erin, MEMBERS);
        // The first list may still be current, so the wait takes only a new RosterForm.
        Emulator.waitFor("the new member list", 10000,
                () -> Emulator.current() instanceof RosterForm && Emulator.current() != members);
        RosterForm again = (RosterForm) Emulator.current();
        GroupInfo member = again.getList().getContact(again.getList().getContactIndex("frank" + HOST));
        // After the save the server lists frank with affiliation 2.
        assertEquals(2, member.affiliation);
        Emulator.screenshot("target/shots/muc-members.png");

        // removed: saved as "none", so the next list lacks it
        again.getList().selectItem(again.getList().getContactIndex("frank" + HOST));
        // Removing marks the entry for saving as "none", so the server drops the member.
        again.onCommand(MEMBER);
        pick(again, MEMBER_REMOVE);
        again.onCommand(MEMBER);
        pick(again, MEMBERS_SAVE);
        menu(erin, MEMBERS);
        Emulator.waitFor("the third member list", 10000,
                () -> Emulator.current() instanceof RosterForm && Emulator.current() != again);
        // -1 means no row has that JID.
        assertEquals(-1, ((RosterForm) Emulator.current()).getList().getContactIndex("frank" + HOST));
        menu(erin, LEAVE);
    }

    @Test
    public void configurationChangeHolds() throws Exception {
        MainForm erin = Talk.mainForm;
        String jid = newRoom("config");
        join(erin, jid, "erin");
        menu(erin, CONFIG);
        Emulator.waitFor("the configuration form", 10000, () -> Emulator.current() instanceof DataForm);
        // The room name is changed on the server's configuration form and saved with CONFIG_SAVE.
        roomName((DataForm) Emulator.current()).setString("Tea room");
        Emulator.screenshot("target/shots/muc-config.png");
        erin.onCommand(CONFIG_SAVE);
        Emulator.waitFor("back in the room", 5000, () -> Emulator.current() == erin);

        menu(erin, CONFIG);
        // The screen current before the request is noted, so the wait takes only the newly fetched
        // form.
        Displayable first = Emulator.current();
        Emulator.waitFor("the form again", 10000, () -> Emulator.current() instanceof DataForm && Emulator.current() != first);
        assertEquals("Tea room", roomName((DataForm) Emulator.current()).getString());
        menu(erin, LEAVE);
    }

    private static InputTextField roomName(DataForm form) {
        for (int i = 0; i < form.getBodyItemCount(); i++) {
            Object field = form.getBodyItem(i);
            // The field is found by the start of its toString, which names its var.
            if (field instanceof FormField && field.toString().startsWith("<field var='muc#roomconfig_roomname'>")) {
                return (InputTextField) Emulator.get(field, "item");
            }
        }
        throw new AssertionError("no room name field");
    }

    @Test
    public void bookmarkedRoomIsJoinedAgainAfterARestart() throws Exception {
        // Cleared so this room is the only bookmark to rejoin after the restart.
        Settings.rooms.clear();
        String jid = newRoom("again");
        // frank stays in the room so it and its history still exist while erin is gone.
        join(frank, jid, "frank"); // keeps the room and its history alive
        join(Talk.mainForm, jid, "erin");
        say(Talk.mainForm, jid, "before the restart");
        waitForLine(frank, jid, "erin: before the restart");

        // restart: the stored settings are read again and a new session starts
        Talk.mainForm.stopTimers();
        // Stopping erin's timers ends her session; frank seeing her leave confirms it.
        waitForLine(frank, jid, "erin has left");
        // Reloading gives back the stored bookmarks; the account fields are written again
        // afterwards so the new session logs in as erin.
        Settings.load();
        useAccount("erin");
        // The new form joins the bookmarked room on its own, with no join command given.
        Talk.showMainForm();
        MainForm erin = Talk.mainForm;
        waitIn(erin, jid, "erin");
        waitForLine(erin, jid, "frank has joined");
        waitForLine(frank, jid, "erin has joined");
        // joined again without history (maxstanzas='0')
        assertFalse(lines(erin, jid).contains("before the restart"));
        menu(erin, LEAVE);
        menu(frank, LEAVE);
    }
}
