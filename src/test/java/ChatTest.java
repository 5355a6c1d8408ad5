import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Font;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Issue 4: chat, contacts and subscriptions between carol and dave on the project's prosody, each a
 * MainForm of its own in the one emulator (carol is Talk.mainForm). Issue 12: the font, sound and
 * contact-list settings on the main screen; issue 13: key 1 types the symbols of /symbols.txt;
 * issue 16: popups outlast a rebuilt list, and without the contacts tab the keys reach every chat;
 * issue 24: a character above U+FFFF (an emoji) crosses the wire both ways.
 */
public class ChatTest {
    static final String CAROL = "carol@im-service.example";
    static final String DAVE = "dave@im-service.example";
    // MainForm's command ids (core menu 1; chat section 20-35) and keys of MicroEmulator's device
    static final int MENU = 1, OPEN_CHAT = 20, SEND = 21, CLOSE_CHAT = 23, PICK_CHAT = 24, PICKED = 25, ADD = 26,
            MOVE = 28, RENAME = 30, RENAME_DONE = 31, REMOVE = 32;
    static final int FIRE = -5, LEFT_SOFT = -6;

    static MainForm carol;
    static MainForm dave;

    @BeforeClass
    public static void connect() {
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        // the smileys load on first use, which two sessions' threads must not share
        Smiles.getIconCount();
        carol = Emulator.login("carol");
        dave = Emulator.login("dave");
        Talk.mainForm = carol;
    }

    static JabberStanzaHandler xmpp(MainForm f) {
        return (JabberStanzaHandler) Emulator.get(f, "xmpp");
    }

    static Hashtable roster(MainForm f) {
        return (Hashtable) Emulator.get(f, "roster");
    }

    static ContactList list(MainForm f) {
        return (ContactList) Emulator.get(f, "contactList");
    }

    static GroupInfo contact(MainForm f, String jid) {
        return (GroupInfo) roster(f).get(jid);
    }

    static boolean listed(MainForm f, String jid) {
        return list(f).getContactIndex(jid) >= 0;
    }

    static void show(MainForm f) {
        f.setNextDisplayable(null);
        Emulator.sync();
    }

    static void cmd(Object target, int id) {
        if (target instanceof MainForm) {
            ((MainForm) target).onCommand(id);
        } else {
            ((TextEditCanvas) target).onCommand(id);
        }
        Emulator.sync();
    }

    // no entry and no subscription either way between carol and dave
    static void unfriend() throws Exception {
        xmpp(carol).unsubscribeContact(DAVE);
        xmpp(carol).sendUnsubscribed(DAVE);
        xmpp(dave).unsubscribeContact(CAROL);
        xmpp(dave).sendUnsubscribed(CAROL);
        Emulator.waitFor("no entries either way on the server", 10000, () -> !XmppPeer.roster("carol").contains(DAVE)
                && !XmppPeer.roster("dave").contains(CAROL));
        for (MainForm f : new MainForm[] {carol, dave}) {
            String other = f == carol ? DAVE : CAROL;
            if (contact(f, other) != null) {
                list(f).removeContact(contact(f, other));
            }
            roster(f).remove(other);
        }
        show(carol);
    }

    // both in each other's roster, subscribed both ways and online; friends send no requests that the
    // server could still be handling after the next unfriend() (dave's would then reach carol)
    static void befriend() {
        if (!friends()) {
            xmpp(carol).addContactWithGroup(DAVE, "", "");
            xmpp(dave).addContactWithGroup(CAROL, "", "");
            Emulator.waitFor("carol and dave friends", 10000, ChatTest::friends);
        }
        show(carol);
    }

    static boolean friends() {
        return contact(carol, DAVE) != null && contact(dave, CAROL) != null && contact(carol, DAVE).subscription == 3
                && contact(dave, CAROL).subscription == 3 && contact(carol, DAVE).presence > 0
                && contact(dave, CAROL).presence > 0 && listed(carol, DAVE) && listed(dave, CAROL);
    }

    // the person's way: select the contact's row and press fire
    static ChatList openChat(MainForm f, String jid) {
        show(f);
        ((TabBar) Emulator.get(f, "infoBar")).selectItem(0); // the contacts tab
        list(f).selectItem(list(f).getContactIndex(jid));
        Emulator.key(FIRE);
        return shownChat(f);
    }

    static ChatList shownChat(MainForm f) {
        GroupInfo c = (GroupInfo) Emulator.get(f, "chatContact");
        return c == null ? null : (ChatList) ((Hashtable) Emulator.get(f, "chats")).get(c.jid);
    }

    static ChatList chatOf(MainForm f, String jid) {
        return (ChatList) ((Hashtable) Emulator.get(f, "chats")).get(jid);
    }

    // types the text the way the system editor does (a key opens it, OK copies the text back)
    static void type(MainForm f, String text) {
        Emulator.key('1');
        CommandTextBox editor = (CommandTextBox) current(CommandTextBox.class);
        editor.setString(text);
        shownChat(f).getInputField().onCommand(255);
        Emulator.sync();
    }

    // the screen shown once the display has switched to one of that class
    static Object current(Class<?> screen) {
        Emulator.waitFor(screen.getName(), 5000, () -> screen.isInstance(Emulator.current()));
        return Emulator.current();
    }

    static void shown(Object screen) {
        Emulator.waitFor("the screen " + screen, 5000, () -> Emulator.current() == screen);
    }

    // the row of a message popup from jid in f's contact list, or -1
    static int popup(MainForm f, String jid) {
        for (int i = 0; i < list(f).getItemCount2(); i++) {
            if (list(f).getItem(i) instanceof PopupMessageItem && ((PopupMessageItem) list(f).getItem(i)).getContact().jid.equals(jid)) {
                return i;
            }
        }
        return -1;
    }

    static String lastLine(ChatList chat, int fromEnd) {
        return ((ListItem2) chat.getItem(chat.getItemCount2() - 1 - fromEnd)).getText();
    }

    @org.junit.Before
    public void defaults() {
        Settings.input = 1;
        Settings.sendTyping = false;
        Settings.hideEditBox = true;
        Settings.useSmiles = true;
    }

    @org.junit.Before
    public void closeMenus() {
        for (MainForm f : new MainForm[] {carol, dave}) {
            if ((Boolean) Emulator.get(f, "menuOpen")) {
                f.toggleMenu(false);
            }
        }
    }

    @Test
    public void addingAContactAsksTheOtherSideWhoAcceptsAndThenIsOnline() throws Exception {
        unfriend();
        cmd(carol, ADD);
        AccountEditScreen screen = (AccountEditScreen) current(AccountEditScreen.class);
        ((ChoiceField) Emulator.get(screen, "typeList")).setSelectedLabel("Google Talk/Jabber");
        cmd(screen, 251); // the type list's change
        ((InputTextField) Emulator.get(screen, "accountField")).setString(DAVE);
        ((InputTextField) Emulator.get(screen, "statusField")).setString("Dave");
        Emulator.key(LEFT_SOFT);
        Emulator.waitFor("the request at dave", 5000, () -> Emulator.current() instanceof LoginForm);
        LoginForm ask = (LoginForm) current(LoginForm.class);
        assertSame(dave, Emulator.get(ask, "listener"));
        assertEquals(CAROL, ask.getJid());
        Emulator.screenshot("target/shots/chat-request.png");
        Emulator.key(LEFT_SOFT); // Yes
        Emulator.waitFor("dave subscribed both ways and online at carol, carol listed at dave", 5000,
                () -> contact(carol, DAVE).subscription == 3 && contact(carol, DAVE).presence > 0 && listed(carol, DAVE)
                && listed(dave, CAROL));
        assertEquals("Dave", contact(carol, DAVE).name);
    }

    @Test
    public void aRefusedRequestLeavesNoContact() throws Exception {
        unfriend();
        xmpp(carol).addContactWithGroup(DAVE, "", "");
        LoginForm first = (LoginForm) current(LoginForm.class);
        Emulator.key(-7); // No
        assertNull(contact(dave, CAROL));
        assertFalse(listed(dave, CAROL));
        // a second request asks again; by then carol has what the refusal sent her
        xmpp(carol).addContactWithGroup(DAVE, "", "");
        Emulator.waitFor("the second request", 5000, () -> Emulator.current() instanceof LoginForm && Emulator.current() != first);
        assertTrue(contact(carol, DAVE).presence == 0 && contact(carol, DAVE).subscription == 0);
        Emulator.key(-7);
    }

    @Test
    public void aPhoneNumberNeedsAKnownCountryPrefix() throws Exception {
        show(carol);
        cmd(carol, ADD);
        AccountEditScreen screen = (AccountEditScreen) current(AccountEditScreen.class);
        InputTextField phone = (InputTextField) Emulator.get(screen, "phoneField");
        phone.setString("999 123");
        cmd(screen, 254);
        shown(screen);
        assertEquals("Unknown country code", ((TextBlock) Emulator.get(phone, "hintText")).getText());
        phone.setString("+7 912 345 67 89");
        assertTrue(((TextBlock) Emulator.get(phone, "hintText")).getText().endsWith("Russia"));
        cmd(screen, 254);
        shown(carol);
        String jid = "79123456789@gtalk2voip.com";
        Emulator.waitFor("the number in carol's roster", 5000, () -> contact(carol, jid) != null);
        xmpp(carol).unsubscribeContact(jid);
    }

    @Test
    public void moveToAGroupAndRename() throws Exception {
        befriend();
        list(carol).selectItem(list(carol).getContactIndex(DAVE));
        cmd(carol, MOVE);
        GroupListForm groups = (GroupListForm) current(GroupListForm.class);
        groups.setBodyIndex(groups.indexOfTitle("..."));
        cmd(groups, 225); // a new group: its name is asked for
        ((CommandTextBox) current(CommandTextBox.class)).setString("Friends");
        cmd(groups, 223);
        Emulator.waitFor("dave in Friends", 5000, () -> "Friends".equals(contact(carol, DAVE).group));
        shown(carol);

        list(carol).selectItem(list(carol).getContactIndex(DAVE));
        cmd(carol, RENAME);
        CommandTextBox name = (CommandTextBox) current(CommandTextBox.class);
        name.setString("David");
        cmd(carol, RENAME_DONE);
        Emulator.waitFor("dave renamed", 5000, () -> "David".equals(contact(carol, DAVE).name));
        assertEquals("Friends", contact(carol, DAVE).group);

        // back to no group
        list(carol).selectItem(list(carol).getContactIndex(DAVE));
        cmd(carol, MOVE);
        groups = (GroupListForm) current(GroupListForm.class);
        groups.setBodyIndex(groups.indexOfTitle("NOGROUP"));
        cmd(groups, 225);
        Emulator.waitFor("dave in no group", 5000, () -> "".equals(contact(carol, DAVE).group));
    }

    @Test
    public void removeAContact() throws Exception {
        befriend();
        list(carol).selectItem(list(carol).getContactIndex(DAVE));
        cmd(carol, REMOVE);
        // the server's roster push of the removal takes dave off carol's list
        Emulator.waitFor("dave out of carol's roster and list, carol unsubscribed at dave", 5000,
                () -> !XmppPeer.roster("carol").contains(DAVE) && !listed(carol, DAVE)
                        && contact(dave, CAROL).subscription == 0);
    }

    @Test
    public void theRosterTablePicksAnOnlineContactToChatWith() throws Exception {
        befriend();
        show(carol);
        cmd(carol, PICK_CHAT);
        RosterForm table = (RosterForm) current(RosterForm.class);
        ContactList rows = table.getList();
        assertTrue(rows.getContactIndex(DAVE) >= 0);
        rows.selectItem(rows.getContactIndex(DAVE));
        Emulator.key(FIRE);
        shown(carol);
        assertSame(contact(carol, DAVE), Emulator.get(carol, "chatContact"));
    }

    @Test
    public void messagesBothWaysWithASmileyAndALongLine() throws Exception {
        befriend();
        Settings.useSmiles = true;
        ChatList chat = openChat(carol, DAVE);
        assertNotNull(chat);
        assertSame(chat, Emulator.get(carol, "body"));
        String text = "Hello :-) this line is much longer than the screen is wide, so it has to wrap";
        type(carol, text);
        cmd(carol, MENU);
        assertEquals(SEND, ((KeyItem) ((MenuBar) Emulator.get(carol, "optionsMenu")).getItem(0)).getIndex());
        Emulator.screenshot("target/shots/chat-menu.png");
        Emulator.key(FIRE); // the menu's first entry
        assertEquals("", chat.getInputField().getString());
        assertTrue(lastLine(chat, 0).startsWith("Sent at "));
        assertTrue(lastLine(chat, 1).endsWith(text));

        // dave has the contact list shown: a new tab and a popup
        show(dave);
        Emulator.waitFor("the message and its popup at dave", 5000, () -> chatOf(dave, CAROL) != null
                && chatOf(dave, CAROL).getItemCount2() > 0 && popup(dave, CAROL) >= 0);
        ListItem2 line = (ListItem2) chatOf(dave, CAROL).getItem(0);
        assertTrue(line.getText().indexOf("Hello") >= 0 && line.getText().endsWith("wrap"));
        TextLayout layout = (TextLayout) Emulator.get(line, "text");
        assertTrue("wraps", layout.lines.length > 1);
        boolean smiley = false;
        for (TextRun[] l : layout.lines) {
            for (TextRun r : l) {
                smiley |= r.hasImage();
            }
        }
        assertTrue("smiley drawn", smiley);
        int popup = popup(dave, CAROL);
        assertTrue("popup", popup >= 0);
        Emulator.screenshot("target/shots/chat-popup.png");
        // the popup opens the chat
        list(dave).selectItem(popup);
        Emulator.key(FIRE);
        assertSame(chatOf(dave, CAROL), shownChat(dave));
        type(dave, "Hi carol");
        cmd(dave, SEND);
        Emulator.waitFor("the answer at carol", 5000, () -> chat.getItemCount2() == 3);
        assertTrue(lastLine(chat, 0).endsWith("Hi carol"));
        show(carol);
        Emulator.screenshot("target/shots/chat-carol.png");
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        befriend();
        ChatList chat = openChat(carol, DAVE);
        int lines = chat.getItemCount2();
        cmd(carol, SEND);
        type(carol, "   ");
        cmd(carol, SEND);
        assertEquals(lines, chat.getItemCount2());
        assertEquals("   ", chat.getInputField().getString());
        // the next message reaches dave right after what went before it
        type(carol, "after");
        cmd(carol, SEND);
        Emulator.waitFor("the next message at dave", 5000, () -> lastLine(chatOf(dave, CAROL), 0).endsWith("after"));
        assertTrue(chatOf(dave, CAROL).getItemCount2() == 1 || !lastLine(chatOf(dave, CAROL), 1).endsWith("   "));
    }

    @Test
    public void anEmojiArrivesAsSent() throws Exception {
        befriend();
        openChat(carol, DAVE);
        type(carol, "Smile \uD83D\uDE00");
        cmd(carol, SEND);
        Emulator.waitFor("the emoji at dave", 5000, () -> chatOf(dave, CAROL) != null
                && lastLine(chatOf(dave, CAROL), 0).endsWith("Smile \uD83D\uDE00"));
    }

    @Test
    public void typingShowsAtTheOtherSideOnlyWhenSent() throws Exception {
        befriend();
        openChat(dave, CAROL);
        ChatList chat = openChat(carol, DAVE);
        TextBlock hint = (TextBlock) Emulator.get(chatOf(dave, CAROL), "statusLabel");
        Settings.sendTyping = true;
        type(carol, "x");
        Emulator.waitFor("typing at dave", 5000, () -> hint.getText().endsWith("is typing..."));
        show(dave);
        Emulator.screenshot("target/shots/chat-typing.png");
        chat.getInputField().setString("");
        Emulator.waitFor("typing stopped at dave", 5000, () -> hint.getText().length() == 0);
        Settings.sendTyping = false;
        type(carol, "y");
        assertNull(Emulator.get(carol, "composingJid"));
        chat.getInputField().setString("");
    }

    @Test
    public void symbolsInputMethodAndMultiTapOnTheChatInput() throws Exception {
        befriend();
        ChatList chat = openChat(carol, DAVE);
        InputTextField input = chat.getInputField();
        input.setString("");
        // the insert-symbol entry opens the smiley grid; the chosen smiley goes to the input
        cmd(carol, 211);
        InsertPrompt grid = (InsertPrompt) current(InsertPrompt.class);
        cmd(grid, 224);
        shown(carol);
        assertEquals(":-)", input.getString());
        // multi-tap once the keypad is chosen in the input settings
        Settings.input = 3;
        carol.updateChatViews();
        Emulator.key('2', '2');
        Emulator.waitFor("b committed", 3000, () -> ":-)b".equals(Emulator.get(input, "text")));
        // key 1 gives the symbols of /symbols.txt: the fifth is ':'
        Emulator.key('1', '1', '1', '1', '1');
        Emulator.waitFor("a symbol committed", 3000, () -> ":-)b:".equals(Emulator.get(input, "text")));
        // the input method list: Russian keys
        carol.openEditMenu(); // the edit menu (the edit key opens it)
        Emulator.key('1'); // its input method entry
        LanguageList methods = (LanguageList) current(LanguageList.class);
        methods.setBodyIndex(methods.indexOfTitle("ru"));
        cmd(methods, 225);
        shown(carol);
        Emulator.key('2');
        Emulator.waitFor("a Cyrillic letter", 3000, () -> ":-)b:\u0430".equals(Emulator.get(input, "text")));
        Emulator.key('1', '1', '1', '1', '1', '1');
        Emulator.waitFor("a symbol in the Russian keys", 3000, () -> ":-)b:\u0430;".equals(Emulator.get(input, "text")));
        Settings.input = 1;
        carol.updateChatViews();
        input.setKeymapName("standart");
        input.setString("");
    }

    @Test
    public void chatTabsSurviveTheSettingsAndClose() throws Exception {
        befriend();
        ChatList chat = openChat(carol, DAVE);
        TabBar tabs = (TabBar) Emulator.get(carol, "infoBar");
        int count = tabs.getItemCount2();
        carol.setupMainTabs(); // the language and input settings call it
        assertEquals(count, tabs.getItemCount2());
        assertSame(chat, shownChat(carol));
        carol.setChatWordWrap(false);
        assertFalse((Boolean) Emulator.get(chat, "wordWrap"));
        carol.setChatWordWrap(true);
        // left at the start of the empty input goes to the contacts tab, right back to the chat
        Emulator.key(-3);
        assertNull(shownChat(carol));
        assertSame(Emulator.get(carol, "contactsBody"), Emulator.get(carol, "body"));
        Emulator.key(-4);
        assertSame(chat, shownChat(carol));
        cmd(carol, CLOSE_CHAT);
        assertNull(shownChat(carol));
        assertEquals(count - 1, tabs.getItemCount2());
        assertNull(chatOf(carol, DAVE));
    }

    @Test
    public void fontSettingsReachTheContactListAndTheOpenChatAtOnce() throws Exception {
        befriend();
        ChatList chat = openChat(carol, DAVE);
        AlignSettingsScreen fonts = new AlignSettingsScreen(Talk.display);
        ((ChoiceField) Emulator.get(fonts, "secondChoice")).setSelectedLabel(Strings.get(241)); // contacts: large
        ((ChoiceField) Emulator.get(fonts, "thirdChoice")).setSelectedLabel(Strings.get(240)); // chat: medium
        try {
            cmd(fonts, 255);
            assertEquals(Font.SIZE_LARGE, list(carol).getFont().getSize());
            assertEquals(Font.SIZE_MEDIUM, chat.getFont().getSize());
        } finally {
            Settings.rosterFontSize = 8;
            Settings.chatFontSize = 8;
            carol.refreshTheme();
        }
    }

    /** The sound card of the tests (META-INF/services): counts the tones that ask it for a line. */
    public static class Tones extends MixerProvider {
        static final AtomicInteger played = new AtomicInteger();
        static final Mixer.Info INFO = new Mixer.Info("tones", "test", "", "1") { };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
                if (m.getName().equals("getLine")) {
                    played.incrementAndGet();
                    return Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {((Line.Info) a[0]).getLineClass()},
                            (p2, m2, a2) -> nothing(m2));
                }
                return m.getName().equals("getMixerInfo") ? INFO : m.getName().equals("isLineSupported") ? true : nothing(m);
            });
        }

        // a line that takes everything and does nothing
        static Object nothing(Method m) {
            Class<?> type = m.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                    : type == float.class ? (Object) 0f : null;
        }
    }

    @Test
    public void anIncomingMessageVibratesAndSoundsAsTheSoundSettingsSay() throws Exception {
        befriend();
        show(carol);
        ((TabBar) Emulator.get(carol, "infoBar")).selectItem(0); // the contacts tab
        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new ArrayList<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) a[0]);
                    }
                    return m.invoke(device, a);
                }));
        Settings.vibratePopup = true;
        Settings.volumePopup = 0;
        Settings.vibrateChat = false;
        Settings.volumeChat = 50;
        try {
            int tones = Tones.played.get();
            // a popup over the contact list: it vibrates, silently
            xmpp(dave).sendChatMessage(CAROL, "one");
            Emulator.waitFor("a vibration", 5000, () -> vibrations.size() == 1);
            assertEquals(tones, Tones.played.get());
            // in the chat shown: a tone, no vibration
            openChat(carol, DAVE);
            xmpp(dave).sendChatMessage(CAROL, "two");
            Emulator.waitFor("a tone", 5000, () -> Tones.played.get() == tones + 1);
            assertEquals(1, vibrations.size());
        } finally {
            DeviceFactory.setDevice(device);
            Settings.vibratePopup = false;
            Settings.volumePopup = 60;
            Settings.vibrateChat = true;
            Settings.volumeChat = 0;
        }
    }

    @Test
    public void contactOptionsGroupTheListAndSetTheTabs() throws Exception {
        befriend();
        xmpp(carol).setRosterItem(DAVE, "Dave", "Work");
        Emulator.waitFor("dave in Work", 5000, () -> "Work".equals(contact(carol, DAVE).group));
        TabBar tabs = (TabBar) Emulator.get(carol, "infoBar");
        tabs.selectItem(0); // the contact list
        PreferencesScreen options = new PreferencesScreen(Talk.display);
        ((CheckBoxItem) Emulator.get(options, "groupsField")).setChecked(true); // show groups
        ((CheckBoxItem) Emulator.get(options, "imGroupsField")).setChecked(true); // group by network
        ((CheckBoxItem) Emulator.get(options, "contactsTabField")).setChecked(false); // contacts tab
        ((CheckBoxItem) Emulator.get(options, "chatTabsField")).setChecked(false); // chats in contact list
        XmppPeer erin = new XmppPeer("erin", "secret", "im-service.example", "peer");
        try {
            cmd(options, 255);
            // a header row with the network and the group above its first contact; no contacts tab
            int row = list(carol).getContactIndex(DAVE);
            assertEquals("Jabber: Work", ((ListItem2) list(carol).getItem(row - 1)).getText());
            assertNull(list(carol).getContact(row - 1));
            assertEquals(-1, tabs.getTabIndex(Strings.get(141), null));
            assertSame(Emulator.get(carol, "contactsBody"), Emulator.get(carol, "body"));
            // a chat with a stranger is a tab only, and with chats in the contact list a row too;
            // her message's popup outlasts the rebuilt list
            erin.send("<message to='" + CAROL + "' type='chat'><body>hi</body></message>");
            Emulator.waitFor("erin's chat and popup", 5000, () -> popup(carol, "erin@im-service.example") >= 0);
            assertFalse(listed(carol, "erin@im-service.example"));
            Settings.mixChatTabs = true;
            carol.rebuildTabs();
            assertTrue(listed(carol, "erin@im-service.example"));
            assertTrue(popup(carol, "erin@im-service.example") >= 0);
            // the list is drawn with no tab selected; right goes through the chats, Back to the list
            Emulator.screenshot("target/shots/chat-no-contacts-tab.png");
            for (int i = 0; i < tabs.getItemCount2(); i++) {
                Emulator.key(-4);
                assertSame(chatOf(carol, ((MenuItem) tabs.getItem(i)).getSource().jid), shownChat(carol));
            }
            Emulator.key(-11);
            assertNull(shownChat(carol));
            list(carol).selectItem(list(carol).getContactIndex("erin@im-service.example"));
            cmd(carol, OPEN_CHAT);
            assertSame(chatOf(carol, "erin@im-service.example"), shownChat(carol));
            cmd(carol, CLOSE_CHAT);
            assertFalse(listed(carol, "erin@im-service.example"));
        } finally {
            erin.close();
            Settings.showGroups = false;
            Settings.showIMGroups = false;
            Settings.showTabContacts = true;
            Settings.mixChatTabs = true;
            carol.rebuildTabs();
        }
        assertEquals(0, tabs.getTabIndex(Strings.get(141), null));
        for (int i = 0; i < list(carol).getItemCount2(); i++) {
            assertTrue(list(carol).getContact(i) != null || list(carol).getItem(i) instanceof PopupMessageItem);
        }
    }

    // issue 25, finds 8 and 23: constraints are values; an e-mail address field (1) takes letters
    // from a keyboard, a phone number field (3) digits only
    @Test
    public void anEmailAddressFieldTakesLettersAndAPhoneNumberFieldDigits() {
        Settings.input = 2; // a keyboard: keys deliver their characters
        InputTextField email = new InputTextField(carol, "", "", 1, 100);
        InputTextField phone = new InputTextField(carol, "", "", 3, 100);
        assertEquals("lower case letters first", 2, email.getInputMode());
        for (char c : "a@b1".toCharArray()) {
            email.onKeyEvent(c);
            phone.onKeyEvent(c);
        }
        assertEquals("a@b1", email.getString());
        assertEquals("1", phone.getString());
    }

    // issue 25, find 17: popups over the contact list add no timer thread each
    @Test
    public void popupsDoNotPileUpTimerThreads() throws Exception {
        befriend();
        show(carol);
        ((TabBar) Emulator.get(carol, "infoBar")).selectItem(0); // the contacts tab
        long before = timerThreads();
        for (int i = 0; i < 4; i++) {
            xmpp(dave).sendChatMessage(CAROL, "popup " + i);
        }
        Emulator.waitFor("the popups", 5000, () -> chatOf(carol, DAVE) != null
                && lastLine(chatOf(carol, DAVE), 0).endsWith("popup 3") && popup(carol, DAVE) >= 0);
        assertTrue(timerThreads() + " timer threads, " + before + " before", timerThreads() <= before + 1);
        list(carol).removePopupMessage(contact(carol, DAVE));
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    // issue 25: a tap on the input strip below the contact list or a chat opens the field's editor and
    // nothing in the list above it
    @Test
    public void aTapOnTheInputStripGoesToItsFieldAlone() throws Exception {
        befriend();
        ((TabBar) Emulator.get(carol, "infoBar")).selectItem(0);
        ContactList contacts = list(carol);
        contacts.setSearchMode(true);
        contacts.selectItem(contacts.getItemCount2() - 1);
        int row = contacts.getSelectedIndex2();
        tapTheStrip(carol);
        current(CommandTextBox.class);
        contacts.getSearchField().onCommand(254);
        shown(carol);
        assertNull(shownChat(carol));
        assertEquals(row, contacts.getSelectedIndex2());
        contacts.setSearchMode(false);

        ChatList chat = openChat(carol, DAVE);
        try {
            chat.setSearchMode(true);
            chat.addMessage("", "a line", false, 0, chat.getFont(), 0, chat.getFont());
            chat.selectItem(-1);
            tapTheStrip(carol);
            current(CommandTextBox.class);
            chat.getInputField().onCommand(254);
            shown(carol);
            assertEquals(-1, chat.getSelectedIndex2());
        } finally {
            cmd(carol, CLOSE_CHAT);
        }
    }

    // presses and releases 3 pixels above the bottom of the body, where the input strip is
    static void tapTheStrip(MainForm f) {
        int y = f.getHeight() - (f.fullScreen ? f.softKeys.getContentHeight() : 0) - 3;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(20, y);
        display.pointerReleased(20, y);
        Emulator.sync();
    }
}
