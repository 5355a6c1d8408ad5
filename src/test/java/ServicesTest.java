/*
 * Logs the app in as a Jabber account against a local XMPP server, after raw peer connections have
 * prepared server data: a vCard and a roster entry for the second account, with the first
 * account's stored vCard file deleted. Most tests open the discovery screens from the Servers menu
 * through openPicker, pick rows with choose and follow each new DiscoForm with nextList. Others
 * let a peer connection talk to the app and check the stanzas it sends back. In the ad-hoc command
 * test the peer answers by hand: it takes each request by a substring of its text, and reply()
 * answers it with the same id. The password test changes server state and puts the original
 * password back in its finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 6: service discovery, registration, ad-hoc commands, directory search, vCards and the
 * automatic answers, against the stand-in prosody (stubs/prosody). Talk is logged in as
 * grace@im-service.example; heidi is a bare socket client (her vCard, the reader of grace's vCard, a
 * peer offering an ad-hoc command, the one asking for version and features).
 */
public class ServicesTest {
    private static final String HOST = "im-service.example";
    private static final String GRACE = "grace@" + HOST;
    private static final String HEIDI = "heidi@" + HOST;
    private static MainForm form;

    @BeforeClass
    public static void startTalk() throws Exception {
        // The peer stores a vCard holding a full name, a nickname and an email address; the search
        // and vCard tests later look for these values.
        XmppPeer heidi = new XmppPeer("heidi", "secret", HOST, "setup");
        heidi.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><FN>Heidi Hopper</FN><NICKNAME>hh</NICKNAME>"
                + "<EMAIL><USERID>heidi.hopper@example.org</USERID></EMAIL></vCard></iq>");
        heidi.take("id='v'");
        heidi.close();
        XmppPeer grace = new XmppPeer("grace", "secret", HOST, "setup");
        // Adds the second account to the roster, so it appears in the contact list.
        grace.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + HEIDI + "' name='Heidi'/></query></iq>");
        grace.take("id='r'");
        grace.close();
        // grace has no vCard of her own yet
        String dir = System.getenv("PROSODY_STUB_DIR") != null ? System.getenv("PROSODY_STUB_DIR") : "/tmp/xmpp-stub";
        // The path segment is the host with its "-" and "." percent-encoded; deleting the file
        // makes "My vCard" open empty.
        Files.deleteIfExists(Paths.get(dir, "data", "im%2dservice%2eexample", "vcard", "grace.dat"));

        Settings.autoReconnect = "never";
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        Settings.account = "Jabber";
        Settings.username = GRACE;
        Settings.password = "secret";
        Settings.connectionType = "TCP socket";
        Settings.host = "127.0.0.1";
        Settings.port = "";
        // Offline contacts are listed, so the roster contact shows even when that account has no
        // connection open.
        Settings.showOffline = true;
        Talk.showMainForm(); // what the account screen's Save does
        form = Talk.mainForm;
        Emulator.waitFor("connected", 20000, () -> xmpp().getEngineState() == 2);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() == form);
    }

    private static JabberStanzaHandler xmpp() {
        return (JabberStanzaHandler) Emulator.get(form, "xmpp");
    }

    /** The screen once the display has caught up. */
    private static Object shown() {
        Emulator.sync();
        return Emulator.current();
    }

    /**
     * Polls for up to 10 s until the current screen is of the type, then returns it cast.
     */
    private static <T> T waitScreen(Class<T> type) {
        Emulator.waitFor(type.getName(), 10000, () -> type.isInstance(Emulator.current()));
        return type.cast(Emulator.current());
    }

    /** Servers (menu) → "Other server ..." → the host typed in → its DiscoForm. */
    private static CountryPickerForm openPicker(String host) {
        form.onCommand(80);
        CountryPickerForm picker = (CountryPickerForm) shown();
        picker.setBodyIndex(picker.indexOfTitle("..."));
        picker.onCommand(225);
        waitScreen(CommandTextBox.class).setString(host);
        // Command 223 on the picker is the text box's OK; the DiscoForm for the host arrives only
        // once the server answers.
        picker.onCommand(223); // the text box's OK
        return picker;
    }

    /** Fires the row with this label or key; the next screen comes once the other side answers. */
    private static void choose(DiscoForm list, String row) {
        // A match on the row's text is preferred over one on its title; with neither, the
        // assertion fails with the row's name.
        int at = list.indexOfText(row) >= 0 ? list.indexOfText(row) : list.indexOfTitle(row);
        assertTrue(row + " in the list", at >= 0);
        list.setBodyIndex(at);
        list.onCommand(225);
    }

    private static DiscoForm nextList(DiscoForm list) {
        // A different DiscoForm is required, so the list still showing is not taken for the
        // answer.
        Emulator.waitFor("the next list", 10000, () -> Emulator.current() instanceof DiscoForm && Emulator.current() != list);
        return (DiscoForm) Emulator.current();
    }

    private static String text(TextEditCanvas screen) {
        // Joins the body items with "|": a text block's text, an input field as title=value, and a
        // form field's inner item as its value alone.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < screen.getBodyItemCount(); i++) {
            SelectableItem item = screen.getBodyItem(i);
            if (item instanceof TextBlock) {
                all.append(((TextBlock) item).getText()).append('|');
            } else if (item instanceof InputTextField) {
                all.append(((InputTextField) item).getTitle()).append('=').append(((InputTextField) item).getString()).append('|');
            } else if (item instanceof FormField) {
                all.append(text(Emulator.get(item, "item")));
            }
        }
        return all.toString();
    }

    private static String text(Object item) {
        // Any item that is not an input field is cast to TextBlock, so other item types throw.
        return item instanceof InputTextField ? ((InputTextField) item).getString() + "|" : ((TextBlock) item).getText() + "|";
    }

    private static InputTextField field(TextEditCanvas screen, String title) {
        for (int i = 0; i < screen.getBodyItemCount(); i++) {
            Object item = screen.getBodyItem(i);
            if (item instanceof FormField) {
                // A form field wraps its input, so the wrapper is opened before the title is
                // compared.
                item = Emulator.get(item, "item");
            }
            if (item instanceof InputTextField && ((InputTextField) item).getTitle().equals(title)) {
                return (InputTextField) item;
            }
        }
        // The message lists the screen's text, to show which fields were there.
        throw new AssertionError("no field " + title + " in " + text(screen));
    }

    @Test
    public void browsesTheServerAndKeepsTheHostTypedIn() throws Exception {
        CountryPickerForm picker = openPicker(HOST);
        DiscoForm server = waitScreen(DiscoForm.class);
        // The typed host is kept among the known discovery servers.
        assertTrue(Settings.discoServers.containsKey(HOST));
        assertEquals(HOST, server.getTitle());
        for (String row : new String[] {Strings.get(299), Strings.get(302), "Chatrooms", Strings.get(301)}) {
            assertTrue(row, server.indexOfText(row) >= 0);
        }
        // a conference service's join row goes to the group chat part
        choose(server, "Chatrooms");
        DiscoForm rooms = nextList(server);
        choose(rooms, "join");
        // The join row opens a text box prefilled with a conference address.
        assertEquals("@conference.jabber.ru", waitScreen(CommandTextBox.class).getString());
        // Back goes up one level at a time, from the rooms to the server and then to the picker.
        rooms.onCommand(224); // Back
        assertEquals(server, shown());
        server.onCommand(224);
        assertEquals(picker, shown());
        // the next time the host is listed
        form.onCommand(80);
        CountryPickerForm again = (CountryPickerForm) shown();
        // A fresh picker, now listing the host.
        assertTrue(again != picker && again.indexOfTitle(HOST) >= 0);
    }

    @Test
    public void aMissingServiceShowsTheErrorScreen() throws Exception {
        CountryPickerForm picker = openPicker("nowhere.example");
        ErrorAlert alert = waitScreen(ErrorAlert.class);
        // The alert text is the assertion message, so a failure shows what was said.
        assertTrue(text(alert), text(alert).contains("[not-allowed]"));
        alert.onCommand(255);
        assertEquals(picker, shown());
    }

    @Test
    public void registersWithTheServer() throws Exception {
        openPicker(HOST);
        DiscoForm server = waitScreen(DiscoForm.class);
        try {
            // The password is changed and then changed back, so that the account is left as it
            // was.
            for (String password : new String[] {"secret2", "secret"}) {
                server.setBodyIndex(server.indexOfTitle("register"));
                server.onCommand(225);
                DataForm registration = waitScreen(DataForm.class);
                // The registration form comes prefilled with the account's user name.
                assertEquals("grace", field(registration, "username").getString());
                field(registration, "password").setString(password);
                registration.onCommand(84); // Register
                assertEquals(server, shown());
                // Polls by logging in with the new password; the peer constructor throws
                // IOException while it is still refused.
                Emulator.waitFor("the password " + password, 10000, () -> {
                    try {
                        new XmppPeer("grace", password, HOST, "check").close();
                        return true;
                    } catch (IOException refused) {
                        return false;
                    }
                });
            }
        } finally {
            try {
                // If the original password fails, the changed one is used to register the original
                // again.
                new XmppPeer("grace", "secret", HOST, "check").close();
            } catch (IOException changed) {
                XmppPeer grace = new XmppPeer("grace", "secret2", HOST, "fix");
                grace.send("<iq type='set' id='fix'><query xmlns='jabber:iq:register'><username>grace</username>"
                        + "<password>secret</password></query></iq>");
                grace.take("id='fix'");
                grace.close();
            }
        }
    }

    @Test
    public void runsAMultiStageAdHocCommand() throws Exception {
        XmppPeer heidi = new XmppPeer("heidi", "secret", HOST, "bot");
        String bot = HEIDI + "/bot";
        try {
            // Discovery goes to the peer's full JID, so its requests reach the peer connection,
            // which has to answer each one.
            openPicker(bot);
            reply(heidi, heidi.take("disco#info"), "<query xmlns='http://jabber.org/protocol/disco#info'>"
                    + "<identity category='client' type='pc'/><feature var='http://jabber.org/protocol/commands'/></query>");
            reply(heidi, heidi.take("disco#items"), "<query xmlns='http://jabber.org/protocol/disco#items'/>");
            DiscoForm top = waitScreen(DiscoForm.class);
            // Strings 301 names the commands row.
            choose(top, Strings.get(301));
            // Two requests name the commands node, first info and then items, and they are
            // answered in that order.
            reply(heidi, heidi.take("node='http://jabber.org/protocol/commands'"), "<query xmlns='http://jabber.org/protocol/disco#info'>"
                    + "<identity category='automation' type='command-list'/></query>");
            reply(heidi, heidi.take("node='http://jabber.org/protocol/commands'"), "<query xmlns='http://jabber.org/protocol/disco#items'>"
                    + "<item jid='" + bot + "' node='greet' name='Greet'/></query>");
            DiscoForm commands = nextList(top);
            choose(commands, "Greet");
            reply(heidi, heidi.take("node='greet'"), "<query xmlns='http://jabber.org/protocol/disco#info' node='greet'>"
                    + "<identity category='automation' type='command-node' name='Greet'/>"
                    + "<feature var='http://jabber.org/protocol/commands'/><feature var='jabber:x:data'/></query>");
            // a command node has no items
            String items = heidi.take("node='greet'");
            // The error goes to the app's full JID with the id of the items request.
            heidi.send("<iq type='error' to='" + GRACE + "/" + resource() + "' id='" + id(items) + "'><error type='cancel'>"
                    + "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            DiscoForm greet = nextList(commands);
            choose(greet, "execute");

            String execute = heidi.take("action='execute'");
            assertTrue(execute, execute.contains("node='greet'"));
            // The executing answer carries a form and session s1, which the next stage must echo.
            reply(heidi, execute, "<command xmlns='http://jabber.org/protocol/commands' node='greet' sessionid='s1' status='executing'>"
                    + "<actions execute='complete'><complete/></actions><x xmlns='jabber:x:data' type='form'><title>Greeting</title>"
                    + "<field var='name' type='text-single' label='Your name'/></x></command>");
            DataForm stage1 = waitScreen(DataForm.class);
            field(stage1, "Your name").setString("Grace");
            stage1.onCommand(85); // OK
            String next = heidi.take("sessionid='s1'");
            // OK sends the filled field back within the same session.
            assertTrue(next, next.contains("<field var='name'><value>Grace</value></field>"));
            reply(heidi, next, "<command xmlns='http://jabber.org/protocol/commands' node='greet' sessionid='s1' status='completed'>"
                    + "<note type='info'>Hello, Grace</note></command>");
            Emulator.waitFor("the result", 10000, () -> Emulator.current() instanceof DataForm && Emulator.current() != stage1);
            DataForm result = (DataForm) Emulator.current();
            // The completed command's note appears as one titled field.
            assertEquals("note=Hello, Grace|", text(result));
            // Back leaves the result for the command node's list.
            result.onCommand(87); // Back
            assertEquals(greet, shown());
        } finally {
            heidi.close();
        }
    }

    @Test
    public void searchFindsAUserByAFieldOfHerVCard() throws Exception {
        openPicker(HOST);
        DiscoForm server = waitScreen(DiscoForm.class);
        server.setBodyIndex(server.indexOfTitle("search"));
        server.onCommand(225);
        DataForm search = waitScreen(DataForm.class);
        field(search, "email").setString("heidi.hopper@example.org");
        search.onCommand(86); // Search
        MessageForm result = waitScreen(MessageForm.class);
        assertTrue(text(result), text(result).startsWith(HEIDI + "\n"));
        assertTrue(text(result), text(result).contains("hh"));
    }

    @Test
    public void showsAContactsVCardFromTheMenu() throws Exception {
        // The pending display changes run first, and then the main form is brought back.
        Emulator.sync();
        form.setNextDisplayable(null);
        ContactList contacts = (ContactList) Emulator.get(form, "contactList");
        Emulator.waitFor("heidi in the roster", 10000, () -> contacts.getContactIndex(HEIDI) >= 0);
        contacts.selectItem(contacts.getContactIndex(HEIDI));
        form.onCommand(1); // Menu
        MenuBar menu = (MenuBar) Emulator.get(form, "optionsMenu");
        int entry = -1;
        for (int i = 0; i < menu.getItemCount2(); i++) {
            // Finds the menu entry whose index is 88; if several match, the last one wins.
            if (((KeyItem) menu.getItem(i)).getIndex() == 88) {
                entry = i;
            }
        }
        assertTrue("vCard in the menu", entry >= 0);
        menu.selectItem(entry);
        form.onCommand(215); // the menu's Select
        VCardForm card = waitScreen(VCardForm.class);
        // The labels come from Strings; the values are those the peer stored in setup.
        assertEquals(Strings.get(261) + " Heidi Hopper|" + Strings.get(262) + " hh|" + Strings.get(275) + " heidi.hopper@example.org|", text(card));
        card.onCommand(255);
        assertEquals(form, shown());
    }

    @Test
    public void editsOwnVCardFromEmptyWhichTheOtherAccountReadsBack() throws Exception {
        form.onCommand(89); // My vCard
        // none is stored yet: the form opens empty for editing
        VCardForm card = waitScreen(VCardForm.class);
        // Setup deleted the stored vCard, so the full-name field starts empty.
        assertEquals("", field(card, Strings.get(261)).getString());
        // The ampersand checks escaping: the server copy must read &amp;.
        field(card, Strings.get(262)).setString("gg & co");
        card.onCommand(254); // Save
        assertEquals(form, shown());
        XmppPeer heidi = new XmppPeer("heidi", "secret", HOST, "reader");
        try {
            Emulator.waitFor("the nickname stored", 10000, () -> {
                try {
                    // Each poll sends a fresh get, since the save may reach the server later;
                    // IOException is wrapped because the lambda cannot throw checked exceptions.
                    heidi.send("<iq type='get' id='g' to='" + GRACE + "'><vCard xmlns='vcard-temp'/></iq>");
                    return heidi.take("id='g'").contains("<NICKNAME>gg &amp; co</NICKNAME>");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } finally {
            heidi.close();
        }
    }

    @Test
    public void answersVersionAndFeatureQueries() throws Exception {
        XmppPeer heidi = new XmppPeer("heidi", "secret", HOST, "asker");
        try {
            // The query goes to the app's full JID, which includes its resource.
            String to = GRACE + "/" + resource();
            heidi.send("<iq type='get' id='ver' to='" + to + "'><query xmlns='jabber:iq:version'/></iq>");
            String version = heidi.take("id='ver'");
            // The reported version must equal the MIDlet-Version property.
            assertTrue(version, version.contains("<version>" + Talk.instance.getAppProperty("MIDlet-Version") + "</version>"));
            heidi.send("<iq type='get' id='inf' to='" + to + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            String info = heidi.take("id='inf'");
            assertTrue(info, info.contains("type='result'") && info.contains("<feature var='jabber:iq:version'/>"));
        } finally {
            heidi.close();
        }
    }

    private static String resource() {
        // Returns what follows the first "/"; with no "/" the index becomes 0 and the whole JID is
        // returned.
        String full = (String) Emulator.get(xmpp(), "fullJid");
        return full.substring(full.indexOf('/') + 1);
    }

    private static String id(String stanza) {
        // The leading space keeps sessionid= from matching; either quote style is accepted, and
        // the first match is used.
        Matcher m = Pattern.compile(" id=['\"]([^'\"]*)['\"]").matcher(stanza);
        assertTrue(stanza, m.find());
        return m.group(1);
    }

    /** The peer answers the request with a result carrying the content. */
    private static void reply(XmppPeer peer, String request, String content) throws IOException {
        // The result is addressed to the app's full JID and carries the request's id, so the app
        // pairs it with its request.
        peer.send("<iq type='result' to='" + GRACE + "/" + resource() + "' id='" + id(request) + "'>" + content + "</iq>");
    }
}
