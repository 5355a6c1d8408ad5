/*
 * Logs in through Talk's own screens over several paths (plain TCP, compressed TCP, SSL, HTTP
 * binding with the operator preset, digest, legacy auth and in-band registration), then checks the
 * resulting JID, the roster rows, search, status reaching another account, reconnect after a drop
 * and the traffic counters. The class setup first builds alice's roster on the server with two
 * direct peer sessions, then starts the app. Each test goes through connect, which takes any
 * earlier session offline and then writes the static Settings fields the new session reads.
 * Settings and Talk.mainForm are shared by all tests, so tests that change showOffline or
 * autoReconnect set them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: Talk logs in to the stand-in prosody (stubs/prosody) over each login path and shows the
 * roster. alice and bob (the same on every host) are the two accounts; alice@plain.localhost has bob
 * (mutual subscription) and alf (offline, no subscription) on her roster.
 */
public class LoginTest {

    @BeforeClass
    public static void startTalk() throws Exception {
        // Makes the JVM accept the server's certificate; the SSL socket login needs this to
        // complete its handshake.
        Emulator.trustTheStubServer();
        // alice <-> bob subscribed both ways, alf only a roster entry
        XmppPeer alice = new XmppPeer("alice", "wonderland", "plain.localhost", "peer");
        XmppPeer bob = new XmppPeer("bob", "builder", "plain.localhost", "peer");
        // Roster sets add both entries, but only Bob gets a subscription request, which leaves Alf
        // as a bare roster item.
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@plain.localhost' name='Bob'/></query></iq>");
        alice.send("<iq type='set' id='r2'><query xmlns='jabber:iq:roster'><item jid='alf@plain.localhost' name='Alf'/></query></iq>");
        // The syncs keep the handshake in order: bob answers only after alice's subscribe has
        // reached the server, and alice approves only after bob's own request, so the subscription
        // ends up mutual.
        alice.send("<presence to='bob@plain.localhost' type='subscribe'/>");
        alice.sync();
        bob.send("<presence to='alice@plain.localhost' type='subscribed'/>");
        bob.send("<presence to='alice@plain.localhost' type='subscribe'/>");
        bob.sync();
        alice.send("<presence to='bob@plain.localhost' type='subscribed'/>");
        alice.sync();
        // Closing both peers leaves Bob offline, which is why the first roster shows him at
        // presence 0.
        alice.close();
        bob.close();
        // With "never", a drop or a refused login ends on the offline screen instead of a retry;
        // the reconnect test changes this only inside its try.
        Settings.autoReconnect = "never";
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
    }

    /** Logs in as a user does: the account screen's Save the first time, later the offline screen's Connect. */
    private static MainForm login(String account, String user, String pass, String type, String host, boolean compress) {
        // Nothing has connected yet when connect returns; sync lets the queued screen change
        // happen, so the progress screen can be checked before the waits.
        connect(account, user, pass, type, host, compress);
        Emulator.sync();
        assertTrue("progress screen", Emulator.current() instanceof MenuForm);
        // Waits up to 20 s for engine state 2, then for the main form to be shown, because the
        // form appears only after the engine reports it.
        Emulator.waitFor("connected", 20000, () -> xmpp(Talk.mainForm).getEngineState() == 2);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() == Talk.mainForm);
        assertEquals(user.indexOf('@') < 0 ? user + "@im-service.example" : user, xmpp(Talk.mainForm).getJid());
        return Talk.mainForm;
    }

    private static void connect(String account, String user, String pass, String type, String host, boolean compress) {
        // Ends the previous test's session first, so the offline screen's Connect starts the new
        // one with the settings written below.
        goOffline();
        Settings.account = account;
        Settings.username = user;
        Settings.password = pass;
        Settings.connectionType = type;
        Settings.host = host;
        // An empty port is written on every call, so a value left by another test cannot carry
        // over.
        Settings.port = "";
        Settings.compression = compress;
        // The very first login finds the account screen instead of StartForm; it goes through
        // showMainForm, the same path the account screen's Save takes.
        if (Emulator.current() instanceof StartForm) {
            ((StartForm) Emulator.current()).onCommand(255); // Connect
        } else {
            Talk.showMainForm(); // what the account screen's Save does
        }
    }

    private static void goOffline() {
        // Before any login mainForm is null, and a session whose state is not above 0 has nothing
        // to close, so the offline screen is not waited for.
        if (Talk.mainForm != null && xmpp(Talk.mainForm).getEngineState() > 0) {
            Talk.mainForm.onCommand(9); // Offline
            Emulator.waitFor("the offline screen", 5000, () -> Emulator.current() instanceof StartForm);
        }
    }

    /**
     * The engine is read from the form's xmpp field; every state, JID and byte count below comes
     * from it.
     */
    private static JabberStanzaHandler xmpp(MainForm form) {
        return (JabberStanzaHandler) Emulator.get(form, "xmpp");
    }

    /** The roster rows of the contact list, as "name:presence". */
    private static List<String> rows(MainForm form) {
        // Each roster row becomes "name:presence", for example "Bob:3" when bob is away, so a
        // whole list can be compared as one string.
        ContactList list = (ContactList) Emulator.get(form, "contactList");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount2(); i++) {
            GroupInfo c = list.getContact(i);
            rows.add(c.name + ":" + c.presence);
        }
        return rows;
    }

    @Test
    public void logsInOverTcpWithPlain() throws Exception {
        // The domain part picks the server's host; all of these Jabber logins connect to the same
        // local server address.
        login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
    }

    @Test
    public void logsInOverTcpWithCompression() throws Exception {
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", true);
        // Once compression has been negotiated, the socket's input stream is an InflaterInput.
        XmppSocketConnection tcp = (XmppSocketConnection) Emulator.get(xmpp(form), "tcpConnection");
        assertTrue(Emulator.get(tcp, "inputStream") instanceof InflaterInput);
        // the roster came through zlib: fewer bytes on the wire than were read
        assertTrue(xmpp(form).getBytesReceived() < xmpp(form).getUncompressedBytesReceived());
    }

    @Test
    public void logsInOverHttpBindingWithTheOperatorPreset() throws Exception {
        // The operator preset takes a bare user name and an empty host, so the preset itself
        // supplies the server and the domain that login expects.
        login(AlertForm.OPERATOR, "alice", "wonderland", "HTTP binding", "", false);
    }

    @Test
    public void logsInWithDigestMd5() throws Exception {
        // digest.localhost and legacy.localhost are hosts on the same server, named for the login
        // method each one is set up to use.
        login("Jabber", "alice@digest.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
    }

    @Test
    public void logsInWithLegacyAuth() throws Exception {
        login("Jabber", "alice@legacy.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
    }

    @Test
    public void logsInOverSsl() throws Exception {
        login("Jabber", "alice@plain.localhost", "wonderland", "SSL socket", "127.0.0.1", false);
    }

    @Test
    public void registersANewAccountThenLogsInWithThePreset() throws Exception {
        // A base-36 timestamp gives a user name no earlier run has registered, so the registration
        // cannot clash with an existing account.
        String user = "new" + Long.toString(System.currentTimeMillis(), 36);
        login(AlertForm.REGISTER, user, "pw", "TCP socket", "", false);
        // A successful registration switches the account to the operator preset, and the second
        // login reuses it with the new credentials.
        assertEquals(AlertForm.OPERATOR, Settings.account);
        login(Settings.account, user, "pw", "TCP socket", "", false);
    }

    @Test
    public void badPasswordBringsTheAccountScreenWithTheMessage() throws Exception {
        // connect is used here instead of login, because login's waits for a connected engine
        // would fail on a refusal.
        connect("Jabber", "alice@plain.localhost", "wrong", "TCP socket", "127.0.0.1", false);
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        TextBlock message = (TextBlock) ((AlertForm) Emulator.current()).getBodyItem(0);
        // Strings.get(417) is the text the other tests check for a refused login, "Wrong login or
        // password".
        assertEquals(Strings.get(417), message.getText());
        Emulator.screenshot("target/shots/badpassword.png");
    }

    @Test
    public void showsTheRosterWithPresenceSortedAndFiltered() throws Exception {
        // Both settings are read when the contact list is built, so they are set before logging
        // in.
        Settings.showOffline = true;
        Settings.sortStatus = true;
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        // her own presence comes back too: the engine lists her like a contact
        Emulator.waitFor("the roster", 5000, () -> rows(form).toString().equals("[alice@plain.localhost:1, Alf:0, Bob:0]"));
        // Once bob is online and away (3), the status sort moves him above offline Alf (0);
        // alice's own entry stays first at 1.
        XmppPeer bob = new XmppPeer("bob", "builder", "plain.localhost", "peer");
        try {
            bob.send("<presence><show>away</show><status>at lunch</status></presence>");
            Emulator.waitFor("bob away, before offline alf", 5000,
                    () -> rows(form).toString().equals("[alice@plain.localhost:1, Bob:3, Alf:0]"));
            Emulator.screenshot("target/shots/roster.png");
            // The filter takes effect only when rebuildTabs runs, so Alf drops out only after that
            // call.
            Settings.showOffline = false;
            form.rebuildTabs(); // what the contacts preferences' Save does
            assertEquals("[alice@plain.localhost:1, Bob:3]", rows(form).toString());
        } finally {
            bob.close();
        }
        // When bob goes offline with offline contacts hidden, his row disappears and only alice's
        // own row is left.
        Emulator.waitFor("bob gone", 5000, () -> rows(form).toString().equals("[alice@plain.localhost:1]"));
        // Restores the default the other roster tests expect.
        Settings.showOffline = true;
    }

    @Test
    public void typingOnTheContactListSearchesIt() throws Exception {
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        ContactList list = (ContactList) Emulator.get(form, "contactList");
        // Three rows means alice, Alf and Bob have all arrived before keys are typed.
        Emulator.waitFor("the roster", 5000, () -> rows(form).size() == 3);
        // Two presses of '2' cycle the multi-tap letters to 'b', and the search selects the first
        // match, Bob.
        Emulator.key('2', '2'); // multi-tap: b
        assertEquals("b", list.getSearchField().getString());
        assertEquals("Bob", list.getSelectedContact().name);
        Emulator.screenshot("target/shots/search.png");
        Emulator.key(-1); // up leaves the search
        assertFalse((Boolean) Emulator.get(list, "searchMode"));
    }

    @Test
    public void statusChangeReachesTheOtherAccount() throws Exception {
        MainForm alice = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        // Overwritten only after alice's session is up; the second form's connectSession reads
        // these fields when it starts.
        Settings.username = "bob@plain.localhost";
        Settings.password = "builder";
        MainForm bob = new MainForm(Talk.display);
        bob.connectSession();
        try {
            // bob's view is read from his form's roster table, keyed by bare JID.
            Emulator.waitFor("bob sees alice online", 10000, () -> aliceSeenBy(bob).presence == 1);
            // Level "3" is away with a status text; level "1" with empty text brings alice back to
            // presence 1.
            setStatus(alice, "3", "gone fishing");
            Emulator.waitFor("bob sees alice away, gone fishing", 5000, () -> aliceSeenBy(bob).presence == 3
                    && "gone fishing".equals(aliceSeenBy(bob).label));
            setStatus(alice, "1", "");
            Emulator.waitFor("bob sees alice back", 5000, () -> aliceSeenBy(bob).presence == 1);
        } finally {
            // Runs in finally, so bob's form stops its timers even when a wait fails.
            bob.stopTimers();
        }
    }

    private static GroupInfo aliceSeenBy(MainForm bob) {
        return (GroupInfo) ((Hashtable) Emulator.get(bob, "roster")).get("alice@plain.localhost");
    }

    /** My status: level and text on NumericSettingsScreen, then its OK. */
    private static void setStatus(MainForm form, String level, String text) {
        // Command 3 opens My status.
        form.onCommand(3);
        Emulator.sync();
        NumericSettingsScreen screen = (NumericSettingsScreen) Emulator.current();
        ((ChoiceField) Emulator.get(screen, "levelList")).setSelectedLabel(level);
        ((InputTextField) Emulator.get(screen, "textField")).setString(text);
        // 255 is the screen's OK; afterwards the main form must be current again.
        screen.onCommand(255);
        Emulator.sync();
        assertEquals(form, Emulator.current());
    }

    @Test
    public void goesOfflineAndReconnectsAfterADropPerSettings() throws Exception {
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        JabberStanzaHandler engine = xmpp(form);
        goOffline();
        // After going offline on purpose the engine reports -2, which is different from the 0 a
        // drop leaves.
        assertEquals(-2, engine.getEngineState());
        // Connect on the offline screen is expected to keep the same MainForm, which is why the
        // earlier form's engine is checked below.
        login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        try {
            // Set only after the login, so that this drop, and not a failed login, triggers the
            // reconnect.
            Settings.autoReconnect = "default";
            dropSession();
            // a write on the broken connection reports the drop at once; the engine's loop, which sees it
            // later, does not report it again
            assertFalse(xmpp(form).setPresence(1, "", 0));
            // The failed write has already moved the engine to 0 before the reconnect starts.
            assertEquals(0, xmpp(form).getEngineState());
            // A reconnect first shows the progress screen, then the main form once the engine is
            // back at 2.
            Emulator.waitFor("the progress screen", 5000, () -> Emulator.current() instanceof MenuForm);
            Emulator.waitFor("connected again", 15000, () -> xmpp(form).getEngineState() == 2 && Emulator.current() == form);
            Settings.autoReconnect = "never";
            // Under "never", the same kind of drop ends on the offline screen and leaves no
            // reconnect timer set.
            dropSession();
            Emulator.waitFor("the offline screen", 5000, () -> Emulator.current() instanceof StartForm);
            assertNull("no reconnect to come", Emulator.get(form, "reconnectTimer"));
        } finally {
            // Restores "never" even when a wait fails, since the setting is shared by all tests.
            Settings.autoReconnect = "never";
        }
    }

    /** The connection breaks, as when the network goes away. */
    private static void dropSession() {
        ((XmppSocketConnection) Emulator.get(xmpp(Talk.mainForm), "tcpConnection")).closeStreams();
    }

    @Test
    public void countsTrafficAndKeepsItWhenGoingOffline() throws Exception {
        // Compression on makes the byte count read off the wire differ from the count after
        // inflating.
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", true);
        Emulator.waitFor("her own presence back", 5000, () -> rows(form).contains("alice@plain.localhost:1"));
        // Bytes received during the login, used below to show the reset cleared them.
        int login = xmpp(form).getBytesReceived();
        form.onCommand(10); // Traffic
        Emulator.sync();
        InfoForm info = (InfoForm) Emulator.current();
        // Reset on the Traffic screen sets the saved counter to 0 and restarts the session's
        // count.
        info.onCommand(11); // Reset
        Emulator.sync();
        assertEquals(0, Settings.inCounter);
        // a stanza may come in at any time, but the login's traffic is gone
        assertTrue(xmpp(form).getBytesReceived() < login);
        assertEquals(form, Emulator.current());
        // The server echoes the presence back, which gives the session fresh bytes to count.
        xmpp(form).setPresence(1, "", 0); // the server echoes it
        Emulator.waitFor("traffic", 5000, () -> xmpp(form).getBytesReceived() > 0);
        int wire = xmpp(form).getBytesReceived();
        int data = xmpp(form).getUncompressedBytesReceived();
        // Going offline adds the session's counts to the saved counters; ">=" allows for bytes
        // that arrived after the reading.
        goOffline();
        // with what came in after the reading
        assertTrue(Settings.inCounter >= wire);
        assertTrue(Settings.uncompressedInCounter >= data);
    }
}
