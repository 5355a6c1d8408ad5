import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The main screen: a tab strip with the contact list first and one tab per open chat. It owns the
 * XMPP session and takes every callback of it.
 */
final class MainForm extends TextEditCanvas {
    // BEGIN section core
    // commands of this screen and of the screens it opens
    private static final int CMD_MENU = 1;
    private static final int CMD_STATUS = 3;
    private static final int CMD_STATUS_SET = 4;
    private static final int CMD_SETTINGS = 5;
    private static final int CMD_ABOUT = 6;
    private static final int CMD_ERROR_LOG = 7;
    private static final int CMD_EXIT = 8;
    private static final int CMD_OFFLINE = 9;
    private static final int CMD_TRAFFIC = 10;
    private static final int CMD_TRAFFIC_RESET = 11;
    private static final int CMD_CAPTCHA = 12;
    private static final int CMD_RECONNECT = 13;

    private JabberStanzaHandler xmpp;
    private ContactList contactList;
    private Hashtable roster = new Hashtable();

    // own presence
    private int presenceLevel = 1;
    private int presencePriority = 0;

    // true once a session was established, for Settings.autoReconnect "default"
    private boolean wasConnected = false;
    private Timer reconnectTimer;

    private String captchaToken = "";
    private String captchaAnswer = "";
    private InputPromptScreen captchaScreen;
    private NumericSettingsScreen statusScreen;

    public MainForm(Display display) {
        super(display);
        xmpp = new JabberStanzaHandler(this);
        contactList = new ContactList(this, getWidth(), getHeight2(), CMD_OPEN_CHAT);
        insertBodyItem(0, contactList);
        setBodyIndex(0);
        addSoftKeyCommand(CMD_MENU, 43, 1);
        addSoftKeyCommand(CMD_STATUS, 256, 2);
        setupMainTabs();
        setTitle(Settings.username);
    }

    // ---------------------------------------------------------------- session

    public final void connectSession() {
        stopReconnect();
        if (xmpp.getEngineState() == -2) {
            xmpp = new JabberStanzaHandler(this);
        }
        xmpp.open(Settings.account, Settings.username, Settings.password, Settings.cookie, Settings.connectionType,
                Settings.host, Settings.port, captchaToken, captchaAnswer, false, Settings.compression);
        captchaToken = "";
        captchaAnswer = "";
    }

    public final void goOffline() {
        stopReconnect();
        wasConnected = false;
        xmpp.shutdown();
        Talk.hideMessage();
        new StartForm(getDisplay()).setNextDisplayable((Displayable) this);
    }

    public final void stopTimers() {
        stopReconnect();
        if (xmpp.getEngineState() != -2) {
            xmpp.shutdown();
        }
    }

    private void stopReconnect() {
        if (reconnectTimer != null) {
            try {
                reconnectTimer.cancel();
            } catch (Throwable t) {
            }
            reconnectTimer = null;
        }
    }

    public final void onConnected() {
        wasConnected = true;
        Talk.hideMessage();
        xmpp.setPresence(presenceLevel, Settings.customStatusText.length() > 0 ? Settings.customStatusText : xmpp.getStatusMessage(), presencePriority);
        setTitle(xmpp.getJid());
        setNextDisplayable((Displayable) null);
    }

    public final void onDisconnected() {
        // the session's traffic goes into the stored counters
        Settings.inCounter += xmpp.getBytesReceived();
        Settings.outCounter += xmpp.getBytesSent();
        Settings.uncompressedInCounter += xmpp.getPacketsReceived();
        Settings.uncompressedOutCounter += xmpp.getPacketsSent();
        xmpp.flushOutput();
        Settings.save();
        // every contact goes offline until the next session reports it
        Enumeration e = roster.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            contact.priority = 0;
        }
        rebuildTabs();
    }

    public final void retryConnect() {
        // "never" stops at the offline screen; "default" retries a session that was up, "always"
        // retries every failure
        if (Settings.autoReconnect.equals("always") || (Settings.autoReconnect.equals("default") && wasConnected)) {
            Talk.showMessage(Strings.get(196), "", 255, 3);
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new DelayedTask(this, CMD_RECONNECT), 5000);
        } else {
            Talk.hideMessage();
            new StartForm(getDisplay()).setNextDisplayable((Displayable) this);
        }
    }

    public final void showRegistrationPrompt() {
        Talk.hideMessage();
        new AlertForm(getDisplay(), Strings.get(417), false).setNextDisplayable(new StartForm(getDisplay()));
    }

    public final void showAbout() {
        Talk.hideMessage();
        new AboutForm(getDisplay()).setNextDisplayable(new StartForm(getDisplay()));
    }

    public final void resetAccountName() {
        // a new account is registered once; later logins use the plain preset
        if (Settings.account.equals(AlertForm.REGISTER)) {
            Settings.account = AlertForm.OPERATOR;
            Settings.save();
        }
    }

    public final void setSecret(String token) {
        Settings.cookie = token;
        Settings.save();
    }

    public final void showProfile(String token, Image image) {
        Talk.hideMessage();
        captchaScreen = new InputPromptScreen(getDisplay(), token, image, this, CMD_CAPTCHA);
        captchaScreen.setNextDisplayable(new StartForm(getDisplay()));
    }

    public final void onPause() {
        Settings.save();
    }

    public final void onResume() {
        getDisplay().setCurrent(getDisplay().getCurrent());
        refresh();
    }

    public final void onChoice(int action) {
        if (action == CMD_RECONNECT) {
            Talk.showMessage(Strings.get(196), "", 255, 3);
            connectSession();
        } else {
            super.onChoice(action);
        }
    }

    // ---------------------------------------------------------------- commands

    public final void onCommand(int command) {
        if (command == CMD_MENU) {
            optionsMenu.clear();
            addChatMenu(optionsMenu);
            addMucMenu(optionsMenu);
            addServicesMenu(optionsMenu);
            addFilesMenu(optionsMenu);
            addGoogleMenu(optionsMenu);
            addOperatorMenu(optionsMenu);
            optionsMenu.addItemById(CMD_STATUS, 256);
            optionsMenu.addItemById(CMD_TRAFFIC, 70);
            optionsMenu.addItemById(CMD_SETTINGS, 44);
            optionsMenu.addItemById(CMD_ERROR_LOG, 8);
            optionsMenu.addItemById(CMD_ABOUT, 9);
            optionsMenu.addItemById(CMD_OFFLINE, 65);
            optionsMenu.addItemById(CMD_EXIT, 45);
            openMenu(true, 0);
        } else if (command == CMD_STATUS) {
            statusScreen = new NumericSettingsScreen(getDisplay(), this, CMD_STATUS_SET, presenceLevel,
                    xmpp.getStatusMessage(), xmpp.getPresencePriority());
            statusScreen.setNextDisplayable((Displayable) this);
        } else if (command == CMD_STATUS_SET) {
            presenceLevel = statusScreen.getLevel();
            presencePriority = statusScreen.getNumber();
            Settings.customStatusText = statusScreen.getText();
            Settings.save();
            xmpp.setPresence(presenceLevel, Settings.customStatusText, presencePriority);
            setNextDisplayable((Displayable) null);
        } else if (command == CMD_TRAFFIC) {
            new InfoForm(getDisplay(), this, CMD_TRAFFIC_RESET, Settings.inCounter + xmpp.getBytesReceived(),
                    Settings.outCounter + xmpp.getBytesSent(), Settings.dateCounter,
                    Settings.uncompressedInCounter + xmpp.getPacketsReceived(),
                    Settings.uncompressedOutCounter + xmpp.getPacketsSent()).setNextDisplayable((Displayable) this);
        } else if (command == CMD_TRAFFIC_RESET) {
            xmpp.flushOutput();
            Settings.inCounter = 0;
            Settings.outCounter = 0;
            Settings.uncompressedInCounter = 0;
            Settings.uncompressedOutCounter = 0;
            Settings.dateCounter = AppUtils.currentDate();
            Settings.save();
            setNextDisplayable((Displayable) null);
        } else if (command == CMD_SETTINGS) {
            new SettingsMenuScreen(getDisplay()).setNextDisplayable((Displayable) this);
        } else if (command == CMD_ERROR_LOG) {
            Talk.chatManager.setNextDisplayable((Displayable) this);
        } else if (command == CMD_ABOUT) {
            new AboutForm(getDisplay()).setNextDisplayable((Displayable) this);
        } else if (command == CMD_OFFLINE) {
            goOffline();
        } else if (command == CMD_EXIT) {
            stopTimers();
            Settings.save();
            Talk.instance.notifyDestroyed();
        } else if (command >= 20 && command < 50) {
            onChatCommand(command);
        } else if (command >= 50 && command < 80) {
            onMucCommand(command);
        } else if (command >= 80 && command < 110) {
            onServicesCommand(command);
        } else if (command >= 110 && command < 140) {
            onFilesCommand(command);
        } else if (command >= 140 && command < 150) {
            onGoogleCommand(command);
        } else if (command >= 150 && command < 200) {
            onOperatorCommand(command);
        } else if (command == CMD_CAPTCHA) {
            captchaToken = captchaScreen.getName();
            captchaAnswer = captchaScreen.getInput();
            Talk.showMessage(Strings.get(196), "", 255, 3);
            connectSession();
        } else {
            super.onCommand(command);
        }
    }

    // ---------------------------------------------------------------- roster

    public final void onRosterLoaded(Hashtable aRoster) {
        roster = aRoster;
        rebuildTabs();
    }

    public final void onContactUpdate(GroupInfo contact) {
        roster.put(contact.groupName, contact);
        if (isShown(contact)) {
            contactList.updateContact(contact);
        } else {
            contactList.removeContact(contact);
        }
        refresh();
    }

    private boolean isShown(GroupInfo contact) {
        return Settings.showOffline || contact.priority != 0;
    }

    public final void rebuildTabs() {
        contactList.clear();
        Enumeration e = roster.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            if (isShown(contact)) {
                contactList.addContact(contact);
            }
        }
        refresh();
    }
    // END section core

    // BEGIN section chat
    // ---------------------------------------------------------------- chat and contacts

    public final void onChatMessage(String from, String body) {
    }

    public final void onMessageError(String from, String text) {
    }

    public final void onComposing(String from) {
    }

    public final void onActive(String from) {
    }

    public final void onSubscriptionRequest(GroupInfo contact) {
    }

    // ---------------------------------------------------------------- tabs

    public final void setupMainTabs() {
        infoBar.clear();
        infoBar.addTab(Strings.get(141), ImageCache.getImage(32), null, 0);
        infoBar.selectItem(0);
        setInfoBarVisible(Settings.showTabs);
        refresh();
    }

    public final void setTabsVisible(boolean visible) {
        setInfoBarVisible(visible);
    }

    public final void updateChatViews() {
        refresh();
    }

    public final void setChatsActive(boolean wordWrap) {
        refresh();
    }

    // section commands and menu entries
    private static final int CMD_OPEN_CHAT = 20;

    private void onChatCommand(int command) {
    }

    private void addChatMenu(MenuBar menu) {
    }
    // END section chat

    // BEGIN section muc
    // ---------------------------------------------------------------- group chat

    public final void onGroupchatMessage(String from, String body, String stamp, String subject) {
    }

    public final void onRoomPresence(String room, GroupInfo occupant, int action, String reason) {
    }

    public final void onRoomError(String from, String code, String text) {
    }

    public final void onMemberList(String room, Hashtable members) {
    }

    public final void onRoomConfigForm(String room, XmlParser form) {
    }

    // section commands and menu entries
    private void onMucCommand(int command) {
    }

    private void addMucMenu(MenuBar menu) {
    }
    // END section muc

    // BEGIN section services
    // ---------------------------------------------------------------- services and vCard

    public final void onDiscoItems(String from, Vector items) {
    }

    public final void onDiscoItemsError(String from, XmlParser error) {
    }

    public final void onDiscoInfo(Vector identities, Hashtable features) {
    }

    public final void onDiscoInfoError(String from, XmlParser error) {
    }

    public final void onDiscoInfoRequest(String from, String id) {
    }

    public final void onRegisterForm(String from, XmlParser query) {
    }

    public final void onRegisterFormError(String from, XmlParser error) {
    }

    public final void onRegisterError(String from, XmlParser error) {
    }

    public final void onCommandResult(String from, XmlParser command) {
    }

    public final void onCommandError(String from, XmlParser error) {
    }

    public final void onSearchForm(String from, XmlParser query) {
    }

    public final void onSearchFormError(String from, XmlParser error) {
    }

    public final void onSearchResult(String from, XmlParser query) {
    }

    public final void onSearchError(String from, XmlParser error) {
    }

    public final void onVCard(String from, XmlParser vcard) {
    }

    public final void onVCardError(String from, XmlParser error) {
    }

    public final void onRawIqError(String from, XmlParser error) {
    }

    // section commands and menu entries
    private void onServicesCommand(int command) {
    }

    private void addServicesMenu(MenuBar menu) {
    }
    // END section services

    // BEGIN section files
    // ---------------------------------------------------------------- file transfer

    public final void onFileOffer(String from, String id, XmlParser si) {
    }

    public final void onFileOfferAccepted(String from, String sid, XmlParser si) {
    }

    public final void onIbbOpen(String from, String id, XmlParser open) {
    }

    public final void onIbbOpened(String sid) {
    }

    public final void onIbbData(String from, String id, XmlParser data, boolean isIq) {
    }

    public final void onIbbClose(String from, String id, XmlParser close) {
    }

    public final void onTransferError(String sid, XmlParser error) {
    }

    // section commands and menu entries
    private void onFilesCommand(int command) {
    }

    private void addFilesMenu(MenuBar menu) {
    }
    // END section files

    // BEGIN section google
    // ---------------------------------------------------------------- shared status

    public final void onSharedStatusUpdate() {
    }

    // section commands and menu entries
    private void onGoogleCommand(int command) {
    }

    private void addGoogleMenu(MenuBar menu) {
    }
    // END section google

    // BEGIN section operator
    // ---------------------------------------------------------------- operator services

    public final void onTransportRosterLoaded(String transport) {
    }

    public final void onTransportError(String from, XmlParser error) {
    }

    public final void onSessionInitiate(String sessionId, String from, GroupInfo contact) {
    }

    public final void onGatewayMessage(String text) {
    }

    // section commands and menu entries
    private void onOperatorCommand(int command) {
    }

    private void addOperatorMenu(MenuBar menu) {
    }
    // END section operator

    public final void onBackPressed() {
    }
}
