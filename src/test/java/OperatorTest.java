/*
 * Drives the operator account end to end, through the main form and a live XMPP server. The class
 * setup resets the account's server roster over a raw peer connection so that it holds only the
 * Mum contact. It then fills the settings, logs the app in and waits for that contact to be
 * listed. Each test returns to the main form with home() and opens one service by its command id.
 * Tests share the static form, the Settings fields and the server roster. The update test starts a
 * new session and repoints form at the new main form, so any test run after it drives that one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 9: the operator's services through MainForm, against the stand-ins of stubs/prosody
 * (operator.cfg.lua): the IM gateways, the session service messenger.example (SMS, calls, balance)
 * and the update check. mallory@im-service.example is the user; niaj starts the incoming call.
 * mallory's roster holds the phone contact 15551234567@messenger.example ("Mum").
 */
public class OperatorTest {
    private static final String HOST = "im-service.example";
    /**
     * The phone contact's JID: it is the only roster item setup leaves, and the call test sends
     * its trigger message to it.
     */
    private static final String MUM = "15551234567@messenger.example";
    /**
     * Set once setup has logged in, and replaced after the update test reinitialises the app;
     * contact() and home() read it.
     */
    private static MainForm form;

    /**
     * Runs once before all tests; the roster reset has to finish before the app logs in, so the
     * app loads only the fresh roster.
     */
    @BeforeClass
    public static void login() throws Exception {
        // a fresh roster: Mum only (gateway contacts of earlier runs go)
        XmppPeer mallory = new XmppPeer("mallory", "secret", "im-service.example", "peer");
        String roster = mallory.request("<iq type='get' id='q'><query xmlns='jabber:iq:roster'/></iq>", "id='q'");
        // Splitting on "<item " gives one chunk per roster item; the leading chunk holds the iq
        // header and has no jid attribute, so at is -1 and it is skipped.
        for (String item : roster.split("<item ")) {
            int at = item.indexOf("jid='");
            if (at >= 0) {
                // at + 5 skips the five characters of "jid='" and the JID runs to the next quote,
                // so "jid='a@b' name=..." yields "a@b".
                String jid = item.substring(at + 5, item.indexOf('\'', at + 5));
                // Every listed item is removed, Mum included; she is added back fresh below.
                mallory.request("<iq type='set' id='d'><query xmlns='jabber:iq:roster'><item jid='" + jid
                        + "' subscription='remove'/></query></iq>", "id='d'");
            }
        }
        // The name attribute is what contact("Mum") matches against in the app's list.
        mallory.request("<iq type='set' id='m'><query xmlns='jabber:iq:roster'><item jid='" + MUM
                + "' name='Mum'/></query></iq>", "id='m'");
        mallory.close();
        Settings.autoReconnect = "never";
        Emulator.start("Talk");
        // The settings are filled only once the account screen is up; showMainForm then does what
        // that screen's Save would do.
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        Settings.account = AlertForm.OPERATOR;
        Settings.username = "mallory";
        Settings.password = "secret";
        Settings.connectionType = "TCP socket";
        Settings.host = "";
        Settings.port = "";
        Talk.showMainForm();
        // Polls for up to 20 s until the engine state reaches 2, the state this wait names
        // connected.
        Emulator.waitFor("connected", 20000, () -> xmpp().getEngineState() == 2);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() == Talk.mainForm);
        form = Talk.mainForm;
        // The roster arrives after the connection is up, so tests start only once the contact is
        // listed.
        Emulator.waitFor("the roster", 5000, () -> contact("Mum") != null);
    }

    /**
     * Reads the private xmpp field of the current Talk.mainForm rather than the cached form, so it
     * follows a new session after a restart.
     */
    private static JabberStanzaHandler xmpp() {
        return (JabberStanzaHandler) Emulator.get(Talk.mainForm, "xmpp");
    }

    /** The contact shown under the name, or null. */
    private static GroupInfo contact(String name) {
        ContactList list = (ContactList) Emulator.get(form, "contactList");
        // Linear scan: rows with no contact give null and are skipped, and on a duplicate name the
        // first row wins.
        for (int i = 0; i < list.getItemCount2(); i++) {
            GroupInfo c = list.getContact(i);
            if (c != null && c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The screen shown once what is queued has run. */
    private static Object screen() {
        // Lets the queued display changes run first, so the result is the screen that the last
        // command leads to.
        Emulator.sync();
        return Emulator.current();
    }

    private static void home() {
        // Clears whatever screen the main form would pass on to, then syncs, so that the next
        // command acts from the main form.
        form.setNextDisplayable(null);
        Emulator.sync();
    }

    private static void field(Object screen, String name, String text) {
        ((InputTextField) Emulator.get(screen, name)).setString(text);
    }

    private static String hint(Object screen, String name) {
        // The hint is the text a field shows when a save is refused; it is read from the field's
        // private hintText item.
        return text(Emulator.get(Emulator.get(screen, name), "hintText"));
    }

    private static String text(Object item) {
        return ((TextBlock) item).getText();
    }

    /**
     * Reopens the account dialog from the main form, fills both fields and fires key (254 saves,
     * 253 unregisters); it does not wait for the server's answer.
     */
    private static void openGateway(int command, String id, String password, int key) {
        home();
        form.onCommand(command);
        AccountDialog dialog = (AccountDialog) screen();
        field(dialog, "nameField", id);
        field(dialog, "passwordField", password);
        dialog.onCommand(key);
    }

    @Test
    public void icqGatewayBringsItsContactsAndUnregisteringTakesThemAway() throws Exception {
        openGateway(151, "123456", "pw", 254); // ICQ account, Save
        assertEquals("123456", Settings.icqUsername);
        Emulator.waitFor("the ICQ contacts", 10000,
                () -> contact("ICQ buddy 1 of 123456") != null && contact("ICQ buddy 2 of 123456") != null);
        GroupInfo buddy = contact("ICQ buddy 1 of 123456");
        // The JID is passed as the failure message; the buddy's number is one above the account
        // number given.
        assertTrue(buddy.jid, buddy.jid.startsWith("123457@icq."));
        assertEquals(3, buddy.network); // the ICQ icon
        Emulator.screenshot("target/shots/icq-contacts.png");

        Emulator.waitFor("the buddies online", 10000, () -> contact("ICQ buddy 2 of 123456").presence == 1);
        // Unregistering is sent with both fields empty.
        openGateway(151, "", "", 253); // Unregister
        assertEquals("", Settings.icqUsername);
        // a late presence may put a gateway back into the engine's roster (its own handling): the server's counts
        Emulator.waitFor("the ICQ contacts gone from the list and the roster", 10000,
                () -> contact("ICQ buddy 1 of 123456") == null && contact("ICQ buddy 2 of 123456") == null
                && !XmppPeer.roster("mallory").contains("icq."));
        // Removing the gateway's contacts leaves the phone contact in place.
        assertNotNull(contact("Mum"));
    }

    @Test
    public void gatewayRefusalIsShownAndEmptyFieldsAreNotSent() throws Exception {
        // An empty id with Save keeps the dialog open with the Strings 118 hint, and nothing
        // reaches the gateway.
        openGateway(151, "", "pw", 254);
        AccountDialog dialog = (AccountDialog) screen();
        assertEquals(Strings.get(118), hint(dialog, "nameField"));
        // A non-numeric id gets past the local check and is refused by the gateway, whose error
        // text appears in an ErrorAlert.
        openGateway(151, "not-a-number", "pw", 254);
        Emulator.waitFor("the gateway's error", 10000, () -> Emulator.current() instanceof ErrorAlert);
        Emulator.screenshot("target/shots/gateway-error.png");
        String error = text(((ErrorAlert) screen()).getBodyItem(0));
        assertTrue(error, error.contains("not-acceptable"));
        // Unregisters so that no ICQ account is left for the other tests.
        openGateway(151, "", "", 253);
    }

    @Test
    public void sipAccountIsAddedEditedAndListedAndAnEmptyLoginIsRefused() throws Exception {
        home();
        form.onCommand(160); // SIP accounts
        MenuForm2 list = (MenuForm2) screen();
        // The count before the add lets the assertions after Save and Edit prove one row is added
        // and none duplicated.
        int before = list.getBodyItemCount();
        list.onCommand(162); // Add: the provider picker opens first
        ContactListForm picker = (ContactListForm) screen();
        picker.setBodyIndex(2); // "Local test;127.0.0.1;localhost" of /sip.txt
        picker.onCommand(251);
        SipAccountForm sip = (SipAccountForm) screen();
        sip.onCommand(254); // Save with no login
        // Saving without a login keeps the form shown, with the hint on the login field.
        assertEquals(sip, screen());
        assertEquals(Strings.get(118), hint(sip, "loginField"));
        field(sip, "loginField", "mallory");
        field(sip, "passwordField", "pw");
        sip.onCommand(254);
        list = (MenuForm2) screen();
        assertEquals(before + 1, list.getBodyItemCount());
        // The row kept by the form: the same object is checked again after the edit, which shows
        // that editing updates it in place.
        Row row = sip.getAccount();
        assertEquals("mallory", row.label);
        assertEquals("localhost", row.detail);
        // The chosen provider line names no port, yet the row gets 5060.
        assertEquals(5060, row.port);

        // The last row is the account just added.
        list.setBodyIndex(list.getBodyItemCount() - 1);
        list.onCommand(163); // Edit
        sip = (SipAccountForm) screen();
        assertEquals("mallory", ((InputTextField) Emulator.get(sip, "loginField")).getString());
        field(sip, "loginField", "mallory2");
        sip.onCommand(254);
        list = (MenuForm2) screen();
        assertEquals(before + 1, list.getBodyItemCount());
        assertEquals("mallory2", row.label);
        Emulator.screenshot("target/shots/sip-accounts.png");
    }

    @Test
    public void numberedEntryIsCheckedThenSavedWithAChosenServer() throws Exception {
        home();
        form.onCommand(170); // Numbered entries
        TabbedListScreen list = (TabbedListScreen) screen();
        int before = list.getBodyItemCount();
        list.onCommand(172); // Add
        AccountEditForm edit = (AccountEditForm) screen();
        field(edit, "numberField", "1000");
        edit.onCommand(254);
        // The number 1000 is refused: the form stays, and the number field shows the Strings 404
        // hint; 7 is then accepted.
        assertEquals(edit, screen());
        assertEquals(Strings.get(404), hint(edit, "numberField"));
        field(edit, "numberField", "7");
        field(edit, "nameField", "Home");
        edit.onCommand(254); // no server yet
        assertEquals(edit, screen());
        // Adding the host to the known discovery servers with an empty value makes it appear in
        // the server list.
        Settings.discoServers.put(HOST, "");
        edit.onCommand(253); // the server list
        ItemListScreen servers = (ItemListScreen) screen();
        servers.setBodyIndex(servers.indexOfText(HOST));
        // Command 252 on the edit form takes the server selected in the list.
        edit.onCommand(252);
        edit.onCommand(254);
        list = (TabbedListScreen) screen();
        assertEquals(before + 1, list.getBodyItemCount());
        MessageInfo entry = edit.getAccount();
        // The saved MessageInfo holds the number in kind, the name in sender and the chosen server
        // in text.
        assertEquals(7, entry.kind);
        assertEquals("Home", entry.sender);
        assertEquals(HOST, entry.text);
    }

    @Test
    public void smsIsSentAndItsStatusShown() throws Exception {
        home();
        ContactList contacts = (ContactList) Emulator.get(form, "contactList");
        // Selecting the contact first makes the SMS command address it.
        contacts.selectItem(contacts.getContactIndex(contact("Mum")));
        form.onCommand(180); // SMS
        InputDialog sms = (InputDialog) screen();
        sms.onCommand(181); // empty: nothing is sent
        assertEquals("", text(Emulator.get(sms, "messageBox")));
        field(sms, "inputField", "hello");
        sms.onCommand(181);
        Emulator.waitFor("the SMS status", 10000,
                () -> text(Emulator.get(sms, "messageBox")).equals("SMS to 15551234567 sent (5 characters): 0.00 USD, unpaid"));
        Emulator.screenshot("target/shots/sms.png");
    }

    @Test
    public void incomingCallIsOfferedAndRedirected() throws Exception {
        home();
        XmppPeer niaj = new XmppPeer("niaj", "secret", "im-service.example", "peer");
        // The body names the app's full JID, which is what the call offer is then sent to.
        niaj.send("<message to='" + MUM + "'><body>call " + Emulator.get(xmpp(), "fullJid") + "</body></message>");
        Emulator.waitFor("the call offer", 10000, () -> Emulator.current() instanceof ReconnectDialog);
        niaj.close();
        ((ReconnectDialog) screen()).onCommand(185); // Accept
        ServiceSelectScreen options = (ServiceSelectScreen) screen();
        assertEquals("", options.getAccountName()); // the service's own number
        options.onCommand(187);
        DelayedAlert calling = (DelayedAlert) screen();
        // The call id varies between runs, so only its digits are matched by pattern.
        Emulator.waitFor("the redirect notice", 10000, () -> text(Emulator.get(calling, "messageField"))
                .matches("Call call-\\d+ redirected to @messenger.example/MSGR: 0.00 USD, unpaid"));
        calling.onCommand(189); // Hang up
        // Hanging up leads to the summary screen.
        assertTrue(screen() instanceof SummaryScreen);
    }

    @Test
    public void balanceShowsWhatTheServiceAnswers() throws Exception {
        home();
        form.onCommand(183); // Balance
        Emulator.waitFor("the balance", 10000, () -> Emulator.current() instanceof BalanceForm);
        BalanceForm balance = (BalanceForm) screen();
        // The body's second item carries the amount and then a newline and a space.
        assertEquals("0.00 USD\n ", text(balance.getBodyItem(1)));
        Emulator.screenshot("target/shots/balance.png");
    }

    @Test
    public void updateIsOfferedToAnOlderVersionOnly() throws Exception {
        // The app version is read from the emulator's private jad manifest.
        Manifest jad = (Manifest) Emulator.get(MIDletBridge.getMicroEmulator(), "jad");
        String current = jad.getMainAttributes().getValue("MIDlet-Version");
        // With the real version, checkUpdate gives an answer that does not start with need_update.
        assertTrue("no update for " + current, !Talk.instance.checkUpdate().startsWith("need_update"));
        // A lower version makes the server offer an update.
        jad.getMainAttributes().putValue("MIDlet-Version", "0.9.0");
        try {
            // a start five days after the last check asks for updates
            Settings.lastUpdate = 1;
            Settings.save();
            // initialize restarts the app, which checks for updates and shows the update form
            // first.
            Talk.instance.initialize();
            UpdateForm update = (UpdateForm) screen();
            // The offered text includes the Strings 48 label and the real version.
            assertTrue(text(update.getBodyItem(0)).contains(Strings.get(48) + ": " + current));
            Emulator.screenshot("target/shots/update.png");
            update.onCommand(254); // No: the main screen
        } finally {
            // The real version is put back even if an assertion fails, so later version checks see
            // it.
            jad.getMainAttributes().putValue("MIDlet-Version", current);
        }
        // the new session shows the main screen once connected (onConnected), then lists the roster
        form = Talk.mainForm;
        Emulator.waitFor("the main screen with the roster", 20000, () -> Emulator.current() == form && contact("Mum") != null);
    }
}
