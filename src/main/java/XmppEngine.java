import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Image;

/**
 * Base XMPP engine that manages connections and dispatches status callbacks.
 */
abstract class XmppEngine extends Thread implements IndexListener {
    protected String username;
    protected String password;
    protected String authToken;
    protected boolean useSsl;
    protected boolean useHttpBinding;
    protected String captchaToken;
    protected String captchaAnswer;
    protected Image captchaImage;
    protected String domain;
    protected String host;
    protected String port;
    protected boolean registerAccount;

    // 0 = idle, 1 = connect requested, 2 = connected, -2 = shut down
    protected volatile int state = 0;

    protected XmppSocketConnection tcpConnection;
    protected XmppHttpConnection httpConnection;
    protected MainForm callbacks;

    protected int idCounter;
    protected String fullJid;
    protected String bareJid;

    protected Timer pingTimer;
    protected int pingState;
    protected boolean rosterEnabled;
    protected boolean compressEnabled;

    protected abstract void handleStanza(XmlParser parser);

    public XmppEngine(MainForm ui) {
        callbacks = ui;
        start();
    }

    public final int open(String account, String jid, String pass, String token, String netType, String serverIp,
            String serverPort, String captchaToken, String captchaAnswer, boolean roster, boolean compress) {
        try {
            password = pass;
            authToken = token;
            this.captchaToken = captchaToken;
            this.captchaAnswer = captchaAnswer;
            useSsl = false;
            useHttpBinding = false;
            if (netType.equals("SSL socket")) {
                useSsl = true;
            } else if (netType.equals("HTTP binding")) {
                useHttpBinding = true;
            }

            int at = jid.indexOf("@");
            if (at != -1) {
                username = jid.substring(0, at);
                domain = jid.substring(at + 1);
                host = domain;
            } else {
                username = jid;
                domain = null;
                host = null;
            }
            if (account.equals("Google Talk")) {
                if (domain == null) {
                    domain = "8mail.com";
                }
                host = "talk.google.com";
            } else if (account.equals(AlertForm.OPERATOR) || account.equals(AlertForm.REGISTER)) {
                domain = "im-service.example";
                host = "im-service.example";
            } else if (account.equals("Gizmo Project")) {
                domain = "chat.gizmoproject.com";
                host = "chat.gizmoproject.com";
            }

            registerAccount = account.equals(AlertForm.REGISTER) ? true : false;

            if (useSsl) {
                port = "5223";
            } else {
                useSsl = false;
                port = "5222";
            }

            if (!account.equals("Google Talk") && !account.equals(AlertForm.OPERATOR)
                    && !account.equals(AlertForm.REGISTER)) {
                if (serverIp.length() > 0) {
                    host = serverIp;
                }
                if (serverPort.length() > 0) {
                    port = serverPort;
                }
                if (domain == null) {
                    domain = serverIp;
                }
            }

            rosterEnabled = roster;
            compressEnabled = compress;
            state = 1;
            return 0;
        } catch (Throwable t) {
            logError(t, "XmppEngine::open");
            return -1;
        }
    }

    public void run() {
        Thread.currentThread();
        while (getEngineState() != -2) {
            if (getEngineState() == 1) {
                int status = mainLoop();
                closeConnection();
                if (getEngineState() > 0) {
                    state = 0;
                    dispatchStatus(status);
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void shutdown() {
        if (getEngineState() == 2) {
            suspendEngine();
        }
        state = -2;
        closeConnection();
        callbacks.onDisconnected();
    }

    public static String toBareJid(String jid) {
        int slash = jid.indexOf("/");
        if (slash != -1) {
            return jid.substring(0, slash).toLowerCase();
        }
        return jid.toLowerCase();
    }

    public final String getJid() {
        return bareJid;
    }

    protected final int nextId() {
        return ++idCounter;
    }

    public final int getEngineState() {
        return state;
    }

    public final int getBytesReceived() {
        if (!useHttpBinding) {
            return tcpConnection != null ? tcpConnection.getReadCount() : 0;
        }
        return httpConnection != null ? httpConnection.getTotalReceived() : 0;
    }

    public final int getBytesSent() {
        if (!useHttpBinding) {
            return tcpConnection != null ? tcpConnection.getWriteCount() : 0;
        }
        return httpConnection != null ? httpConnection.getTotalSent() : 0;
    }

    public final int getUncompressedBytesReceived() {
        if (!useHttpBinding) {
            return tcpConnection != null ? tcpConnection.getUncompressedReadCount() : 0;
        }
        return httpConnection != null ? httpConnection.getBytesReceived() : 0;
    }

    public final int getUncompressedBytesSent() {
        if (!useHttpBinding) {
            return tcpConnection != null ? tcpConnection.getUncompressedWriteCount() : 0;
        }
        return httpConnection != null ? httpConnection.getBytesSent() : 0;
    }

    public final void resetCounters() {
        if (!useHttpBinding) {
            if (tcpConnection != null) {
                tcpConnection.resetCounters();
            }
        } else if (httpConnection != null) {
            httpConnection.resetCounters();
        }
    }

    private void closeConnection() {
        if (pingTimer != null) {
            try {
                pingTimer.cancel();
            } catch (Throwable ignored) {
            }
            pingTimer = null;
        }
        if (getEngineState() != -2) {
            callbacks.onDisconnected();
        }
        try {
            if (tcpConnection != null) {
                tcpConnection.closeStreams();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (Throwable ignored) {
        }
    }

    private int mainLoop() {
        int status = 0;
        try {
            if (host.equals("talk.google.com") && !useSsl && authToken.length() == 0) {
                status = fetchGoogleToken(username + "@" + domain, password, captchaToken, captchaAnswer, true);
                if (status != 0) {
                    status = fetchGoogleToken(username + "@" + domain, password, captchaToken, captchaAnswer, false);
                }
                if (status != 0) {
                    return status;
                }
                callbacks.setSecret(authToken);
            }
            status = connect(username, password, domain, host, port, registerAccount, authToken, useSsl, useHttpBinding,
                    compressEnabled);
            if (status != 0) {
                return status;
            }
            state = 2;
            callbacks.resetAccountName();
            if (!rosterEnabled) {
                requestRoster();
            }
            callbacks.onConnected();
            pingTimer = new Timer();
            pingTimer.schedule(new DelayedTask(this, 1), Settings.pingTimeout, Settings.pingTimeout);
            pingState = 1;
            while (getEngineState() == 2) {
                XmlParser response = null;
                if (!useHttpBinding) {
                    XmlParser element = tcpConnection.readElement();
                    pingState = 0;
                    handleStanza(element);
                } else {
                    // HTTP binding: poll, retrying up to three times after a broken request
                    IOException failure = null;
                    int retry = 0;
                    do {
                        if (failure != null) {
                            new StringBuffer().append("HTPP WAS BROKEN. WAIT ... count=").append(retry).toString();
                            try {
                                Thread.sleep(10000L);
                            } catch (Throwable ignored) {
                            }
                            retry++;
                        }
                        try {
                            httpConnection.sendBody("", 0);
                            response = httpConnection.readResponse(0);
                            pingState = 0;
                            for (XmlParser child; (child = response.nextChild()) != null;) {
                                handleStanza(child);
                            }
                            failure = null;
                        } catch (IOException ex) {
                            failure = ex;
                        }
                    } while (failure != null && retry < 3);
                    if (failure != null) {
                        throw failure;
                    }
                }
            }
        } catch (SecurityException ex) {
            if (getEngineState() > -1) {
                logError(ex, "XmppEngine::mainLoop::1");
                status = -3;
            }
        } catch (IOException ex) {
            if (getEngineState() > -1) {
                logError(ex, "XmppEngine::mainLoop::2");
                status = -4;
            }
        } catch (Throwable ex) {
            if (getEngineState() > -1) {
                logError(ex, "XmppEngine::mainLoop::3");
                status = -1;
            }
        }
        return status;
    }

    protected final void requestRoster() throws IOException {
        XmlParser response = null;
        write("<iq xmlns='jabber:client' id='" + nextId() + "' type='get'><query xmlns='jabber:iq:roster'/></iq>");
        if (!useHttpBinding) {
            handleStanza(tcpConnection.readElement());
        } else {
            XmlParser childResponse = httpConnection.readResponse(0);
            for (XmlParser child = null; (child = childResponse.nextChild()) != null;) {
                handleStanza(child);
            }
        }
        if (host.equals("talk.google.com")) {
            write("<iq type='get' id='" + nextId() + "'>" + "<query xmlns='g00g1e:shared-status'/></iq>");
            if (!useHttpBinding) {
                handleStanza(tcpConnection.readElement());
            } else {
                XmlParser childResponse = httpConnection.readResponse(0);
                for (XmlParser child = null; (child = childResponse.nextChild()) != null;) {
                    handleStanza(child);
                }
            }
        }
    }

    protected final void dispatchStatus(int status) {
        switch (status) {
            case -5:
                callbacks.showCaptcha(captchaToken, captchaImage);
                break;
            case -3:
                callbacks.showAbout();
                break;
            case -2:
                callbacks.showRegistrationPrompt();
                break;
            default:
                callbacks.retryConnect();
        }
    }

    private XmlParser readElement() throws IOException {
        XmlParser response = null;
        if (!useHttpBinding) {
            return tcpConnection.readElement();
        }
        response = httpConnection.readResponse(0);
        XmlParser child = response.nextChild();
        if (child != null) {
            response = child;
        }
        return response;
    }

    protected final void suspendEngine() {
        if (pingTimer != null) {
            try {
                pingTimer.cancel();
            } catch (Throwable ignored) {
            }
            pingTimer = null;
        }
        if (!useHttpBinding) {
            tcpConnection.sendClose();
            try {
                Thread.sleep(500L);
            } catch (Throwable ignored) {
            }
            return;
        }
        Thread closer;
        (closer = new Thread() {
            public final void run() {
                synchronized (httpConnection) {
                    httpConnection.terminate(1);
                }
            }
        }).start();
        try {
            Thread.sleep(3000L);
        } catch (Throwable ignored) {
        }
    }

    protected final boolean send(final String stanza) {
        if (getEngineState() != 2) {
            return false;
        }
        if (!useHttpBinding) {
            int status = 0;
            try {
                tcpConnection.writeText(stanza);
            } catch (SecurityException ex) {
                logError(ex, "Xmpp::writeSafe::4");
                status = -3;
            } catch (IOException ex) {
                logError(ex, "Xmpp::writeSafe::5");
                status = -4;
            } catch (Throwable ex) {
                logError(ex, "Xmpp::writeSafe::6");
                status = -1;
            }
            if (status != 0) {
                state = 0;
                closeConnection();
                dispatchStatus(status);
            }
            return status == 0;
        }
        (new Thread() {
            public final void run() {
                int status = 0;
                try {
                    IOException failure = null;
                    int retry = 0;
                    do {
                        if (failure != null) {
                            new StringBuffer().append("HTPP WAS BROKEN. WAIT ... count=").append(retry).toString();
                            try {
                                Thread.sleep(10000L);
                            } catch (Throwable ignored) {
                            }
                            retry++;
                        }
                        try {
                            synchronized (XmppEngine.this.httpConnection) {
                                XmppEngine.this.httpConnection.sendBody(stanza, 1);
                                XmlParser response = XmppEngine.this.httpConnection.readResponse(1);
                                XmppEngine.this.pingState = 0;
                                for (XmlParser child; (child = response.nextChild()) != null;) {
                                    XmppEngine.this.handleStanza(child);
                                }
                            }
                            failure = null;
                        } catch (IOException ex) {
                            failure = ex;
                        }
                    } while (failure != null && retry < 3);
                    if (failure != null) {
                        throw failure;
                    }
                } catch (SecurityException ex) {
                    XmppEngine.this.logError(ex, "XmppEngine::writeSafe::1");
                    status = -3;
                } catch (IOException ex) {
                    XmppEngine.this.logError(ex, "XmppEngine::writeSafe::2");
                    status = -4;
                } catch (Throwable ex) {
                    XmppEngine.this.logError(ex, "XmppEngine::writeSafe::3");
                    status = -1;
                }
                if (status != 0) {
                    XmppEngine.this.state = 0;
                    XmppEngine.cleanupOf(XmppEngine.this);
                    XmppEngine.this.dispatchStatus(status);
                }
            }
        }).start();
        return true;
    }

    private void write(String stanza) throws IOException {
        if (!useHttpBinding) {
            tcpConnection.writeText(stanza);
        } else {
            httpConnection.sendBody(stanza, 0);
        }
    }

    // Escapes text placed inside XML element content
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            switch (ch) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(ch);
            }
        }
        return out.toString();
    }

    protected final int connect(String username, String password, String domain, String host, String port,
            boolean registering, String googleToken, boolean useSsl, boolean useHttp, boolean useCompression) {
        try {
            int status = 0;
            if (!useHttp) {
                tcpConnection = new XmppSocketConnection();
                status = tcpConnection.open(domain, host, port, useSsl);
            } else {
                httpConnection = new XmppHttpConnection();
                status = httpConnection.openStream(domain, host, port);
            }
            if (status != 0) {
                logError(new Exception("Cannot open connection, rc=" + status), "XmppEngine::connect");
                return status;
            }
            XmlParser response;
            XmlParser features = response = null;
            if (!useHttp && useCompression && tcpConnection.offersCompression()) {
                write("<compress xmlns='http://jabber.org/protocol/compress'><method>zlib</method></compress>");
                response = readElement();
                if (response.readName().equals("compressed")) {
                    status = tcpConnection.enableCompression();
                    if (status != 0) {
                        return status;
                    }
                    write("<stream:stream to='" + domain + "' version='1.0' "
                            + "xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
                    response = readElement();
                    if (!response.readName().equals("stream:stream")) {
                        return -1;
                    }
                    features = readElement();
                    if (!features.readName().equals("stream:features")) {
                        return -1;
                    }
                }
            }

            if (registering) {
                write("<iq type='set' id='" + nextId() + "'>" + "<query xmlns='jabber:iq:register'>" + "<username>"
                        + escapeXml(username) + "</username>" + "<password>" + escapeXml(password) + "</password>"
                        + "</query>" + "</iq>");
                response = readElement();
                if (!response.readName().equals("iq") || !response.getAttribute("type").equals("result")) {
                    return -2;
                }
            }

            String resource = Talk.resourcePrefix + AppUtils.randomAlphanumeric(8);
            status = authSasl(username, password, domain, googleToken);
            if (status == -6) {
                String streamId = null;
                if (!useHttp) {
                    streamId = tcpConnection.getStreamId();
                } else {
                    streamId = httpConnection.getSid();
                }
                status = authNonSasl(username, password, resource, streamId);
                if (status != 0) {
                    return status;
                }
                fullJid = username + "@" + domain + "/" + resource;
                bareJid = username + "@" + domain;
                return 0;
            }
            if (status != 0) {
                return status;
            }
            if (!useHttp) {
                write("<stream:stream to='" + domain + "' version='1.0' "
                        + "xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
                response = readElement();
                if (!response.readName().equals("stream:stream")) {
                    return -1;
                }
                features = readElement();
                if (!features.readName().equals("stream:features")) {
                    return -1;
                }
            } else {
                status = httpConnection.openSession(this.domain);
                if (status != 0) {
                    return -1;
                }
            }
            write("<iq type='set' id='" + nextId() + "'>"
                    + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                    + "<resource>" + resource + "</resource>"
                    + "</bind>"
                    + "</iq>");
            response = readElement();
            if (!response.readName().equals("iq") || !response.getAttribute("type").equals("result")) {
                return -1;
            }
            fullJid = response.getChild("bind").getChild("jid").readText();
            if (fullJid.length() == 0) {
                return -1;
            }
            bareJid = toBareJid(fullJid);
            write("<iq to='" + domain + "' type='set' id='" + nextId() + "'>"
                    + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
                    + "</iq>");
            response = readElement();
            if (!response.readName().equals("iq") || !response.getAttribute("type").equals("result")) {
                return -1;
            }
            return 0;
        } catch (SecurityException ex) {
            logError(ex, "XmppEngine::connect::1");
            return -3;
        } catch (IOException ex) {
            logError(ex, "XmppEngine::connect::2");
            return -4;
        } catch (Throwable ex) {
            logError(ex, "XmppEngine::connect::3");
            return -1;
        }
    }

    protected final boolean supportsMechanism(String mechanism) {
        if (!useHttpBinding) {
            return tcpConnection.hasMechanism(mechanism);
        }
        return httpConnection.hasMechanism(mechanism);
    }

    protected final int authSasl(String username, String password, String domain, String googleToken) {
        try {
            String mechanism = null;
            mechanism = "DIGEST-MD5";
            if (supportsMechanism(mechanism)) {
                write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='" + mechanism + "'/>");
                XmlParser response = readElement();
                if (!response.readName().equals("challenge")) {
                    return -2;
                }
                String challenge = Base64.decodeToString(response.readText());
                String realm = AppUtils.substringBetween(challenge, "realm=\"", "\"");
                if (realm.length() == 0) {
                    realm = domain;
                }
                String nonce = AppUtils.substringBetween(challenge, "nonce=\"", "\"");
                String qop = AppUtils.substringBetween(challenge, "qop=\"", "\"");
                String cnonce = AppUtils.randomAlphanumeric(16);
                String digestUri = "xmpp/" + domain;
                String nc = "00000001";
                String digestHex = SaslDigestMd5.digestResponse(username.toLowerCase(), realm, password, nonce, cnonce,
                        qop, digestUri, nc);
                String responseValue = "username=\"" + username.toLowerCase() + "\"," + "realm=\"" + realm + "\","
                        + "nonce=\"" + nonce + "\"," + "cnonce=\"" + cnonce + "\"," + "nc=" + nc + ","
                        + "qop=auth," + "digest-uri=\"" + digestUri + "\"," + "response=" + digestHex + ","
                        + "charset=utf-8";
                write("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                        + Base64.encode(responseValue) + "</response>");
                response = readElement();
                if (!response.readName().equals("challenge")) {
                    return -2;
                }
                challenge = Base64.decodeToString(response.readText());
                String rspauth = AppUtils.substringAfter(challenge, "rspauth=");
                write("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                response = readElement();
                if (!response.readName().equals("failure")) {
                    return 0;
                }
                return -2;
            }

            mechanism = "PLAIN";
            if (supportsMechanism(mechanism)) {
                write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='" + mechanism + "'>"
                        + Base64.encode('\u0000' + username + '\u0000' + password)
                        + "</auth>");
                XmlParser response = readElement();
                if (response.readName().equals("failure")) {
                    return -2;
                }
                return 0;
            }

            mechanism = "X-GOOGLE-TOKEN";
            if (supportsMechanism(mechanism)) {
                write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='" + mechanism + "'>"
                        + Base64.encode('\u0000' + username + '\u0000' + googleToken)
                        + "</auth>");
                XmlParser response = readElement();
                if (!response.readName().equals("failure")) {
                    return 0;
                }
                return -2;
            }

            return -6;
        } catch (SecurityException ex) {
            logError(ex, "XmppEngine::authSasl::1");
            return -3;
        } catch (IOException ex) {
            logError(ex, "XmppEngine::authSasl::2");
            return -4;
        } catch (Throwable ex) {
            logError(ex, "XmppEngine::authSasl::3");
            return -1;
        }
    }

    protected final int authNonSasl(String username, String password, String resource, String streamId) {
        try {
            XmlParser response = null;
            write("<iq type='get' id='auth_1'>" + "<query xmlns='jabber:iq:auth'>" + "<username>" + escapeXml(username)
                    + "</username>" + "</query>" + "</iq>");
            response = readElement();
            if (!response.getAttribute("type").equals("result")) {
                return -2;
            }

            if (response.getChild("query").getChild("digest").toString().length() > 0) {
                String digest = Sha1.sha1Hex(streamId + password);
                write("<iq type='set' id='auth_2'>" + "<query xmlns='jabber:iq:auth'>" + "<username>"
                        + escapeXml(username) + "</username>" + "<digest>" + digest + "</digest>" + "<resource>"
                        + resource + "</resource>" + "</query>" + "</iq>");
            } else if (response.getChild("query").getChild("password").toString().length() > 0) {
                write("<iq type='set' id='auth_2'>" + "<query xmlns='jabber:iq:auth'>" + "<username>"
                        + escapeXml(username) + "</username>" + "<password>" + escapeXml(password) + "</password>"
                        + "<resource>" + resource + "</resource>" + "</query>" + "</iq>");
            }
            response = readElement();
            if (response.getAttribute("type").equals("result")) {
                return 0;
            }
            return -2;
        } catch (SecurityException ex) {
            logError(ex, "XmppEngine::authNonSasl::1");
            return -3;
        } catch (IOException ex) {
            logError(ex, "XmppEngine::authNonSasl::2");
            return -4;
        } catch (Throwable ex) {
            logError(ex, "XmppEngine::authNonSasl::3");
            return -1;
        }
    }

    protected final int fetchGoogleToken(String email, String password, String captchaToken, String captchaInput,
            boolean secure) {
        int status = 0;
        try {
            String request = "accountType=HOSTED_OR_GOOGLE"
                    + "&Email=" + AppUtils.urlEncode(email)
                    + "&Passwd=" + AppUtils.urlEncode(password)
                    + "&service=mail"
                    + "&Session=true";
            if (captchaToken.length() > 0) {
                request = request + "&logintoken=" + AppUtils.urlEncode(captchaToken)
                        + "&logincaptcha=" + AppUtils.urlEncode(captchaInput);
            }
            String url = secure ? "https://www.g00g1e.com:443/accounts/ClientLogin"
                    : "https://www.relay-service.example:443/ClientLogin.cgi";
            String responseText = HttpClient.request(url, request, "POST");

            if (responseText.indexOf("Error=CaptchaRequired") != -1) {
                if (captchaInput.length() == 0) {
                    this.captchaToken = AppUtils.substringBetween(responseText, "CaptchaToken=", "\n");
                    captchaImage = null;
                    if (secure) {
                        String imageUrl = "https://www.g00g1e.com:443/accounts/Captcha?ctoken="
                                + AppUtils.urlEncode(this.captchaToken);
                        try {
                            captchaImage = AppUtils.loadImageFromUrl(imageUrl);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (captchaImage == null) {
                        String imageUrl = "http://www.relay-service.example:80/Captcha.cgi?ctoken="
                                + AppUtils.urlEncode(this.captchaToken);
                        try {
                            captchaImage = AppUtils.loadImageFromUrl(imageUrl);
                        } catch (Throwable ex) {
                            logError(ex, "FastXmppEngine::g00gleToken::loadCaptchaImage");
                        }
                    }
                    if (captchaImage == null) {
                        return -1;
                    }
                    return -5;
                }
                return -2;
            }
            if (responseText.indexOf("Error=BadAuthentication") != -1) {
                return -2;
            }
            if (responseText.indexOf("Error=") != -1) {
                return -1;
            }
            if (responseText.indexOf("Auth=") != -1) {
                authToken = AppUtils.substringBetween(responseText, "Auth=", "\n");
                return 0;
            }
            return -1;
        } catch (SecurityException ex) {
            logError(ex, "XmppEngine::g00gleToken::1");
            status = -3;
        } catch (IOException ex) {
            logError(ex, "XmppEngine::g00gleToken::2");
            status = -4;
        } catch (Throwable ex) {
            logError(ex, "XmppEngine::g00gleToken::3");
            status = -1;
        }
        return status;
    }

    protected final void logError(Throwable error, String stage) {
        if (getEngineState() > 0) {
            AppUtils.logError(error, stage);
        }
    }

    // Ping timer: 0 = traffic seen, 1 = idle, 3 = ping sent and unanswered
    public final void onTimer(int action) {
        if (action == 1) {
            new StringBuffer().append("TIMER PING  mPing=").append(pingState).toString();
            if (pingState == 0) {
                pingState = 1;
            } else if (pingState == 1) {
                if (Settings.pingType == 1) {
                    pingState = 3;
                    send("<iq/>");
                } else if (Settings.pingType == 2) {
                    send(" ");
                }
            } else if (pingState == 3) {
                logError(new Exception("PING TIMEOUT"), "FastXmppEngine::onTimer");
                state = 0;
                closeConnection();
                dispatchStatus(-7);
            }
        }
    }

    static void cleanupOf(XmppEngine engine) {
        engine.closeConnection();
    }
}
