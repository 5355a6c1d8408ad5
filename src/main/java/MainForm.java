/*
 * Runs the main screen: a tab bar whose optional first tab shows the contact list and whose other
 * tabs each hold one chat or room, with one JabberStanzaHandler at a time carrying the session.
 * The handler calls back into the public on* methods, which update the roster, chats, rooms, file
 * transfers and service screens kept in fields here. User actions arrive as numeric commands that
 * onCommand sends either to its own branches or, by range, to the section handlers for chats,
 * rooms, services, files, shared status and operator services. Many commands open a screen and
 * store it in a field that the follow-up command reads back, so a follow-up assumes its opening
 * command ran first. Traffic counters move from the handler into Settings on disconnect, going
 * offline, exit and reset.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The main screen: a tab strip with the contact list first and one tab per open chat. It owns the
 * XMPP session and takes every callback of it.
 */
final class MainForm extends TextEditCanvas {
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
    private static final int CMD_SEARCH = 14;
    private static final int CMD_SEARCH_ON = 15;
    private static final int CMD_SEARCH_OFF = 16;

    /**
     * The current session handler. connectSession swaps in a new one when its engine state is -2,
     * and every method here, GatewayLink's thread included, reads this field afresh instead of
     * keeping its own handler.
     */
    private JabberStanzaHandler xmpp;
    /**
     * Holds the contact rows, the group headers and the popup message rows; it is the body
     * whenever no chat tab is selected.
     */
    private ContactList contactList;
    /**
     * Bare JID to GroupInfo. onRosterLoaded replaces the whole map; onContactUpdate, the
     * refused-subscription path and GatewayLink change single entries.
     */
    private Hashtable roster = new Hashtable();

    // own presence
    private int presenceLevel = 1;
    /**
     * presenceLevel and this priority go out with every setPresence sent from the status and
     * shared-status commands and from onConnected; the gateway command sends the engine's own
     * values instead.
     */
    private int presencePriority = 0;

    // true once a session was established, for Settings.autoReconnect "default"
    private boolean wasConnected = false;
    /**
     * Non-null only while a reconnect is scheduled; stopReconnect cancels and clears it, so going
     * offline or connecting by hand cannot be followed by a stale retry.
     */
    private Timer reconnectTimer;

    /**
     * The captcha token and typed answer from CMD_CAPTCHA; connectSession passes them to open and
     * then clears both, so only the attempt right after the captcha carries them.
     */
    private String captchaToken = "";
    private String captchaAnswer = "";
    /**
     * Both screens are kept so their follow-up commands (CMD_CAPTCHA, CMD_STATUS_SET) can read
     * what the user entered.
     */
    private InputPromptScreen captchaScreen;
    private NumericSettingsScreen statusScreen;

    /**
     * The contact list is built before setupMainTabs so a body exists when the tabs are selected,
     * and relayout runs last to size it. No session is opened here; that waits for connectSession.
     */
    public MainForm(Display display) {
        super(display);
        xmpp = new JabberStanzaHandler(this);
        // the contact list is the body, as in RosterForm; relayout sizes it
        contactList = new ContactList(this, getWidth(), getHeight(), CMD_OPEN_CHAT);
        body = contactList;
        // Each setValue pairs a number of the search field with a command of this form, and
        // onCommand handles all three of them; each chat's input field is set up the same way in
        // getChat.
        contactList.getSearchField().setValue(12, CMD_SEARCH);
        contactList.getSearchField().setValue(15, CMD_SEARCH_ON);
        contactList.getSearchField().setValue(16, CMD_SEARCH_OFF);
        addSoftKeyCommand(CMD_MENU, 43, 1);
        addSoftKeyCommand(CMD_STATUS, 256, 2);
        setupMainTabs();
        setTitle(Settings.username);
        relayout();
    }

    // ---------------------------------------------------------------- session

    public final void connectSession() {
        // A scheduled reconnect is cancelled first so it cannot open a second session on top of
        // this one.
        stopReconnect();
        // A handler in state -2 is not reused: a fresh one takes its place before open is called.
        if (xmpp.getEngineState() == -2) {
            xmpp = new JabberStanzaHandler(this);
        }
        xmpp.open(Settings.account, Settings.username, Settings.password, Settings.cookie, Settings.connectionType,
                Settings.host, Settings.port, captchaToken, captchaAnswer, false, Settings.compression);
        captchaToken = "";
        captchaAnswer = "";
    }

    /**
     * Leaves the session at the user's request. wasConnected is cleared so that retryConnect in
     * "default" mode would not try again, and a StartForm is opened with this form as its next
     * displayable.
     */
    public final void goOffline() {
        stopReconnect();
        wasConnected = false;
        // shutdown closes the streams before onDisconnected could count them
        saveTraffic();
        xmpp.shutdown();
        Talk.hideMessage();
        new StartForm(getDisplay()).setNextDisplayable(this);
    }

    /**
     * Cancels any reconnect and, unless the engine is already in state -2, shuts the session down;
     * the exit command calls it after saving traffic.
     */
    public final void stopTimers() {
        stopReconnect();
        if (xmpp.getEngineState() != -2) {
            xmpp.shutdown();
        }
    }

    private void stopReconnect() {
        if (reconnectTimer != null) {
            // An error from cancel is ignored; the timer is dropped either way.
            try {
                reconnectTimer.cancel();
            } catch (Throwable t) {
            }
            reconnectTimer = null;
        }
    }

    /**
     * Sends the first presence of the session with the stored level and priority, using the saved
     * custom text when there is one and otherwise the engine's current status message. The title
     * then shows the full JID, and setNextDisplayable(null) is the same call the dialog commands
     * here use to come back to this form.
     */
    public final void onConnected() {
        wasConnected = true;
        Talk.hideMessage();
        xmpp.setPresence(presenceLevel, Settings.customStatusText.length() > 0 ? Settings.customStatusText : xmpp.getStatusMessage(), presencePriority);
        setTitle(xmpp.getJid());
        setNextDisplayable(null);
    }

    // the session's traffic goes into the stored counters
    private void saveTraffic() {
        // Adds the handler's counters to the stored totals and then zeroes the handler's, so a
        // second call in a row adds nothing: e.g. 1200 bytes received, the first call adds 1200
        // and resets, a following call adds 0. goOffline and exit call it before shutdown and
        // onDisconnected calls it again.
        Settings.inCounter += xmpp.getBytesReceived();
        Settings.outCounter += xmpp.getBytesSent();
        Settings.uncompressedInCounter += xmpp.getUncompressedBytesReceived();
        Settings.uncompressedOutCounter += xmpp.getUncompressedBytesSent();
        xmpp.resetCounters();
        Settings.save();
    }

    /**
     * Traffic is saved first, then every roster entry is set to presence 0 and the list rebuilt.
     * With showOffline off this leaves only roster contacts whose chat is open under mixChatTabs,
     * chats of senders outside the roster, and the popup rows.
     */
    public final void onDisconnected() {
        saveTraffic();
        // every contact goes offline until the next session reports it
        Enumeration e = roster.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            contact.presence = 0;
        }
        rebuildTabs();
    }

    public final void retryConnect() {
        // "never" stops at the offline screen; "default" retries a session that was up, "always"
        // retries every failure
        if (Settings.autoReconnect.equals("always") || (Settings.autoReconnect.equals("default") && wasConnected)) {
            Talk.showMessage(Strings.get(196), "", 255, 3);
            // The retry comes 5000 ms later as the CMD_RECONNECT action, which onTimer turns into
            // connectSession; the timer is kept so stopReconnect can cancel it.
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new DelayedTask(this, CMD_RECONNECT), 5000);
        } else {
            Talk.hideMessage();
            new StartForm(getDisplay()).setNextDisplayable(this);
        }
    }

    /**
     * Opens the account screen with message 417 shown in red and a StartForm as its next
     * displayable; because fromSettings is false, saving there calls Talk.showMainForm.
     */
    public final void showRegistrationPrompt() {
        Talk.hideMessage();
        // a refused token is not offered again
        Settings.cookie = "";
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

    /**
     * The token is stored as Settings.cookie and handed to open by every later connectSession;
     * AlertForm clears it when the account type or user name changes, and showRegistrationPrompt
     * clears it when it is refused.
     */
    public final void setSecret(String token) {
        Settings.cookie = token;
        Settings.save();
    }

    /**
     * The captcha token travels as the prompt's name, and CMD_CAPTCHA reads it back with getName
     * together with the typed answer.
     */
    public final void showCaptcha(String token, Image image) {
        Talk.hideMessage();
        captchaScreen = new InputPromptScreen(getDisplay(), token, image, this, CMD_CAPTCHA);
        captchaScreen.setNextDisplayable(new StartForm(getDisplay()));
    }

    public final void onPause() {
        Settings.save();
    }

    /**
     * Setting the current displayable to itself and repainting brings the screen back after the
     * application resumes.
     */
    public final void onResume() {
        getDisplay().setCurrent(getDisplay().getCurrent());
        refresh();
    }

    /**
     * The reconnect timer's one action. The timer is not cleared here; connectSession's
     * stopReconnect cancels and drops it.
     */
    public final void onTimer(int action) {
        if (action == CMD_RECONNECT) {
            Talk.showMessage(Strings.get(196), "", 255, 3);
            connectSession();
        } else {
            super.onTimer(action);
        }
    }

    // ---------------------------------------------------------------- commands

    public final void onCommand(int command) {
        // The menu is emptied and rebuilt on every press: each section adds only what suits the
        // current tab, selection and engine state, and the fixed entries follow, so the menu
        // always matches the present state.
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
        } else if (command == CMD_STATUS && Settings.account.equals(AlertForm.GOOGLE)) {
            // a Google account's status is one of its shared status lists
            onGoogleCommand(CMD_SHARED_STATUS);
        } else if (command == CMD_STATUS) {
            // The status screen starts from the stored level and the engine's current text and
            // priority; CMD_STATUS_SET reads the level, the number and the text back from it.
            statusScreen = new NumericSettingsScreen(getDisplay(), this, CMD_STATUS_SET, presenceLevel,
                    xmpp.getStatusMessage(), xmpp.getPresencePriority());
            statusScreen.setNextDisplayable(this);
        } else if (command == CMD_STATUS_SET) {
            presenceLevel = statusScreen.getLevel();
            presencePriority = statusScreen.getNumber();
            // The typed text becomes the custom status that onConnected sends again at the start
            // of every later session.
            Settings.customStatusText = statusScreen.getText();
            Settings.save();
            xmpp.setPresence(presenceLevel, Settings.customStatusText, presencePriority);
            setNextDisplayable(null);
        } else if (command == CMD_TRAFFIC) {
            // in/outCounter count the bytes on the wire, compressed when compression is on
            new InfoForm(getDisplay(), this, CMD_TRAFFIC_RESET, Settings.uncompressedInCounter + xmpp.getUncompressedBytesReceived(),
                    Settings.uncompressedOutCounter + xmpp.getUncompressedBytesSent(), Settings.dateCounter,
                    Settings.inCounter + xmpp.getBytesReceived(),
                    Settings.outCounter + xmpp.getBytesSent()).setNextDisplayable(this);
        } else if (command == CMD_TRAFFIC_RESET) {
            // The handler's counters are zeroed too, so bytes of the running session from before
            // the reset are not added later by saveTraffic; the reset day becomes dateCounter.
            xmpp.resetCounters();
            Settings.inCounter = 0;
            Settings.outCounter = 0;
            Settings.uncompressedInCounter = 0;
            Settings.uncompressedOutCounter = 0;
            Settings.dateCounter = AppUtils.currentDate();
            Settings.save();
            setNextDisplayable(null);
        } else if (command == CMD_SETTINGS) {
            new SettingsMenuScreen(getDisplay()).setNextDisplayable(this);
        } else if (command == CMD_ERROR_LOG) {
            Talk.errorLog.setNextDisplayable(this);
        } else if (command == CMD_ABOUT) {
            new AboutForm(getDisplay()).setNextDisplayable(this);
        } else if (command == CMD_OFFLINE) {
            goOffline();
        } else if (command == CMD_EXIT) {
            // Same order as goOffline: traffic is saved, then stopTimers shuts the session, then
            // the application ends.
            saveTraffic();
            stopTimers();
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
        } else if (command == CMD_SEARCH) {
            // The text is lowercased and passed to findContact; a found index is selected, no
            // match keeps the selection, and an empty field does nothing at all, not even a
            // repaint.
            String text = contactList.getSearchField().getString();
            if (text.length() > 0) {
                int index = contactList.findContact(text.toLowerCase());
                if (index >= 0) {
                    contactList.selectItem(index);
                }
                refresh();
            }
        } else if (command == CMD_SEARCH_ON) {
            // The cursor blinks only while the search field is in use; leaving it stops the blink.
            setBlinkEnabled(true);
            startBlink();
        } else if (command == CMD_SEARCH_OFF) {
            setBlinkEnabled(false);
            stopBlink();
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
        // The loaded map replaces the roster outright, so entries put in the old map before it
        // arrived are dropped.
        roster = aRoster;
        rebuildTabs();
    }

    public final void onContactUpdate(GroupInfo contact) {
        roster.put(contact.jid, contact);
        if (Settings.showGroups || Settings.showIMGroups) {
            // the group headers are laid out with the whole list
            rebuildTabs();
        } else if (isShown(contact)) {
            // Without group headers one row is enough: a contact isShown accepts is updated in
            // place, and one it rejects is taken out of the list.
            contactList.updateContact(contact);
        } else {
            contactList.removeContact(contact);
        }
        refresh();
    }

    // an offline contact is listed with "show offline", or while its chat is open when chats are
    // in the contact list
    private boolean isShown(GroupInfo contact) {
        return Settings.showOffline || contact.presence != 0 || (Settings.mixChatTabs && chats.containsKey(contact.jid));
    }

    public final void rebuildTabs() {
        // The selected contact is remembered before its row is removed, so afterwards the same
        // contact is selected again, not the same index; a contact no longer listed gets no
        // selection call.
        GroupInfo selected = contactList.getSelectedContact();
        // the popup rows stay; the contact and header rows are laid out anew
        for (int i = contactList.getItemCount2() - 1; i >= 0; i--) {
            if (!(contactList.getItem(i) instanceof PopupMessageItem)) {
                contactList.removeItem(i);
            }
        }
        Enumeration e = roster.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            if (isShown(contact)) {
                contactList.addContact(contact);
            }
        }
        // the chats of senders outside the roster; rooms are not contacts
        e = chatContacts.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            if (Settings.mixChatTabs && !roster.containsKey(contact.jid) && !rooms.containsKey(contact.jid)) {
                contactList.addContact(contact);
            }
        }
        contactList.addGroupHeaders();
        int index = selected == null ? -1 : contactList.getContactIndex(selected);
        if (index >= 0) {
            contactList.selectItem(index);
        }
        // the contacts tab follows Settings.showTabContacts
        if (Settings.showTabContacts != (infoBar.getTabIndex(Strings.get(141), null) >= 0)) {
            setupMainTabs();
        }
        refresh();
    }

    // typing on the contact list searches it (RosterForm's keys); the arrows, fire and the soft
    // keys leave the search
    protected final void keyPressed(int key) {
        if (body == contactList && !menuOpen) {
            // The raw key is mapped for the platform first. UP, DOWN, FIRE and the mapped codes
            // -13, -6 and -7 leave search mode, LEFT and RIGHT change nothing, and every other key
            // starts a search.
            int mappedKey = mapKeyCode(key, this, Talk.platformCode);
            if (mappedKey == Canvas.UP || mappedKey == Canvas.DOWN || mappedKey == Canvas.FIRE || mappedKey == -13
                    || mappedKey == -6 || mappedKey == -7) {
                contactList.setSearchMode(false);
            } else if (mappedKey != Canvas.LEFT && mappedKey != Canvas.RIGHT) {
                contactList.setSearchMode(true);
            }
        }
        // The key always reaches the parent afterwards, so the list already has its search mode
        // when it handles the key.
        super.keyPressed(key);
    }

    // ---------------------------------------------------------------- chat and contacts

    // open chats by bare JID: their ChatList and their contact; chatContact is the chat shown in
    // the body (null while the contact list is shown, whose body is kept in contactsBody)
    private Hashtable chats = new Hashtable();
    private Hashtable chatContacts = new Hashtable();
    private GroupInfo chatContact;
    private ContainerItem contactsBody;
    // the JID a composing notification went to and no active one since
    private String composingJid;

    // screens opened for a contact and the contact they are about
    private GroupInfo editedContact;
    private AccountEditScreen addScreen;
    private GroupListForm groupForm;
    private CommandTextBox renameBox;
    private RosterForm pickForm;

    /**
     * The sender's name is shown in red. The third argument of addMessage is true only when the
     * chat's selection was already on its last item, e.g. 10 items with index 9 selected gives 9
     * >= 9, while index 4 gives false.
     */
    public final void onChatMessage(String from, String text) {
        GroupInfo contact = getChatContact(from);
        ChatList chat = getChat(contact);
        chat.addMessage(contact.name + ": ", text, chat.getSelectedIndex2() >= chat.getItemCount2() - 1, 0xCC0000,
                getTitleFont(), 0x000000, chat.getFont());
        // a message from a chat not shown pops up over the list that is
        if (contact != chatContact) {
            ((PopupList) (chatContact == null ? contactList : body)).addPopupMessage(text, CMD_OPEN_CHAT, contact, false);
            // Popups and messages in the shown chat use separate vibrate and volume settings.
            signal(Settings.vibratePopup, Settings.volumePopup);
        } else {
            signal(Settings.vibrateChat, Settings.volumeChat);
        }
        refresh();
    }

    // an incoming message's signal: a vibration, and a tone at the volume (0 to 100; 0 is silent)
    private void signal(boolean vibrate, int volume) {
        if (vibrate) {
            getDisplay().vibrate(300);
        }
        if (volume > 0) {
            // A failing tone is only logged; the message has already been added.
            try {
                // note 72 (C5) for 200 ms
                Manager.playTone(72, 200, volume);
            } catch (Throwable t) {
                AppUtils.logError(t, "MainForm::signal");
            }
        }
    }

    /**
     * An error for a JID with no chat opens one, with its tab, to show the text.
     */
    public final void onMessageError(String from, String text) {
        getChat(getChatContact(from)).setErrorText(text);
        refresh();
    }

    /**
     * Unlike messages, typing notifications never open a chat: only an existing chat gets the icon
     * and the hint.
     */
    public final void onComposing(String from) {
        ChatList chat = (ChatList) chats.get(XmppEngine.toBareJid(from));
        if (chat != null) {
            chat.setImage(ImageCache.getImage(33));
            chat.setHint(getChatContact(from).name + " " + Strings.get(433));
            refresh();
        }
    }

    /**
     * Clears what onComposing set, and again only for a chat that already exists.
     */
    public final void onActive(String from) {
        ChatList chat = (ChatList) chats.get(XmppEngine.toBareJid(from));
        if (chat != null) {
            chat.setImage(null);
            chat.setHint("");
            refresh();
        }
    }

    /**
     * The contact is kept in editedContact for CMD_AUTH_YES or CMD_AUTH_NO, the two commands given
     * to the LoginForm.
     */
    public final void onSubscriptionRequest(GroupInfo contact) {
        editedContact = contact;
        new LoginForm(getDisplay(), this, contact.jid, CMD_AUTH_YES, CMD_AUTH_NO).setNextDisplayable(this);
    }

    // the roster entry of a JID, or a new one for a sender outside the roster
    private GroupInfo getChatContact(String from) {
        // chatContacts is looked up first, so a sender who got a stranger's entry keeps it while
        // the chat is open, even after the roster gains the JID.
        String jid = XmppEngine.toBareJid(from);
        GroupInfo contact = (GroupInfo) chatContacts.get(jid);
        if (contact == null) {
            contact = (GroupInfo) roster.get(jid);
        }
        if (contact == null) {
            // A stranger's entry uses the bare JID as its name and keeps the full sender address
            // in text, which CMD_FILE_CHOSEN uses as the file offer's target; it is only stored
            // once getChat opens a chat with it.
            contact = new GroupInfo();
            contact.jid = jid;
            contact.name = jid;
            contact.text = from;
        }
        return contact;
    }

    // the contact's chat; a new one gets its tab
    private ChatList getChat(GroupInfo contact) {
        // A new chat is entered in chats and chatContacts under the same bare JID and given a tab;
        // selectTab then puts the selection back on the tab being shown, so a chat opened by an
        // incoming message does not take over the screen.
        ChatList chat = (ChatList) chats.get(contact.jid);
        if (chat == null) {
            chat = new ChatList(this, getWidth(), getHeight(), Settings.chatWordWrap);
            // The input field's values 12 and 5 are bound to CMD_TYPED and CMD_SEND; getRoomChat
            // binds 5 to CMD_ROOM_SEND afterwards for a room.
            chat.getInputField().setValue(12, CMD_TYPED);
            chat.getInputField().setValue(5, CMD_SEND);
            // The edit box starts shown unless hideEditBox is set; CMD_TYPED shows it as soon as
            // it holds text.
            chat.setSearchMode(!Settings.hideEditBox);
            chats.put(contact.jid, chat);
            chatContacts.put(contact.jid, contact);
            infoBar.addTab(contact.name, null, contact, 1);
            selectTab();
            // chats in the contact list: one with a contact not listed lists it
            if (Settings.mixChatTabs && contactList.getContactIndex(contact) < 0 && !rooms.containsKey(contact.jid)) {
                rebuildTabs();
            }
        }
        return chat;
    }

    /**
     * Creates the chat when needed, then selects its tab, found by the contact's name and the
     * contact itself.
     */
    private void openChat(GroupInfo contact) {
        getChat(contact);
        infoBar.selectItem(infoBar.getTabIndex(contact.name, contact));
    }

    // ---------------------------------------------------------------- tabs

    public final void setupMainTabs() {
        // Recreates every tab: the contacts tab when enabled, then one per entry in chatContacts,
        // rooms included, in the Hashtable's order. It then selects the tab of the shown chat, or
        // the contacts tab while no chat is shown.
        infoBar.clear();
        if (Settings.showTabContacts) {
            infoBar.addTab(Strings.get(141), ImageCache.getImage(32), null, 0);
        }
        Enumeration e = chatContacts.elements();
        while (e.hasMoreElements()) {
            GroupInfo contact = (GroupInfo) e.nextElement();
            infoBar.addTab(contact.name, null, contact, 1);
        }
        infoBar.selectItem(infoBar.getTabIndex(chatContact == null ? Strings.get(141) : chatContact.name, chatContact));
        setInfoBarVisible(Settings.showTabs);
        refresh();
    }

    public final void setTabsVisible(boolean visible) {
        setInfoBarVisible(visible);
    }

    // the contact list and the chats keep their own font sizes
    public final void refreshTheme() {
        super.refreshTheme();
        contactList.setFont(Talk.getFont(Settings.rosterFontSize));
        updateChatViews();
    }

    public final void updateChatViews() {
        Enumeration e = chats.elements();
        while (e.hasMoreElements()) {
            ChatList chat = (ChatList) e.nextElement();
            chat.setFont(Talk.getFont(Settings.chatFontSize));
            // the keyboard type may have changed: rebuild the input modes
            chat.getInputField().setFlags(chat.getInputField().getFlags());
            // A chat keeps its edit box shown while it holds unsent text, even when hideEditBox is
            // on.
            chat.setSearchMode(!Settings.hideEditBox || chat.getInputField().getString().length() > 0);
        }
        relayout();
        refresh();
    }

    public final void setChatWordWrap(boolean wordWrap) {
        Enumeration e = chats.elements();
        while (e.hasMoreElements()) {
            ((ChatList) e.nextElement()).setWordWrap(wordWrap);
        }
        refresh();
    }

    // a tab switch shows the contact list or that tab's chat in the body
    public final void selectionChanged(FormHost source) {
        if (source != infoBar) {
            return;
        }
        MenuItem tab = (MenuItem) infoBar.getItem(infoBar.getSelectedIndex2());
        GroupInfo contact = tab == null ? null : tab.getSource();
        // The contact list body is saved only when leaving it, so switching from one chat to
        // another cannot overwrite it with a chat.
        if (chatContact == null) {
            contactsBody = body;
        }
        chatContact = contact;
        // A tab without a source contact is the contacts tab; any other tab shows the chat stored
        // under its contact's JID.
        body = contact == null ? contactsBody : (ContainerItem) chats.get(contact.jid);
        if (contact != null) {
            // Showing a chat removes that contact's popup from the contact list; popups in other
            // lists stay.
            contactList.removePopupMessage(contact);
        }
        relayout();
        refresh();
    }

    // keeps the tab of the chat shown (or the contacts tab) selected after tabs were added
    private void selectTab() {
        infoBar.setSelectedIndex(infoBar.getTabIndex(chatContact == null ? Strings.get(141) : chatContact.name, chatContact), false);
    }

    // the chat's input takes the inserted symbols and the chosen input method
    public final TextEditable getActiveEditor() {
        return chatContact == null ? super.getActiveEditor() : ((ChatList) body).getInputField();
    }

    // section commands and menu entries
    private static final int CMD_OPEN_CHAT = 20;
    private static final int CMD_SEND = 21;
    private static final int CMD_TYPED = 22;
    private static final int CMD_CLOSE_CHAT = 23;
    private static final int CMD_PICK_CHAT = 24;
    private static final int CMD_PICKED = 25;
    private static final int CMD_ADD_CONTACT = 26;
    private static final int CMD_ADD_DONE = 27;
    private static final int CMD_MOVE = 28;
    private static final int CMD_MOVE_DONE = 29;
    private static final int CMD_RENAME = 30;
    private static final int CMD_RENAME_DONE = 31;
    private static final int CMD_REMOVE = 32;
    private static final int CMD_AUTH_YES = 33;
    private static final int CMD_AUTH_NO = 34;
    private static final int CMD_CHAT_BACK = 35;

    private void onChatCommand(int command) {
        if (command == CMD_OPEN_CHAT) {
            // a contact row, or a message popup in the list shown
            GroupInfo contact = chatContact == null ? contactList.getSelectedEntry() : ((ChatList) body).getSelectedContact();
            if (contact != null) {
                openChat(contact);
            }
        } else if (command == CMD_SEND && chatContact != null) {
            ChatList chat = (ChatList) body;
            String text = chat.getInputField().getString();
            // Blank text is never sent, and the own line is added and the box cleared only when
            // sendChatMessage reports success, so after a failed send the text stays in the box.
            if (text.trim().length() > 0 && xmpp.sendChatMessage(chatContact.jid, text)) {
                // the message carries the active state
                composingJid = null;
                // The own line is labelled with the local part of the own JID and shown in blue.
                chat.addMessage(AppUtils.getLocalPart(xmpp.getJid()) + ": ", text, true, 0x0000CC, getTitleFont(), 0x000000,
                        chat.getFont());
                chat.addSentMessage(System.currentTimeMillis());
                chat.getInputField().setString("");
                chat.setSearchMode(!Settings.hideEditBox);
            }
        } else if (command == CMD_TYPED && chatContact != null) {
            // Text in the box forces the edit box visible; emptying the box does not hide it here.
            boolean typed = ((ChatList) body).getInputField().getString().length() > 0;
            if (typed) {
                ((ChatList) body).setSearchMode(true);
            }
            // A notification goes out only when typing changes against composingJid, and never for
            // a room: typing "h" then "i" sends one composing, and emptying the box afterwards
            // sends one active.
            if (Settings.sendTyping && !rooms.containsKey(chatContact.jid) && typed != chatContact.jid.equals(composingJid)) {
                if (typed) {
                    composingJid = chatContact.jid;
                    xmpp.sendComposing(composingJid);
                } else {
                    composingJid = null;
                    xmpp.sendActive(chatContact.jid);
                }
            }
        } else if (command == CMD_CLOSE_CHAT && chatContact != null) {
            // The tab is removed and tab 0 selected before the maps forget the chat; rebuildTabs
            // then drops the contact from the list when the open chat under mixChatTabs was all
            // that kept it listed.
            infoBar.removeItem(infoBar.getTabIndex(chatContact.name, chatContact));
            chats.remove(chatContact.jid);
            chatContacts.remove(chatContact.jid);
            infoBar.selectItem(0);
            rebuildTabs();
        } else if (command == CMD_PICK_CHAT) {
            // The picker lists the roster and answers with CMD_PICKED; with nothing picked
            // CMD_PICKED only returns to this form.
            pickForm = new RosterForm(getDisplay(), Strings.get(143), roster, this, CMD_PICKED, true);
            pickForm.setNextDisplayable(this);
        } else if (command == CMD_PICKED) {
            setNextDisplayable(null);
            if (pickForm.getSelected() != null) {
                openChat(pickForm.getSelected());
            }
        } else if (command == CMD_ADD_CONTACT) {
            // The add screen is given the roster's present group names; CMD_ADD_DONE reads the
            // type, ID, status message and group back from it.
            addScreen = new AccountEditScreen(getDisplay(), this, CMD_ADD_DONE, getGroups());
            addScreen.setNextDisplayable(this);
        } else if (command == CMD_ADD_DONE) {
            String group = addScreen.getGroup();
            // Choosing the entry labelled by string 250 adds the contact without a group.
            xmpp.addContactWithGroup(getNewContactJid(), addScreen.getStatusMessage(),
                    group.equals(Strings.get(250)) ? "" : group);
            setNextDisplayable(null);
        } else if (command == CMD_MOVE) {
            // Move, rename and remove act on the contact list's selection; addChatMenu offers them
            // only while no chat is shown and a contact is selected.
            editedContact = contactList.getSelectedContact();
            groupForm = new GroupListForm(getDisplay(), this, CMD_MOVE_DONE, getGroups(), editedContact.group);
            groupForm.setNextDisplayable(this);
        } else if (command == CMD_MOVE_DONE) {
            String group = groupForm.getSelectedTitle();
            // "NOGROUP" from the group list means no group and is sent as an empty group name.
            xmpp.setRosterItem(editedContact.jid, editedContact.name, group.equals("NOGROUP") ? "" : group);
            setNextDisplayable(null);
        } else if (command == CMD_RENAME) {
            editedContact = contactList.getSelectedContact();
            renameBox = new CommandTextBox(this, getDisplay(), Strings.get(14), editedContact.name);
            renameBox.addMenuCommandById(CMD_RENAME_DONE, 6, 4);
            renameBox.addMenuCommandById(CMD_CHAT_BACK, 4, 2);
            renameBox.show(this);
        } else if (command == CMD_RENAME_DONE) {
            // An empty new name leaves the contact unchanged; the box closes either way.
            if (renameBox.getString().length() > 0) {
                xmpp.setRosterItem(editedContact.jid, renameBox.getString(), editedContact.group);
            }
            setNextDisplayable(null);
        } else if (command == CMD_REMOVE) {
            // the server's roster push takes the contact out of the list
            xmpp.unsubscribeContact(contactList.getSelectedContact().jid);
        } else if (command == CMD_AUTH_YES || command == CMD_AUTH_NO) {
            editedContact.compressed = false;
            if (command == CMD_AUTH_YES) {
                xmpp.sendSubscribed(editedContact.jid);
            } else {
                xmpp.sendUnsubscribed(editedContact.jid);
                // a refused stranger leaves no entry behind
                if (editedContact.subscription == 0) {
                    xmpp.removeRosterItem(editedContact.jid);
                    roster.remove(editedContact.jid);
                    contactList.removeContact(editedContact);
                }
            }
            setNextDisplayable(null);
        } else if (command == CMD_CHAT_BACK) {
            setNextDisplayable(null);
        }
    }

    // the roster's group names, each once
    private Vector getGroups() {
        Vector groups = new Vector();
        Enumeration e = roster.elements();
        while (e.hasMoreElements()) {
            String group = ((GroupInfo) e.nextElement()).group;
            // Empty group names add nothing and each name is added once, e.g. groups "Work", "",
            // "Work", "Home" in enumeration order give [Work, Home].
            if (group.length() > 0 && !groups.contains(group)) {
                groups.addElement(group);
            }
        }
        return groups;
    }

    // the JID of the contact typed in the add screen, by its type: phone numbers, SIP, MSN and
    // Yahoo! through the public gateways, ICQ and AIM through those of the own server
    private String getNewContactJid() {
        String type = addScreen.getAccountType();
        String id = addScreen.getUserId();
        if (type.equals("Phone number")) {
            return addScreen.getPhoneNumber() + "@gtalk2voip.com";
        } else if (type.equals("SIP phone")) {
            // The '@' of the typed address becomes '%' so the whole address fits in the local
            // part: "a@b" becomes "a%b" followed by "@" and the gateway host.
            return AppUtils.replaceAll(id, "@", "%") + "@gtalk2voip.com";
        } else if (type.equals("MSN/Live Messenger")) {
            return AppUtils.replaceAll(id, "@", "%") + "@msn.gtalk2voip.com";
        } else if (type.equals("Yahoo! Messenger")) {
            return id + "@yahoo.gtalk2voip.com";
        } else if (type.equals("Gizmo Project")) {
            return id + "@chat.gizmoproject.com";
        } else if (type.equals("ICQ")) {
            // The ICQ and AIM hosts are built from the domain of the own JID, so they follow
            // whatever server the session is on.
            return id + "@icq." + AppUtils.getDomainPart(xmpp.getJid());
        } else if (type.equals("AOL Instant Messenger")) {
            return id + "@aim." + AppUtils.getDomainPart(xmpp.getJid());
        }
        // Any other type takes the typed ID unchanged as the whole JID.
        return id;
    }

    private void addChatMenu(MenuBar menu) {
        if (chatContact != null) {
            // a room tab sends to the room and is closed by leaving it
            boolean room = rooms.containsKey(chatContact.jid);
            menu.addItemById(room ? CMD_ROOM_SEND : CMD_SEND, 167);
            menu.addItemById(COMMAND_INSERT_CHAR, 343);
            if (!room) {
                menu.addItemById(CMD_CLOSE_CHAT, 430);
            }
            return;
        }
        // With the contact list shown, the per-contact entries need a selected contact; picking a
        // chat and adding a contact are always offered.
        if (contactList.getSelectedContact() != null) {
            menu.addItemById(CMD_MOVE, 247);
            menu.addItemById(CMD_RENAME, 431);
            menu.addItemById(CMD_REMOVE, 432);
        }
        menu.addItemById(CMD_PICK_CHAT, 143);
        menu.addItemById(CMD_ADD_CONTACT, 11);
    }

    // ---------------------------------------------------------------- group chat

    // rooms by bare JID: a GroupInfo shown as a chat tab (name = room name, text = own nick,
    // label = subject, presence 0 until the room reports us in) and its occupants by full JID
    private Hashtable rooms = new Hashtable();
    /**
     * Room bare JID to a Hashtable of occupants keyed by their full room JID (room/nick); addRoom
     * creates it with the room, and leaving or a refused join drops both together.
     */
    private Hashtable occupants = new Hashtable();

    // the prompts and screens of this section and what they are about
    private CommandTextBox mucBox;
    /**
     * Where CMD_MUC_BACK returns: this form, the occupant list or the member list, as given to the
     * last openMucBox, or this form after onRoomConfigForm.
     */
    private Displayable mucBoxReturn;
    private String mucRoom;
    /**
     * CMD_KICK or CMD_BAN, remembered while the reason prompt is open.
     */
    private int mucAction;
    private RosterForm occupantForm;
    private RosterForm memberForm;
    private Hashtable memberList;
    /**
     * Never changed from 2 here: the member list is requested with it and new members get it as
     * their affiliation.
     */
    private int memberAffiliation = 2;
    private DataForm configForm;

    public final void onGroupchatMessage(String from, String text, String stamp, String subject) {
        // A message for a room neither joined here nor bookmarked to be joined again finds no room
        // and is dropped.
        GroupInfo room = getRoom(XmppEngine.toBareJid(from));
        if (room == null) {
            return;
        }
        ChatList chat = getRoomChat(room);
        String nick = AppUtils.getAfterSlash(from);
        // follow is read once, before either line is added, so a subject line added first does not
        // change whether the message after it follows.
        boolean follow = chat.getSelectedIndex2() >= chat.getItemCount2() - 1;
        if (subject.length() > 0) {
            room.label = subject;
            addRoomLine(chat, nick + " " + Strings.get(451) + ": " + subject);
        }
        if (text.length() > 0) {
            // a message from the room's history carries the time it was sent
            int t = stamp.indexOf('T');
            // A history stamp gives the five characters after 'T', e.g. a time part "12:34:56"
            // gives "[12:34] "; Math.min stops at the string's end, so a short stamp cannot throw.
            // Own messages, matched by nick, are blue and others red.
            chat.addMessage((t >= 0 ? "[" + stamp.substring(t + 1, Math.min(t + 6, stamp.length())) + "] " : "") + nick
                    + ": ", text, follow, nick.equals(room.text) ? 0x0000CC : 0xCC0000, getTitleFont(), 0x000000, chat.getFont());
            // Room popups are opt-in per bookmark, unlike private chats, and a message in the room
            // being shown never pops up.
            Room bookmark = (Room) Settings.rooms.get(room.jid);
            if (room != chatContact && bookmark != null && bookmark.popup) {
                ((PopupList) (chatContact == null ? contactList : body)).addPopupMessage(text, CMD_OPEN_CHAT, room, false);
            }
        }
        refresh();
    }

    /**
     * Action 1 adds or updates an occupant; action 3 re-keys the occupant under the new nick given
     * in reason; any other action removes it, and 4 or 5 for our own nick also clears the
     * bookmark's connect flag and opens a MessageForm at once.
     */
    public final void onRoomPresence(String roomJid, GroupInfo occupant, int action, String reason) {
        GroupInfo room = getRoom(roomJid);
        if (room == null) {
            return;
        }
        ChatList chat = getRoomChat(room);
        Hashtable list = (Hashtable) occupants.get(roomJid);
        // Our own occupant is recognised by its nick, compared with the nick kept in the room's
        // text.
        boolean self = occupant.name.equals(room.text);
        if (action == 1) {
            // The "joined" line is written only for an occupant not yet listed, so a repeated
            // presence from the same occupant just updates its entry.
            if (!list.containsKey(occupant.jid)) {
                addRoomLine(chat, occupant.name + " " + Strings.get(459));
            }
            list.put(occupant.jid, occupant);
            if (self && room.presence == 0) {
                // in: the room is kept to be joined again with the presence
                room.presence = 1;
                Room bookmark = (Room) Settings.rooms.get(roomJid);
                if (bookmark == null) {
                    bookmark = new Room();
                    bookmark.room = AppUtils.getLocalPart(roomJid);
                    bookmark.host = AppUtils.getDomainPart(roomJid);
                    Settings.rooms.put(roomJid, bookmark);
                }
                bookmark.nick = room.text;
                bookmark.connect = true;
                Settings.save();
                // Once we are in, the room's tab is selected.
                openChat(room);
            }
        } else {
            list.remove(occupant.jid);
            if (action == 3) {
                // the occupant comes back under the new nick, which is no new arrival
                list.put(roomJid + "/" + reason, occupant);
                addRoomLine(chat, occupant.name + " " + Strings.get(461) + " " + reason);
                if (self) {
                    // Our own nick change also updates room.text, so later self checks and
                    // own-message colouring use the new nick.
                    room.text = reason;
                }
                refresh();
                return;
            }
            // Strings 462 and 463 serve actions 4 and 5 and 460 every other removal; a non-empty
            // reason is appended after a colon.
            String line = occupant.name + " " + Strings.get(action == 4 ? 462 : (action == 5 ? 463 : 460))
                    + (reason.length() > 0 ? ": " + reason : "");
            addRoomLine(chat, line);
            if (self) {
                // Presence 0 and an empty occupant table mean addMucMenu offers only leave for
                // this room until our own presence arrives again.
                room.presence = 0;
                list.clear();
                if (action == 4 || action == 5) {
                    // thrown out: not joined again by itself, and told at once
                    Room bookmark = (Room) Settings.rooms.get(roomJid);
                    if (bookmark != null) {
                        bookmark.connect = false;
                        Settings.save();
                    }
                    new MessageForm(getDisplay(), room.name, line).setNextDisplayable(getDisplay().getCurrent());
                }
            }
        }
        refresh();
    }

    public final void onRoomError(String from, String code, String text) {
        GroupInfo room = getRoom(XmppEngine.toBareJid(from));
        if (room == null) {
            return;
        }
        // E.g. code "409" with text "Conflict" gives string 339 followed by " 409: Conflict";
        // empty parts are left out with their separators.
        String error = Strings.get(339) + (code.length() > 0 ? " " + code : "") + (text.length() > 0 ? ": " + text : "");
        if (room.presence == 0) {
            // the room refused to let us in
            rooms.remove(room.jid);
            occupants.remove(room.jid);
            new MessageForm(getDisplay(), room.jid, error).setNextDisplayable(getDisplay().getCurrent());
        } else {
            getRoomChat(room).setErrorText(error);
            refresh();
        }
    }

    /**
     * The received map is changed in place by the member commands and sent back whole by
     * CMD_MEMBERS_SAVE.
     */
    public final void onMemberList(String room, Hashtable members) {
        mucRoom = room;
        memberList = members;
        memberForm = new RosterForm(getDisplay(), Strings.get(453), members, this, CMD_MEMBER);
        memberForm.setNextDisplayable(this);
    }

    public final void onRoomConfigForm(String room, XmlParser form) {
        configForm = new DataForm(getDisplay(), AppUtils.getLocalPart(room), room, form, this);
        configForm.addSoftKeyCommand(CMD_CONFIG_SAVE, 6, 1);
        configForm.addSoftKeyCommand(CMD_MUC_BACK, 4, 2);
        // Back from the configuration form returns to this form through CMD_MUC_BACK.
        mucBoxReturn = this;
        configForm.setNextDisplayable(this);
    }

    // the room of a bare JID: one joined here, or one its bookmark joins again; else null
    private GroupInfo getRoom(String jid) {
        GroupInfo room = (GroupInfo) rooms.get(jid);
        Room bookmark = (Room) Settings.rooms.get(jid);
        // A bookmarked room with connect set is created again with the bookmark's nick the first
        // time the server sends anything for it.
        if (room == null && bookmark != null && bookmark.connect) {
            room = addRoom(jid, bookmark.nick);
        }
        return room;
    }

    private GroupInfo addRoom(String jid, String nick) {
        // An existing entry is reused and only its nick updated; a new room starts with presence
        // 0, its local part as name and an empty occupant table.
        GroupInfo room = (GroupInfo) rooms.get(jid);
        if (room == null) {
            room = new GroupInfo();
            room.jid = jid;
            room.name = AppUtils.getLocalPart(jid);
            room.network = 1;
            rooms.put(jid, room);
            occupants.put(jid, new Hashtable());
        }
        room.text = nick;
        return room;
    }

    // the room's chat tab; what is typed there goes to the room
    private ChatList getRoomChat(GroupInfo room) {
        // Value 5 is bound to CMD_ROOM_SEND on every call, overriding the CMD_SEND that getChat
        // sets on a new chat.
        ChatList chat = getChat(room);
        chat.getInputField().setValue(5, CMD_ROOM_SEND);
        return chat;
    }

    private void addRoomLine(ChatList chat, String line) {
        // Status lines have an empty label and are grey, and follow like messages only when the
        // selection is on the last item.
        chat.addMessage("", line, chat.getSelectedIndex2() >= chat.getItemCount2() - 1, 0x999999, chat.getFont(), 0x999999,
                chat.getFont());
    }

    // joins a room, with its recent history; the services section's DiscoForm join row calls
    // openJoinRoom with the JID it shows (a room, or a conference service)
    public final void openJoinRoom(String jid) {
        // A JID without '@' names a service: the box starts as "@" plus that JID, or plus
        // Talk.conferenceHost when it is empty, so the user types the room name before the '@'.
        // E.g. "" gives "@" plus conferenceHost and "conf" gives "@conf".
        openMucBox(CMD_JOIN_ROOM, 303, jid.indexOf('@') < 0 ? "@" + (jid.length() > 0 ? jid : Talk.conferenceHost) : jid,
                this);
    }

    private void enterRoom(String jid, String nick) {
        // The room entry exists before the join is sent, so the server's first presence finds it
        // through getRoom.
        addRoom(jid, nick);
        xmpp.joinRoomWithHistory(jid, nick, true);
    }

    /**
     * One text box serves every room prompt: okCommand tells onMucCommand which prompt was
     * answered, and back is where CMD_MUC_BACK returns.
     */
    private void openMucBox(int okCommand, int title, String text, Displayable back) {
        mucBoxReturn = back;
        mucBox = new CommandTextBox(this, getDisplay(), Strings.get(title), text);
        mucBox.addMenuCommandById(okCommand, 2, 4);
        mucBox.addMenuCommandById(CMD_MUC_BACK, 4, 2);
        mucBox.show(this);
    }

    private GroupInfo getShownRoom() {
        // Null unless the chat being shown is a room.
        return chatContact == null ? null : (GroupInfo) rooms.get(chatContact.jid);
    }

    // section commands and menu entries
    private static final int CMD_JOIN_ROOM = 50;
    private static final int CMD_JOIN_NICK = 51;
    private static final int CMD_BOOKMARKS = 52;
    private static final int CMD_BOOKMARK = 53;
    private static final int CMD_LEAVE_ROOM = 54;
    private static final int CMD_ROOM_SEND = 55;
    private static final int CMD_SUBJECT = 56;
    private static final int CMD_SUBJECT_SET = 57;
    private static final int CMD_OCCUPANTS = 58;
    private static final int CMD_OCCUPANT = 59;
    private static final int CMD_KICK = 60;
    private static final int CMD_BAN = 61;
    private static final int CMD_REASON = 62;
    private static final int CMD_MEMBERS = 63;
    private static final int CMD_MEMBER = 64;
    private static final int CMD_MEMBER_ADD = 65;
    private static final int CMD_MEMBER_ADDED = 66;
    private static final int CMD_MEMBER_REMOVE = 67;
    private static final int CMD_MEMBERS_SAVE = 68;
    private static final int CMD_CONFIG = 69;
    private static final int CMD_CONFIG_SAVE = 70;
    private static final int CMD_MUC_BACK = 71;
    private static final int CMD_JOIN_PROMPT = 72;

    private ItemListScreen bookmarkForm;

    private void onMucCommand(int command) {
        // The room being shown, or null; the commands that act on it check it before use.
        GroupInfo room = getShownRoom();
        if (command == CMD_JOIN_PROMPT) {
            openJoinRoom("");
        } else if (command == CMD_JOIN_ROOM) {
            // A bare room name gets Talk.conferenceHost appended, e.g. "lobby" becomes "lobby@"
            // plus that host.
            mucRoom = mucBox.getString();
            if (mucRoom.indexOf('@') < 0) {
                mucRoom = mucRoom + "@" + Talk.conferenceHost;
            }
            Room bookmark = (Room) Settings.rooms.get(mucRoom);
            // The nick prompt offers the bookmark's nick, else the local part of the own JID.
            openMucBox(CMD_JOIN_NICK, 262, bookmark != null ? bookmark.nick : AppUtils.getLocalPart(xmpp.getJid()),
                    this);
        } else if (command == CMD_JOIN_NICK) {
            // Back to this form before joining; the room's tab is selected once our own presence
            // arrives.
            setNextDisplayable(null);
            enterRoom(mucRoom, mucBox.getString());
        } else if (command == CMD_BOOKMARKS) {
            bookmarkForm = new ItemListScreen(getDisplay(), this, CMD_BOOKMARK);
            bookmarkForm.setTitle(Strings.get(464));
            Enumeration e = Settings.rooms.keys();
            while (e.hasMoreElements()) {
                String jid = (String) e.nextElement();
                bookmarkForm.addItem(new ListItem(jid, ImageCache.getImage(32)));
            }
            bookmarkForm.setBodyIndex(0);
            bookmarkForm.setNextDisplayable(this);
        } else if (command == CMD_BOOKMARK) {
            setNextDisplayable(null);
            String jid = bookmarkForm.getSelectedTitle();
            // An empty title joins nothing.
            if (jid.length() > 0) {
                enterRoom(jid, ((Room) Settings.rooms.get(jid)).nick);
            }
        } else if (command == CMD_LEAVE_ROOM && room != null) {
            // The bookmark's connect flag is cleared so getRoom does not create the room again,
            // the room's entries are dropped, and CMD_CLOSE_CHAT closes its tab, which works
            // because the room is still the chat being shown.
            xmpp.leaveRoom(room.jid, room.text);
            Room bookmark = (Room) Settings.rooms.get(room.jid);
            if (bookmark != null) {
                bookmark.connect = false;
                Settings.save();
            }
            rooms.remove(room.jid);
            occupants.remove(room.jid);
            onChatCommand(CMD_CLOSE_CHAT);
        } else if (command == CMD_ROOM_SEND && room != null) {
            ChatList chat = (ChatList) body;
            String text = chat.getInputField().getString();
            // the room sends the message back to every occupant, the sender too
            if (text.trim().length() > 0 && xmpp.sendGroupchatMessage(room.jid, text)) {
                chat.getInputField().setString("");
                chat.setSearchMode(!Settings.hideEditBox);
            }
        } else if (command == CMD_SUBJECT && room != null) {
            // mucRoom carries the room's JID to CMD_SUBJECT_SET, which comes back from the text
            // box.
            mucRoom = room.jid;
            openMucBox(CMD_SUBJECT_SET, 451, room.label, this);
        } else if (command == CMD_SUBJECT_SET) {
            setNextDisplayable(null);
            xmpp.setRoomSubject(mucRoom, mucBox.getString());
        } else if (command == CMD_OCCUPANTS && room != null) {
            mucRoom = room.jid;
            occupantForm = new RosterForm(getDisplay(), room.name, (Hashtable) occupants.get(mucRoom), this, CMD_OCCUPANT);
            occupantForm.setNextDisplayable(this);
        } else if (command == CMD_OCCUPANT) {
            GroupInfo occupant = occupantForm.getSelected();
            if (occupant != null) {
                // The occupant list's own menu is emptied and filled anew for every selection,
                // then opened at once.
                occupantForm.getModel().clear();
                occupantForm.getModel().addItemById(CMD_KICK, 455);
                // a ban needs the occupant's real JID, which the room may hide
                if (occupant.realJid != null) {
                    occupantForm.getModel().addItemById(CMD_BAN, 456);
                }
                occupantForm.openMenu(true, 0);
            }
        } else if (command == CMD_KICK || command == CMD_BAN) {
            mucAction = command;
            // The reason prompt goes back to the occupant list on CMD_MUC_BACK.
            openMucBox(CMD_REASON, 457, "", occupantForm);
        } else if (command == CMD_REASON) {
            GroupInfo occupant = occupantForm.getSelected();
            if (mucAction == CMD_KICK) {
                // Kick sets role 0 on the occupant's room JID; ban sets affiliation 1 on the bare
                // real JID; both pass the typed reason.
                xmpp.setOccupantRole(occupant.jid, 0, mucBox.getString());
            } else {
                xmpp.setAffiliation(mucRoom, XmppEngine.toBareJid(occupant.realJid), 1, mucBox.getString());
            }
            setNextDisplayable(null);
        } else if (command == CMD_MEMBERS && room != null) {
            // The list arrives later through onMemberList.
            xmpp.requestAffiliationList(room.jid, memberAffiliation);
        } else if (command == CMD_MEMBER) {
            memberForm.getModel().clear();
            // Add is always offered, remove only with a selected member, and save sends the whole
            // list.
            memberForm.getModel().addItemById(CMD_MEMBER_ADD, 170);
            if (memberForm.getSelected() != null) {
                memberForm.getModel().addItemById(CMD_MEMBER_REMOVE, 458);
            }
            memberForm.getModel().addItemById(CMD_MEMBERS_SAVE, 6);
            memberForm.openMenu(true, 0);
        } else if (command == CMD_MEMBER_ADD) {
            openMucBox(CMD_MEMBER_ADDED, 29, "", memberForm);
        } else if (command == CMD_MEMBER_ADDED) {
            // The typed JID is cut to its bare form and becomes key, name and text of a new member
            // with memberAffiliation; a member already under that key is replaced.
            String jid = XmppEngine.toBareJid(mucBox.getString());
            GroupInfo member = new GroupInfo();
            member.jid = jid;
            member.text = jid;
            member.name = jid;
            member.affiliation = (byte) memberAffiliation;
            memberList.put(jid, member);
            memberForm.getList().addContact(member);
            memberForm.resumeDisplay();
        } else if (command == CMD_MEMBER_REMOVE) {
            // kept in the list as "none", so that saving takes the affiliation away
            GroupInfo member = memberForm.getSelected();
            member.affiliation = 0;
            memberForm.getList().removeContact(member);
            memberForm.refresh();
        } else if (command == CMD_MEMBERS_SAVE) {
            xmpp.sendAffiliationList(mucRoom, memberList);
            setNextDisplayable(null);
        } else if (command == CMD_CONFIG && room != null) {
            xmpp.requestRoomConfig(room.jid);
        } else if (command == CMD_CONFIG_SAVE) {
            xmpp.submitRoomConfig(configForm.getAction(), configForm.toString());
            setNextDisplayable(null);
        } else if (command == CMD_MUC_BACK) {
            // Returns to the screen stored by the last openMucBox or onRoomConfigForm.
            getDisplay().setCurrent(mucBoxReturn);
        }
    }

    private void addMucMenu(MenuBar menu) {
        // Room tools need us in the room, leave needs only a room tab, and join and bookmarks need
        // engine state 2.
        GroupInfo room = getShownRoom();
        if (room != null && room.presence != 0) {
            menu.addItemById(CMD_SUBJECT, 451);
            menu.addItemById(CMD_OCCUPANTS, 452);
            menu.addItemById(CMD_MEMBERS, 453);
            menu.addItemById(CMD_CONFIG, 454);
        }
        if (room != null) {
            menu.addItemById(CMD_LEAVE_ROOM, 450);
        }
        if (xmpp.getEngineState() == 2) {
            menu.addItemById(CMD_JOIN_PROMPT, 303);
            if (!Settings.rooms.isEmpty()) {
                menu.addItemById(CMD_BOOKMARKS, 464);
            }
        }
    }

    // ---------------------------------------------------------------- services and vCard
    private static final int CMD_DISCO = 80;
    private static final int CMD_DISCO_SERVER = 81;
    private static final int CMD_DISCO_SELECT = 82;
    private static final int CMD_DISCO_BACK = 83;
    private static final int CMD_REGISTER_SUBMIT = 84;
    private static final int CMD_COMMAND_NEXT = 85;
    private static final int CMD_SEARCH_SUBMIT = 86;
    private static final int CMD_FORM_CLOSE = 87;
    private static final int CMD_VCARD = 88;
    private static final int CMD_MY_VCARD = 89;
    private static final int CMD_VCARD_SAVE = 90;

    private static final String COMMANDS_NODE = "http://jabber.org/protocol/commands";

    private CountryPickerForm discoPicker;
    // the shown DiscoForm, and the node each DiscoForm lists
    private DiscoForm discoForm;
    private Hashtable discoNodes = new Hashtable();
    // the item being browsed: its info comes first, then its items
    private String discoJid;
    private String discoNode = "";
    private String discoTitle = "";
    private Vector discoIdentities;
    private Hashtable discoFeatures;
    // the screen that forms, results and errors of services return to
    private Displayable servicesScreen;
    private DataForm dataForm;
    private String dataJid = "";
    /**
     * The node of the last command result; CMD_COMMAND_NEXT sends the next stage to it.
     */
    private String commandNode = "";
    private VCardForm vcardForm;
    /**
     * Set by CMD_MY_VCARD so the vCard that arrives gets a save command and a missing own vCard
     * opens empty; onVCard clears it once shown.
     */
    private boolean ownVCard;

    /**
     * Browsing takes two steps: disco info first, then onDiscoInfo asks for the items of the same
     * JID and node, and onDiscoItems builds the form. servicesScreen records the screen shown
     * before this step, for errors and the new form to return to.
     */
    private void browse(String jid, String node, String title) {
        servicesScreen = discoForm != null ? (Displayable) discoForm : (Displayable) discoPicker;
        discoJid = jid;
        discoNode = node;
        discoTitle = title;
        xmpp.requestDiscoInfo(jid, node);
    }

    private void showServiceError(String from, XmlParser error) {
        new ErrorAlert(getDisplay(), from, error).setNextDisplayable(servicesScreen);
    }

    public final void onDiscoItems(String from, Vector items) {
        // discoJid is null between browses, so a reply nobody is waiting for is ignored.
        if (discoJid == null) {
            return;
        }
        // a server's commands are listed under their own node
        if (discoNode.length() == 0 && discoFeatures.containsKey(COMMANDS_NODE)) {
            items.addElement(new DiscoItem(discoJid, Strings.get(301), COMMANDS_NODE));
        }
        discoForm = new DiscoForm(getDisplay(), this, CMD_DISCO_SELECT, CMD_DISCO_BACK, discoTitle, items,
                discoIdentities, discoFeatures, discoJid);
        // The node is remembered per form, so CMD_DISCO_BACK and the execute action know which
        // node each stacked form lists.
        discoNodes.put(discoForm, discoNode);
        // Clearing discoJid ends this browse, so a duplicate reply afterwards is dropped.
        discoJid = null;
        discoForm.setNextDisplayable(servicesScreen);
    }

    public final void onDiscoItemsError(String from, XmlParser error) {
        // a command node has no items: its info alone is shown
        onDiscoItems(from, new Vector());
    }

    public final void onDiscoInfo(Vector identities, Hashtable features) {
        if (discoJid == null) {
            return;
        }
        discoIdentities = identities;
        discoFeatures = features;
        xmpp.requestDiscoItems(discoJid, discoNode);
    }

    public final void onDiscoInfoError(String from, XmlParser error) {
        discoJid = null;
        showServiceError(from, error);
    }

    /**
     * Answers another entity's disco#info with a fixed list: service discovery, software version,
     * chat states, multi-user chat, stream initiation with its file-transfer profile, and in-band
     * bytestreams.
     */
    public final void onDiscoInfoRequest(String from, String id) {
        Vector features = new Vector();
        features.addElement("http://jabber.org/protocol/disco#info");
        features.addElement("jabber:iq:version");
        features.addElement("http://jabber.org/protocol/chatstates");
        features.addElement("http://jabber.org/protocol/muc");
        features.addElement("http://jabber.org/protocol/si");
        features.addElement("http://jabber.org/protocol/si/profile/file-transfer");
        features.addElement("http://jabber.org/protocol/ibb");
        xmpp.sendDiscoInfoResult(from, id, features);
    }

    private void showDataForm(String from, String title, String id, XmlParser data, int okCommand, int okString) {
        dataJid = from;
        dataForm = new DataForm(getDisplay(), title, id, data, this);
        // okCommand 0 means there is nothing to submit: only a close key labelled by string 1 is
        // added. Every form returns to servicesScreen.
        if (okCommand != 0) {
            dataForm.addSoftKeyCommand(okCommand, okString, 4);
            dataForm.addSoftKeyCommand(CMD_FORM_CLOSE, 4, 2);
        } else {
            dataForm.addSoftKeyCommand(CMD_FORM_CLOSE, 1, 2);
        }
        dataForm.setNextDisplayable(servicesScreen);
    }

    public final void onRegisterForm(String from, XmlParser query) {
        showDataForm(from, Strings.get(299), "", query, CMD_REGISTER_SUBMIT, 299);
    }

    public final void onRegisterFormError(String from, XmlParser error) {
        showServiceError(from, error);
    }

    public final void onRegisterError(String from, XmlParser error) {
        showServiceError(from, error);
    }

    public final void onCommandResult(String from, XmlParser command) {
        // a command runs in stages while it is executing; the form keeps its session id
        commandNode = command.getAttribute("node");
        // Only status "executing" gets a next key; any other status shows the form with close
        // only.
        boolean executing = command.getAttribute("status").equals("executing");
        showDataForm(from, Strings.get(301), command.getAttribute("sessionid"), command,
                executing ? CMD_COMMAND_NEXT : 0, 2);
    }

    public final void onCommandError(String from, XmlParser error) {
        showServiceError(from, error);
    }

    public final void onSearchForm(String from, XmlParser query) {
        showDataForm(from, Strings.get(302), "", query, CMD_SEARCH_SUBMIT, 302);
    }

    public final void onSearchFormError(String from, XmlParser error) {
        showServiceError(from, error);
    }

    public final void onSearchResult(String from, XmlParser query) {
        // A result carried in a jabber:x:data form is shown as a form with close only.
        if (query.getChild("x").getAttribute("xmlns").equals("jabber:x:data")) {
            showDataForm(from, Strings.get(302), "", query, 0, 0);
            return;
        }
        // the old result: one item per user, its fields as child elements
        StringBuffer text = new StringBuffer();
        XmlParser item = null;
        while ((item = query.nextChild()) != null) {
            if (item.readName().equals("item")) {
                text.append(item.getAttribute("jid")).append("\n");
                XmlParser field = null;
                while ((field = item.nextChild()) != null) {
                    // Empty fields are skipped: an item with jid J and fields "Ann" and "" adds J,
                    // a newline, "Ann ", then two newlines.
                    if (field.readText().length() > 0) {
                        text.append(field.readText()).append(" ");
                    }
                }
                text.append("\n\n");
            }
        }
        new MessageForm(getDisplay(), Strings.get(302), text.toString()).setNextDisplayable(servicesScreen);
    }

    public final void onSearchError(String from, XmlParser error) {
        showServiceError(from, error);
    }

    public final void onVCard(String from, XmlParser vcard) {
        // Only one's own vCard gets a save command; a contact's vCard is shown with none.
        vcardForm = new VCardForm(getDisplay(), this, ownVCard ? CMD_VCARD_SAVE : 0, vcard);
        ownVCard = false;
        vcardForm.setNextDisplayable(this);
    }

    public final void onVCardError(String from, XmlParser error) {
        // one's own vCard is missing until it is first saved
        if (ownVCard) {
            onVCard(from, new XmlParser());
            return;
        }
        // Errors for a contact's vCard return to this form rather than to the last services
        // screen.
        servicesScreen = this;
        showServiceError(from, error);
    }

    /**
     * The vCard save is the only raw iq sent here, so its errors also return to this form.
     */
    public final void onRawIqError(String from, XmlParser error) {
        servicesScreen = this;
        showServiceError(from, error);
    }

    // section commands and menu entries
    private void onServicesCommand(int command) {
        if (command == CMD_DISCO) {
            // Starts a new browsing stack: the form chain and the node map are reset, and the
            // server picker opens with the saved hosts.
            discoForm = null;
            discoNodes.clear();
            discoPicker = new CountryPickerForm(getDisplay(), this, CMD_DISCO_SERVER, Settings.discoServers);
            discoPicker.setNextDisplayable(this);
        } else if (command == CMD_DISCO_SERVER) {
            String host = discoPicker.getSelectedTitle();
            // The "..." row is ignored here.
            if (host.equals("...")) {
                return;
            }
            // a host typed in is kept for the next time
            if (!Settings.discoServers.containsKey(host)) {
                Settings.discoServers.put(host, "");
                Settings.save();
            }
            getDisplay().setCurrent(discoPicker);
            browse(host, "", host);
        } else if (command == CMD_DISCO_BACK) {
            // Back pops one form: the form behind it becomes current, and becomes discoForm again
            // when it is a DiscoForm (null once back reaches the picker); the popped form's node
            // is forgotten.
            Displayable back = discoForm.getNextDisplayable();
            discoNodes.remove(discoForm);
            discoForm = back instanceof DiscoForm ? (DiscoForm) back : null;
            getDisplay().setCurrent(back);
        } else if (command == CMD_DISCO_SELECT) {
            String jid = discoForm.getSelectedJid();
            // A row with a JID browses one level deeper; a row without one is an action on the
            // form's own item, whose JID is the form's title.
            if (jid.length() > 0) {
                browse(jid, discoForm.getSelectedNode(), discoForm.getSelectedLabel());
                return;
            }
            // an action row on the listed item itself
            String action = discoForm.getSelectedTitle();
            servicesScreen = discoForm;
            if (action.equals("register")) {
                xmpp.requestRegisterForm(discoForm.getTitle());
            } else if (action.equals("execute")) {
                // Execute uses the node that the shown form lists, taken from discoNodes.
                xmpp.sendCommand(discoForm.getTitle(), (String) discoNodes.get(discoForm), "execute", "", "");
            } else if (action.equals("search")) {
                xmpp.requestSearchForm(discoForm.getTitle());
            } else if (action.equals("join")) {
                openJoinRoom(discoForm.getTitle());
            }
        } else if (command == CMD_REGISTER_SUBMIT) {
            xmpp.submitRegistration(dataJid, dataForm.toString());
            // The form is left with showPending right after sending; the server's answer comes
            // back through the matching on* callback.
            dataForm.showPending();
        } else if (command == CMD_COMMAND_NEXT) {
            xmpp.sendCommand(dataJid, commandNode, "execute", dataForm.getAction(), dataForm.toString());
            dataForm.showPending();
        } else if (command == CMD_SEARCH_SUBMIT) {
            xmpp.submitSearch(dataJid, dataForm.toString());
            dataForm.showPending();
        } else if (command == CMD_FORM_CLOSE) {
            dataForm.showPending();
        } else if (command == CMD_VCARD) {
            GroupInfo contact = contactList.getSelectedContact();
            if (contact != null) {
                ownVCard = false;
                xmpp.requestVCard(contact.jid);
            }
        } else if (command == CMD_MY_VCARD) {
            ownVCard = true;
            xmpp.requestOwnVCard();
        } else if (command == CMD_VCARD_SAVE) {
            servicesScreen = this;
            xmpp.sendRawIq(vcardForm.toVCard());
            vcardForm.showPending();
        }
    }

    private void addServicesMenu(MenuBar menu) {
        // Nothing from this section is offered outside engine state 2.
        if (xmpp.getEngineState() != 2) {
            return;
        }
        if (contactList.getSelectedContact() != null) {
            menu.addItemById(CMD_VCARD, 278);
        }
        menu.addItemById(CMD_MY_VCARD, 470);
        menu.addItemById(CMD_DISCO, 297);
    }

    // ---------------------------------------------------------------- file transfer

    // bytes per in-band block
    private static final int IBB_BLOCK_SIZE = 4096;

    // transfers by session id; a sent one's requests have ids "sid_..." (see findTransfer)
    private Hashtable transfers = new Hashtable();
    private GroupInfo fileRecipient;
    private FileBrowserForm fileBrowser;
    // the offer being answered and the id of its iq
    private PathInfoForm offerForm;
    private String offerId;

    public final void onFileOffer(String from, String id, XmlParser si) {
        XmlParser file = si.getChild("file");
        int size = -1;
        try {
            size = Integer.parseInt(file.getAttribute("size"));
        } catch (Throwable e) {
        }
        // An offer without a parsable non-negative size, a file name or a stream id is refused
        // with bad-request; e.g. size "abc" leaves size at -1.
        if (size < 0 || file.getAttribute("name").length() == 0 || si.getAttribute("id").length() == 0) {
            xmpp.sendBadRequestError(from, id);
            return;
        }
        // an offer left unanswered gives way to the new one
        if (offerForm != null) {
            xmpp.sendTimeoutError(offerForm.getInfo().getDescription(), offerId);
            transfers.remove(offerForm.getInfo().getTitle());
            // The replaced offer ends in progress 7, the same state onIbbClose uses for a transfer
            // stopped short.
            offerForm.getInfo().setProgress(7);
        }
        // title = session id, description = the peer's full JID
        LocalFile info = new LocalFile(si.getAttribute("id"), getChatContact(from), file.getAttribute("name"), size, from);
        transfers.put(info.getTitle(), info);
        showTransfer(info);
        offerId = id;
        // The offer form starts in Settings.defaultDir and answers with CMD_FILE_ACCEPT or
        // CMD_FILE_DECLINE; offerId keeps the iq id those answers go to.
        offerForm = new PathInfoForm(getDisplay(), info, Settings.defaultDir, this, CMD_FILE_ACCEPT, CMD_FILE_DECLINE);
        offerForm.setNextDisplayable(this);
    }

    public final void onFileOfferAccepted(String from, String sid, XmlParser si) {
        LocalFile info = findTransfer(sid);
        if (info != null) {
            // Our offer was accepted: progress 2, and the in-band stream is opened with the id
            // sid_open, which findTransfer maps back to this transfer.
            info.setProgress(2);
            xmpp.sendIbbOpen(info.getDescription(), sid + "_open", sid, IBB_BLOCK_SIZE);
        }
    }

    public final void onIbbOpen(String from, String id, XmlParser open) {
        LocalFile info = (LocalFile) transfers.get(open.getAttribute("sid"));
        try {
            info.openOutputStream();
            info.setProgress(3);
            xmpp.sendIqResult(from, id);
        } catch (Throwable e) {
            // no such session, or the file cannot be written
            xmpp.sendBadRequestError(from, id);
            // For an unknown session info is null, and stopTransfer then does nothing.
            stopTransfer(info, 5);
        }
    }

    // sends the whole file as data blocks, then closes the stream
    public final void onIbbOpened(String id) {
        // The whole upload runs within this call, block by block, and stops at the first send that
        // fails; each block's id is sid_seq.
        LocalFile info = findTransfer(id);
        if (info == null) {
            return;
        }
        String sid = info.getTitle();
        boolean sent = true;
        try {
            java.io.InputStream in = info.openInputStream();
            byte[] block = new byte[IBB_BLOCK_SIZE];
            int length;
            info.setProgress(3);
            // The loop ends when read returns 0 or -1; a block of n bytes is Base64-encoded from
            // its first n bytes only and the total grows by n. E.g. a 10000-byte file goes as
            // 4096, 4096 and 1808.
            while (sent && (length = in.read(block)) > 0) {
                int seq = info.nextId();
                sent = xmpp.sendIbbData(info.getDescription(), sid + "_" + seq, sid, seq,
                        new String(Base64.encodeBytes(block, length)));
                info.setTotal(info.getTotal() + length);
            }
            sent = sent && xmpp.sendIbbClose(info.getDescription(), sid + "_close", sid);
        } catch (Throwable e) {
            AppUtils.logError(e, "MainForm::onIbbOpened");
            sent = false;
        }
        // The file is closed whatever happened; success ends in progress 4, anything else in 5
        // through stopTransfer.
        info.close();
        if (sent) {
            info.setProgress(4);
        } else {
            stopTransfer(info, 5);
        }
    }

    public final void onIbbData(String from, String id, XmlParser data, boolean isIq) {
        LocalFile info = (LocalFile) transfers.get(data.getAttribute("sid"));
        try {
            // blocks come in order from seq 0, into a stream that was opened
            if (info.getProgress() != 3 || Integer.parseInt(data.getAttribute("seq")) != info.nextId()) {
                throw new java.io.IOException("unexpected block");
            }
            // Each decoded block is appended to the stream opened in onIbbOpen; when isIq is false
            // nothing is answered, neither result nor error.
            byte[] bytes = Base64.decode(data.readText());
            info.openOutputStream().write(bytes);
            info.setTotal(info.getTotal() + bytes.length);
            if (isIq) {
                xmpp.sendIqResult(from, id);
            }
        } catch (Throwable e) {
            if (isIq) {
                xmpp.sendBadRequestError(from, id);
            }
            // Any failure, an out-of-order block included, ends the transfer in state 5.
            stopTransfer(info, 5);
        }
    }

    public final void onIbbClose(String from, String id, XmlParser close) {
        LocalFile info = (LocalFile) transfers.get(close.getAttribute("sid"));
        if (info == null) {
            xmpp.sendBadRequestError(from, id);
            return;
        }
        // The close is acknowledged before the outcome is judged: e.g. size 5000 with 5000 bytes
        // received ends in 4, with 3000 received in 7.
        xmpp.sendIqResult(from, id);
        // closed before the announced size arrived: the sender stopped
        stopTransfer(info, info.getTotal() == info.getSize() ? 4 : 7);
    }

    public final void onTransferError(String sid, XmlParser error) {
        LocalFile info = findTransfer(sid);
        if (info != null) {
            // a refused offer is declined, anything else failed
            stopTransfer(info, error.getChild("forbidden").toString().length() > 0 ? 6 : 5);
        }
    }

    // the transfer of a session id or of a request sent for it
    private LocalFile findTransfer(String id) {
        // E.g. "ft123_open" and "ft123_7" both give "ft123", and an id without '_' is used whole;
        // the session ids made here are "ft" plus digits and hold no '_'.
        int end = id.indexOf('_');
        return (LocalFile) transfers.get(end < 0 ? id : id.substring(0, end));
    }

    // ends a transfer (if any) with the given state; its session is forgotten
    private void stopTransfer(LocalFile info, int progress) {
        if (info != null) {
            info.close();
            transfers.remove(info.getTitle());
            info.setProgress(progress);
        }
    }

    // the transfer's row in the chat with its contact
    private void showTransfer(LocalFile info) {
        // The transfer's row goes into the contact's chat, which is opened with a tab if there is
        // none.
        ChatList chat = getChat(info.getOwner());
        chat.addItem(new FileTransferItem(chat, info));
        refresh();
    }

    // section commands and menu entries
    private static final int CMD_SEND_FILE = 110;
    private static final int CMD_FILE_CHOSEN = 111;
    private static final int CMD_FILE_ACCEPT = 112;
    private static final int CMD_FILE_DECLINE = 113;

    private void onFilesCommand(int command) {
        if (command == CMD_SEND_FILE) {
            // The recipient is the contact of the chat being shown, else the contact selected in
            // the list.
            fileRecipient = chatContact != null ? chatContact : contactList.getSelectedContact();
            fileBrowser = new FileBrowserForm(getDisplay(), Settings.defaultDir, "", false, this, CMD_FILE_CHOSEN);
            fileBrowser.setNextDisplayable(this);
        } else if (command == CMD_FILE_CHOSEN) {
            String path = fileBrowser.getSelectedTitle();
            // a folder is opened, a file is offered
            if (path.endsWith("/")) {
                fileBrowser.onCommand(255);
                return;
            }
            setNextDisplayable(null);
            String sid = "ft" + System.currentTimeMillis();
            try {
                // title = session id (also the offer's id), description = the peer's full JID
                LocalFile info = new LocalFile(sid, fileRecipient, path, fileRecipient.text);
                transfers.put(sid, info);
                showTransfer(info);
                // A failed send ends the transfer at once in state 5; an exception is only logged,
                // and one thrown before transfers.put leaves no transfer behind.
                if (!xmpp.sendFileOffer(info.getDescription(), sid, sid, info.getFileName(), info.getSize())) {
                    stopTransfer(info, 5);
                }
            } catch (Throwable e) {
                AppUtils.logError(e, "MainForm::sendFile");
            }
        } else if (command == CMD_FILE_ACCEPT || command == CMD_FILE_DECLINE) {
            LocalFile info = offerForm.getInfo();
            if (command == CMD_FILE_ACCEPT) {
                String folder = offerForm.getPath();
                // The chosen folder always ends in '/': "root/dl" becomes "root/dl/", the file is
                // saved as "root/dl/" plus its name, and that folder becomes the default for later
                // offers.
                if (!folder.endsWith("/")) {
                    folder = folder + "/";
                }
                info.setPath(folder + info.getFileName());
                Settings.defaultDir = folder;
                Settings.save();
                info.setProgress(2);
                xmpp.sendSiAccept(info.getDescription(), offerId);
            } else {
                xmpp.sendForbiddenError(info.getDescription(), offerId);
                stopTransfer(info, 6);
            }
            // Clearing offerForm means the next offer no longer times this one out.
            offerForm = null;
            setNextDisplayable(null);
        }
    }

    private void addFilesMenu(MenuBar menu) {
        // Offered only when file connections exist and there is a shown chat or a selected contact
        // to send to.
        if (Talk.hasFileConnection && (chatContact != null || contactList.getSelectedContact() != null)) {
            menu.addItemById(CMD_SEND_FILE, 490);
        }
    }

    // ---------------------------------------------------------------- shared status
    private static final int CMD_SHARED_STATUS = 140;
    private static final int CMD_SHARED_STATUS_SET = 141;

    private ContactPickerForm sharedStatusScreen;

    public final void onSharedStatusUpdate() {
        // the server's shared status is the one the next presence repeats
        presenceLevel = xmpp.getPresenceState();
        Settings.customStatusText = "";
    }

    // section commands and menu entries
    private void onGoogleCommand(int command) {
        if (command == CMD_SHARED_STATUS) {
            sharedStatusScreen = new ContactPickerForm(getDisplay(), xmpp.getStatusLists(), this, CMD_SHARED_STATUS_SET,
                    xmpp.getPresenceState(), xmpp.getStatusMessage());
            sharedStatusScreen.setNextDisplayable(this);
        } else if (command == CMD_SHARED_STATUS_SET) {
            // the chosen row, or the new text's row, which the screen inserts at the selection
            ContactItem status = (ContactItem) sharedStatusScreen.getBodyItem(sharedStatusScreen.getBodyIndex());
            // The row's index becomes the presence level and its jid field the status text.
            presenceLevel = status.getIndex();
            Settings.customStatusText = status.getJid();
            Settings.save();
            xmpp.setPresence(presenceLevel, Settings.customStatusText, presencePriority);
            setNextDisplayable(null);
        }
    }

    private void addGoogleMenu(MenuBar menu) {
        // Offered only for the GOOGLE account type in engine state 2.
        if (Settings.account.equals(AlertForm.GOOGLE) && xmpp.getEngineState() == 2) {
            menu.addItemById(CMD_SHARED_STATUS, 500);
        }
    }

    // ---------------------------------------------------------------- operator services
    private static final int CMD_GATEWAY = 150; // 150-153: the MSN, ICQ, Yahoo, AIM account screens
    private static final int CMD_GATEWAY_DONE = 154; // 154-157: their save / unregister
    private static final int CMD_SIP = 160;
    private static final int CMD_SIP_MENU = 161;
    private static final int CMD_SIP_ADD = 162;
    private static final int CMD_SIP_EDIT = 163;
    private static final int CMD_SIP_REMOVE = 164;
    private static final int CMD_SIP_SAVED = 165;
    private static final int CMD_ENTRIES = 170;
    private static final int CMD_ENTRY_MENU = 171;
    private static final int CMD_ENTRY_ADD = 172;
    private static final int CMD_ENTRY_EDIT = 173;
    private static final int CMD_ENTRY_REMOVE = 174;
    private static final int CMD_ENTRY_SAVED = 175;
    private static final int CMD_ENTRY_SERVERS = 176;
    private static final int CMD_SMS = 180;
    private static final int CMD_SMS_SEND = 181;
    private static final int CMD_SMS_CANCEL = 182;
    private static final int CMD_BALANCE = 183;
    private static final int CMD_CALL_ACCEPT = 185;
    private static final int CMD_CALL_DECLINE = 186;
    private static final int CMD_CALL_REDIRECT = 187;
    private static final int CMD_CALL_DONE = 188;
    private static final int CMD_CALL_HANGUP = 189;
    private static final int CMD_BACK = 190;

    // AccountDialog's protocol names, and the first label of each gateway's host
    private static final String[] GATEWAYS = { "MSN", "ICQ", "YAHOO", "AIM" };
    /**
     * The address CMD_BALANCE sends a directed presence to; the next gateway message is then read
     * as the balance.
     */
    private static final String SERVICE = "service@messenger.example";

    private Vector sipAccounts = new Vector();
    private MenuForm2 sipList;
    private SipAccountForm sipForm;
    private Vector entries = new Vector();
    private TabbedListScreen entryList;
    private AccountEditForm entryForm;
    private InputDialog smsDialog;
    private GroupInfo smsContact;
    /**
     * Set by CMD_BALANCE; the next gateway message is taken as the balance, whatever it says.
     */
    private boolean balancePending;
    private String balance = "";
    private String gatewayNotice = "";
    private BalanceForm balanceForm;
    /**
     * The incoming call's session, sender and contact, kept from onSessionInitiate for the
     * redirect and the summary.
     */
    private String callSession;
    private String callFrom;
    private GroupInfo callContact;
    private ServiceSelectScreen callOptions;
    private Vector callAccounts;
    private DelayedAlert callAlert;

    public final void onTransportRosterLoaded(String transport) {
        rebuildTabs();
    }

    public final void onTransportError(String from, XmlParser error) {
        new ErrorAlert(getDisplay(), from, error).setNextDisplayable(this);
    }

    public final void onSessionInitiate(String sessionId, String from, GroupInfo contact) {
        callSession = sessionId;
        callFrom = from;
        callContact = contact;
        // The dialog answers with CMD_CALL_ACCEPT or CMD_CALL_DECLINE; decline matches no branch
        // and falls to the default one in onOperatorCommand.
        new ReconnectDialog(getDisplay(), contact.name, this, CMD_CALL_ACCEPT, CMD_CALL_DECLINE).setNextDisplayable(this);
    }

    public final void onGatewayMessage(String text) {
        if (balancePending) {
            // the service answers the balance request with the amount
            balancePending = false;
            balance = text;
            balanceForm = new BalanceForm(getDisplay(), this, CMD_BALANCE, balance, gatewayNotice);
            balanceForm.setNextDisplayable(this);
            return;
        }
        // Any other message is kept as the notice for the next balance screen and goes to the SMS
        // dialog when it is current, else to the open call screen, else to a new message screen.
        gatewayNotice = text;
        if (getDisplay().getCurrent() == smsDialog) {
            smsDialog.stopSlideshow();
            smsDialog.setMessage(text);
        } else if (callAlert != null) {
            // the call screen stays up until the call is done or hung up
            callAlert.setMessage(text);
        } else {
            new MessageForm(getDisplay(), Strings.get(53), text).setNextDisplayable(getDisplay().getCurrent());
        }
    }

    // The gateway hosts are named where the engine addresses them: its directed presence to each
    // gateway with a user name (setPresence). The gateway's presence answer brings its host into the
    // roster; this finds it there (a bare host starting with the protocol's label).
    private String findGateway(int index) {
        // E.g. index 1 gives the prefix "icq." and matches a roster key made of that prefix and a
        // host, but no user JID at that host.
        String prefix = GATEWAYS[index].toLowerCase() + ".";
        Enumeration e = xmpp.getRoster().keys();
        while (e.hasMoreElements()) {
            String jid = (String) e.nextElement();
            if (jid.startsWith(prefix) && jid.indexOf('@') == -1) {
                return jid;
            }
        }
        return null;
    }

    // Waits on its own thread (up to 10 s) for the gateway's presence, then registers the account
    // and imports the gateway's roster, or unregisters it and drops its contacts.
    private final class GatewayLink implements Runnable {
        private final int index;
        private final String user;
        private final String password;

        GatewayLink(int index, String user, String password) {
            this.index = index;
            this.user = user;
            this.password = password;
        }

        public void run() {
            // Polls every 100 ms, up to 100 more times; when no gateway turns up the thread ends
            // without a word.
            String gateway = findGateway(index);
            for (int i = 0; gateway == null && i < 100; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                gateway = findGateway(index);
            }
            if (gateway == null) {
                return;
            }
            // A non-empty user name registers; index 2 (YAHOO) imports the roster through
            // requestTransportRoster, the others through requestRosterViaCommand.
            if (user.length() > 0) {
                xmpp.sendRegister(gateway, user, password);
                if (index == 2) {
                    xmpp.requestTransportRoster(gateway);
                } else {
                    xmpp.requestRosterViaCommand(gateway);
                }
                return;
            }
            // An empty user name unregisters: the gateway and every JID at it are collected first
            // and removed afterwards, so the roster is not changed while its keys are being
            // enumerated.
            xmpp.removeAccount(gateway);
            Vector gone = new Vector();
            Enumeration e = xmpp.getRoster().keys();
            while (e.hasMoreElements()) {
                String jid = (String) e.nextElement();
                if (jid.equals(gateway) || jid.endsWith("@" + gateway)) {
                    gone.addElement(jid);
                }
            }
            for (int i = 0; i < gone.size(); i++) {
                String jid = (String) gone.elementAt(i);
                // Only user JIDs are unsubscribed; the gateway's own entry is just removed.
                if (jid.indexOf('@') != -1) {
                    xmpp.unsubscribeContact(jid);
                }
                xmpp.removeRosterItem(jid);
                roster.remove(jid);
            }
            rebuildTabs();
        }
    }

    // section commands and menu entries
    private void onOperatorCommand(int command) {
        // Commands 150 to 153 open the account screen for GATEWAYS[command - 150], which answers
        // with 154 to 157 for the same index; e.g. 151 opens ICQ and comes back as 155.
        if (command >= CMD_GATEWAY && command < CMD_GATEWAY + 4) {
            new AccountDialog(getDisplay(), this, CMD_GATEWAY_DONE + command - CMD_GATEWAY, GATEWAYS[command - CMD_GATEWAY], "").setNextDisplayable(this);
        } else if (command >= CMD_GATEWAY_DONE && command < CMD_GATEWAY_DONE + 4) {
            int index = command - CMD_GATEWAY_DONE;
            // Both arrays follow the GATEWAYS order, so index picks the matching saved name and
            // password.
            String[] user = { Settings.msnUsername, Settings.icqUsername, Settings.yahooUsername, Settings.aimUsername };
            String[] password = { Settings.msnPassword, Settings.icqPassword, Settings.yahooPassword, Settings.aimPassword };
            // the account screen saved the name first: setPresence now addresses this gateway too
            xmpp.setPresence(xmpp.getPresenceState(), xmpp.getStatusMessage(), xmpp.getPresencePriority());
            setNextDisplayable(null);
            // The gateway wait runs on its own thread so that this command returns at once.
            new Thread(new GatewayLink(index, user[index], password[index])).start();
        } else if (command == CMD_SIP || command == CMD_SIP_SAVED) {
            if (command == CMD_SIP_SAVED) {
                // A saved SIP row takes its login as label and its domain as detail; a new row is
                // appended, while an edited one is already in the list.
                Row row = sipForm.getAccount();
                row.label = row.login;
                row.detail = row.domain;
                if (sipAccounts.indexOf(row) == -1) {
                    sipAccounts.addElement(row);
                }
            }
            // The list screen is built anew after every change, and its menu holds edit, remove
            // and back.
            sipList = new MenuForm2(getDisplay(), sipAccounts, this, CMD_SIP_MENU, CMD_SIP_ADD, CMD_SIP_EDIT);
            sipList.getMenuBar().addItemById(CMD_SIP_EDIT, 398);
            sipList.getMenuBar().addItemById(CMD_SIP_REMOVE, 458);
            sipList.getMenuBar().addItemById(CMD_BACK, 1);
            sipList.setNextDisplayable(this);
        } else if (command == CMD_SIP_MENU) {
            sipList.openMenu(true, 0);
        } else if (command == CMD_SIP_ADD || (command == CMD_SIP_EDIT && sipList.getBodyIndex() >= 0 && sipList.getBodyIndex() < sipAccounts.size())) {
            sipForm = new SipAccountForm(getDisplay(), command == CMD_SIP_ADD ? new Row() : (Row) sipAccounts.elementAt(sipList.getBodyIndex()), this, CMD_SIP_SAVED);
            sipForm.setNextDisplayable(sipList);
        } else if (command == CMD_SIP_REMOVE) {
            if (sipList.getBodyIndex() >= 0 && sipList.getBodyIndex() < sipAccounts.size()) {
                sipAccounts.removeElementAt(sipList.getBodyIndex());
            }
            // Running CMD_SIP again shows the list without the removed row.
            onOperatorCommand(CMD_SIP);
        } else if (command == CMD_ENTRIES || command == CMD_ENTRY_SAVED) {
            // Entries follow the same pattern as the SIP list, with MessageInfo records and a
            // server list taken from discovery.
            if (command == CMD_ENTRY_SAVED && entries.indexOf(entryForm.getAccount()) == -1) {
                entries.addElement(entryForm.getAccount());
            }
            entryList = new TabbedListScreen(getDisplay(), entries, this, CMD_ENTRY_MENU, CMD_ENTRY_ADD, CMD_ENTRY_EDIT);
            entryList.getMenu().addItemById(CMD_ENTRY_EDIT, 398);
            entryList.getMenu().addItemById(CMD_ENTRY_REMOVE, 458);
            entryList.getMenu().addItemById(CMD_BACK, 1);
            entryList.setNextDisplayable(this);
        } else if (command == CMD_ENTRY_MENU) {
            entryList.openMenu(true, 0);
        } else if (command == CMD_ENTRY_ADD || (command == CMD_ENTRY_EDIT && entryList.getBodyIndex() >= 0 && entryList.getBodyIndex() < entries.size())) {
            entryForm = new AccountEditForm(getDisplay(), command == CMD_ENTRY_ADD ? new MessageInfo() : (MessageInfo) entries.elementAt(entryList.getBodyIndex()), this, CMD_ENTRY_SAVED, CMD_ENTRY_SERVERS);
            entryForm.setNextDisplayable(entryList);
        } else if (command == CMD_ENTRY_REMOVE) {
            if (entryList.getBodyIndex() >= 0 && entryList.getBodyIndex() < entries.size()) {
                entries.removeElementAt(entryList.getBodyIndex());
            }
            onOperatorCommand(CMD_ENTRIES);
        } else if (command == CMD_ENTRY_SERVERS) {
            // the servers the user knows: those of service discovery
            Vector servers = new Vector();
            Enumeration e = Settings.discoServers.keys();
            while (e.hasMoreElements()) {
                TextValue server = new TextValue();
                server.text = (String) e.nextElement();
                servers.addElement(server);
            }
            entryForm.showServers(servers);
        } else if (command == CMD_SMS) {
            // SMS acts on the selected contact; addOperatorMenu offers it only with the contact
            // list shown and a contact selected.
            smsContact = contactList.getSelectedContact();
            smsDialog = new InputDialog(getDisplay(), smsContact.name, this, CMD_SMS_SEND, CMD_SMS_CANCEL);
            smsDialog.setNextDisplayable(this);
        } else if (command == CMD_SMS_SEND) {
            smsDialog.startAnimation();
            // The dialog's animation runs until the next gateway message stops it in
            // onGatewayMessage, or until back or cancel.
            xmpp.sendSessionMessage(smsContact.jid, smsDialog.getInput());
        } else if (command == CMD_BALANCE) {
            balancePending = true;
            // The answer arrives later as a gateway message while balancePending is set.
            xmpp.sendDirectedPresence(SERVICE);
        } else if (command == CMD_CALL_ACCEPT) {
            // the call can go to the service's own number or to one of the SIP accounts
            callAccounts = new Vector();
            callAccounts.addElement(new KeyValue("GTALK2VOIP", "0"));
            for (int i = 0; i < sipAccounts.size(); i++) {
                Row row = (Row) sipAccounts.elementAt(i);
                // Only enabled SIP accounts are offered, after the service's own entry.
                if (row.enabled) {
                    callAccounts.addElement(new KeyValue(row.login, "0"));
                }
            }
            callOptions = new ServiceSelectScreen(getDisplay(), this, CMD_CALL_REDIRECT, XmppEngine.toBareJid(xmpp.getJid()), "service@voip.example", callAccounts, new Vector());
            callOptions.setNextDisplayable(this);
        } else if (command == CMD_CALL_REDIRECT) {
            // The call screen runs a 30000 ms timer and answers with CMD_CALL_DONE or
            // CMD_CALL_HANGUP; gateway messages meanwhile update its text.
            callAlert = new DelayedAlert(getDisplay(), callContact.name, this, CMD_CALL_DONE, CMD_CALL_HANGUP);
            callAlert.showCancelButton();
            callAlert.setNextDisplayable(this);
            callAlert.startTimer(30000);
            xmpp.sendSessionRedirect(callSession, callFrom, callOptions.getAccountName());
        } else if (command == CMD_CALL_DONE || command == CMD_CALL_HANGUP) {
            callAlert.stopSlideshow();
            callAlert.cancelTimer();
            // With callAlert null again, gateway messages go back to a message screen.
            callAlert = null;
            // the rates of both sides of the call
            new SummaryScreen(getDisplay(), callContact.name, XmppEngine.toBareJid(xmpp.getJid()), new Vector(), callAccounts).setNextDisplayable(this);
        } else {
            // back, cancel, decline
            if (smsDialog != null) {
                smsDialog.stopSlideshow();
            }
            setNextDisplayable(null);
        }
    }

    private void addOperatorMenu(MenuBar menu) {
        // SMS needs the contact list shown and a selected contact; the gateway, SIP, entries and
        // balance items are always added.
        if (chatContact == null && contactList.getSelectedContact() != null) {
            menu.addItemById(CMD_SMS, 514);
        }
        menu.addItemById(CMD_GATEWAY, 510);
        menu.addItemById(CMD_GATEWAY + 1, 511);
        menu.addItemById(CMD_GATEWAY + 2, 512);
        menu.addItemById(CMD_GATEWAY + 3, 513);
        menu.addItemById(CMD_SIP, 390);
        menu.addItemById(CMD_ENTRIES, 406);
        menu.addItemById(CMD_BALANCE, 515);
    }

    // Back shows the contact list when it has no tab of its own
    public final void onBackPressed() {
        // Nothing changes while the contacts tab exists.
        if (infoBar.getTabIndex(Strings.get(141), null) < 0) {
            infoBar.selectItem(-1);
        }
    }
}
