import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
        String dir = System.getenv("PROSODY_STUB_DIR") != null ? System.getenv("PROSODY_STUB_DIR") : "/tmp/xmpp-stub";
        System.setProperty("javax.net.ssl.trustStore", dir + "/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // alice <-> bob subscribed both ways, alf only a roster entry
        Peer alice = new Peer("alice", "wonderland");
        Peer bob = new Peer("bob", "builder");
        alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@plain.localhost' name='Bob'/>"
                + "<item jid='alf@plain.localhost' name='Alf'/></query></iq>");
        alice.send("<presence to='bob@plain.localhost' type='subscribe'/>");
        alice.sync();
        bob.send("<presence to='alice@plain.localhost' type='subscribed'/>");
        bob.send("<presence to='alice@plain.localhost' type='subscribe'/>");
        bob.sync();
        alice.send("<presence to='bob@plain.localhost' type='subscribed'/>");
        alice.sync();
        alice.close();
        bob.close();
        Settings.autoReconnect = "never";
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
    }

    /** Logs in as a user does: the account screen's Save the first time, later the offline screen's Connect. */
    private static MainForm login(String account, String user, String pass, String type, String host, boolean compress) {
        goOffline();
        Settings.account = account;
        Settings.username = user;
        Settings.password = pass;
        Settings.connectionType = type;
        Settings.host = host;
        Settings.port = "";
        Settings.compression = compress;
        if (Emulator.current() instanceof StartForm) {
            ((StartForm) Emulator.current()).onCommand(255); // Connect
        } else {
            Talk.showMainForm(); // what the account screen's Save does
        }
        assertTrue("progress screen", Emulator.current() instanceof MenuForm);
        Emulator.waitFor("connected", 20000, () -> xmpp(Talk.mainForm).getEngineState() == 2);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() == Talk.mainForm);
        assertEquals(user.indexOf('@') < 0 ? user + "@im-service.example" : user, xmpp(Talk.mainForm).getJid());
        return Talk.mainForm;
    }

    private static void goOffline() {
        if (Talk.mainForm != null && xmpp(Talk.mainForm).getEngineState() > 0) {
            Talk.mainForm.onCommand(9); // Offline
            Emulator.waitFor("the offline screen", 5000, () -> Emulator.current() instanceof StartForm);
        }
    }

    private static JabberStanzaHandler xmpp(MainForm form) {
        return (JabberStanzaHandler) Emulator.get(form, "xmpp");
    }

    /** The roster rows of the contact list, as "name:presence". */
    private static List<String> rows(MainForm form) {
        ContactList list = (ContactList) Emulator.get(form, "contactList");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount2(); i++) {
            GroupInfo c = list.getContact(i);
            rows.add(c.server + ":" + c.priority);
        }
        return rows;
    }

    @Test
    public void logsInOverTcpWithPlain() throws Exception {
        login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
    }

    @Test
    public void logsInOverTcpWithCompression() throws Exception {
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", true);
        XmppSocketConnection tcp = (XmppSocketConnection) Emulator.get(xmpp(form), "tcpConnection");
        assertTrue(Emulator.get(tcp, "inputStream") instanceof InflaterInput);
        // the roster came through zlib: fewer bytes on the wire than were read
        assertTrue(xmpp(form).getBytesReceived() < xmpp(form).getPacketsReceived());
    }

    @Test
    public void logsInOverHttpBindingWithTheOperatorPreset() throws Exception {
        login(AlertForm.OPERATOR, "alice", "wonderland", "HTTP binding", "", false);
    }

    @Test
    public void logsInWithDigestMd5() throws Exception {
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
        String user = "new" + Long.toString(System.currentTimeMillis(), 36);
        login(AlertForm.REGISTER, user, "pw", "TCP socket", "", false);
        assertEquals(AlertForm.OPERATOR, Settings.account);
        login(Settings.account, user, "pw", "TCP socket", "", false);
    }

    @Test
    public void badPasswordBringsTheAccountScreenWithTheMessage() throws Exception {
        goOffline();
        Settings.username = "alice@plain.localhost";
        Settings.password = "wrong";
        Settings.account = "Jabber";
        Settings.connectionType = "TCP socket";
        Settings.host = "127.0.0.1";
        ((StartForm) Emulator.current()).onCommand(255);
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        TextBlock message = (TextBlock) ((AlertForm) Emulator.current()).getBodyItem(0);
        assertEquals(Strings.get(417), message.getText());
    }

    @Test
    public void showsTheRosterWithPresenceSortedAndFiltered() throws Exception {
        Settings.showOffline = true;
        Settings.sortStatus = true;
        MainForm form = login("Jabber", "alice@plain.localhost", "wonderland", "TCP socket", "127.0.0.1", false);
        Emulator.waitFor("the roster", 5000, () -> rows(form).size() == 2);
        assertEquals("[Alf:0, Bob:0]", rows(form).toString());
        Peer bob = new Peer("bob", "builder");
        try {
            bob.send("<presence><show>away</show><status>at lunch</status></presence>");
            Emulator.waitFor("bob away first", 5000, () -> rows(form).toString().equals("[Bob:3, Alf:0]"));
            Emulator.screenshot("target/shots/roster.png");
            Settings.showOffline = false;
            form.rebuildTabs(); // what the contacts preferences' Save does
            assertEquals("[Bob:3]", rows(form).toString());
        } finally {
            bob.close();
        }
        Emulator.waitFor("bob gone", 5000, () -> rows(form).isEmpty());
        Settings.showOffline = true;
    }

    /** A bare XMPP client on plain.localhost (PLAIN over TCP) for the other side. */
    static final class Peer {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final StringBuilder received = new StringBuilder();
        private int ids;

        Peer(String user, String password) throws IOException {
            socket = new Socket("127.0.0.1", 5222);
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            openStream();
            String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
            await("<success");
            openStream();
            send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            await("</iq>");
        }

        private void openStream() throws IOException {
            send("<stream:stream to='plain.localhost' version='1.0' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams'>");
            await("</stream:features>");
        }

        void send(String xml) throws IOException {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Reads until the text has come and drops everything up to it. */
        void await(String text) throws IOException {
            byte[] buffer = new byte[4096];
            int at;
            while ((at = received.indexOf(text)) < 0) {
                int n = in.read(buffer);
                if (n < 0) {
                    throw new IOException("stream closed before " + text);
                }
                received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
            received.delete(0, at + text.length());
        }

        /** Waits until the server has handled everything sent so far. */
        void sync() throws IOException {
            String id = "sync" + (++ids);
            send("<iq type='get' id='" + id + "'><ping xmlns='urn:xmpp:ping'/></iq>");
            await("id='" + id + "'");
        }

        void close() throws IOException {
            send("</stream:stream>");
            socket.close();
        }
    }
}
