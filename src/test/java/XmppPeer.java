/*
 * Acts as a second XMPP client on a local server for tests. The constructor opens the stream, logs
 * in with SASL PLAIN, opens the stream again, binds a resource and starts a session. Incoming text
 * piles up in one buffer. read and take pull more from the socket until the awaited text is there,
 * then drop what they consumed. Callers must therefore wait for texts in the order the server
 * sends them. request, sync and roster are built on send and read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A bare XMPP client (PLAIN over TCP on 127.0.0.1:5222) for the other side of a test. */
final class XmppPeer {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final String host;
    /**
     * Text received but not yet consumed by read or take.
     */
    private final StringBuilder received = new StringBuilder();
    /**
     * Counter that gives each sync ping its own id.
     */
    private int ids;

    XmppPeer(String user, String password, String host, String resource) throws IOException {
        this.host = host;
        socket = new Socket("127.0.0.1", 5222);
        // A read that waits for text which never comes throws a timeout exception after ten
        // seconds instead of hanging the test.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        openStream();
        // The PLAIN message is an empty authorization id, NUL, user, NUL, password, Base64-encoded
        // from UTF-8.
        String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
        // The reply ends with the SASL namespace whether it is success or failure, so the text up
        // to there is checked for "<success".
        if (read("xmpp-sasl'").indexOf("<success") < 0) {
            throw new IOException(user + " refused");
        }
        // After a successful login the stream has to be opened again, and the server sends new
        // features.
        openStream();
        request("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource
                + "</resource></bind></iq>", "id='bind'");
        request("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>", "id='s'");
    }

    private void openStream() throws IOException {
        send("<stream:stream to='" + host + "' version='1.0' xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams'>");
        read("</stream:features>");
    }

    void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until the text has come; returns and drops everything up to and including it. */
    String read(String text) throws IOException {
        int at;
        while ((at = received.indexOf(text)) < 0) {
            receive(text);
        }
        String before = received.substring(0, at + text.length());
        received.delete(0, at + text.length());
        return before;
    }

    /** The whole iq that contains the text; what came before it is dropped. */
    String take(String text) throws IOException {
        int at;
        int end;
        // The loop continues until the text is present and the iq around it is complete. end is
        // only assigned once the text is found, and it is always set when the loop exits.
        while ((at = received.indexOf(text)) < 0 || (end = endOf(at)) < 0) {
            receive(text);
        }
        // The stanza starts at the last "<iq" before the text; everything up to its end is
        // dropped, earlier stanzas included.
        String stanza = received.substring(received.lastIndexOf("<iq", at), end);
        received.delete(0, end);
        return stanza;
    }

    private void receive(String awaited) throws IOException {
        byte[] buffer = new byte[4096];
        int n = in.read(buffer);
        if (n < 0) {
            throw new IOException("stream closed before " + awaited);
        }
        received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
    }

    private int endOf(int at) {
        int close = received.indexOf("</iq>", at);
        int start = received.lastIndexOf("<iq", at);
        int selfClosing = received.indexOf("/>", start);
        // Counts as self-closing only if the first ">" after "<iq" is the "/>" and no "</iq>"
        // comes before it. Example: "<iq id='a'/>" has "/>" at 10 and ">" at 11, so 12 is
        // returned. A child's "/>" fails this because an earlier ">" exists.
        if (selfClosing >= 0 && received.indexOf(">", start) == selfClosing + 1 && (close < 0 || selfClosing < close)) {
            return selfClosing + 2;
        }
        return close < 0 ? -1 : close + 5;
    }

    /** Sends the iq and returns its answer's content (marked by the text). */
    String request(String xml, String mark) throws IOException {
        send(xml);
        read(mark);
        // Reads to the ">" that ends the answer's start tag. "/>" means an empty answer; otherwise
        // the content up to and including "</iq>" is returned.
        return read(">").endsWith("/>") ? "" : read("</iq>");
    }

    /** Waits until the server has handled everything sent so far. */
    void sync() throws IOException {
        // A fresh id ensures the read stops at this ping's own answer, and everything received
        // before that answer is dropped.
        String id = "sync" + (++ids);
        send("<iq type='get' id='" + id + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        read("id='" + id + "'");
    }

    /** The roster of user@im-service.example (password "secret") as the server keeps it, read by a session of her own. */
    static String roster(String user) {
        try {
            XmppPeer peer = new XmppPeer(user, "secret", "im-service.example", "roster");
            // The session is closed even if the query fails. An IOException is rethrown unchecked,
            // so callers need no throws clause.
            try {
                return peer.request("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>", "id='roster'");
            } finally {
                peer.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void close() throws IOException {
        // The stream is ended before the socket is closed.
        send("</stream:stream>");
        socket.close();
    }
}
