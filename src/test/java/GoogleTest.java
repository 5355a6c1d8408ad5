import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 8: the Google Talk preset against the stand-ins in stubs/prosody (google.cfg.lua): the sign-in
 * (ClientLogin.cgi over HTTPS on www.relay-service.example:443, Captcha.cgi on its port 80; the JVM trusts
 * the server's certificate as run.sh's does) and the host 8mail.com reached as
 * talk.google.com, whose only SASL mechanism is X-GOOGLE-TOKEN. Accounts (password "secret"): trent
 * (token; a Jabber account on that host), victor (wrong password), peggy (captcha), walter (shared status).
 */
public class GoogleTest {

    /** The screen shown when the last sign-in started. */
    private static Object before;

    /** The stand-in's 3x5 captcha digits, rows top to bottom (stubs/prosody/mod_google_signin.lua). */
    private static final Map<String, String> FONT = new HashMap<>();

    @BeforeClass
    public static void startTalk() {
        String[] digits = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};
        for (int i = 0; i < 10; i++) {
            FONT.put(digits[i], "" + i);
        }
        Emulator.trustTheStubServer();
        Settings.autoReconnect = "never";
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
    }

    /** Signs in with the preset as a user does: the account screen's Save, or the offline screen's Connect. */
    private static void signIn(String user, String password) {
        signIn(AlertForm.GOOGLE, user, password, "");
    }

    private static void signIn(String account, String user, String password, String host) {
        goOffline();
        Settings.account = account;
        Settings.username = user;
        Settings.password = password;
        Settings.connectionType = "TCP socket";
        Settings.host = host;
        Settings.port = "";
        Settings.compression = false;
        before = Emulator.current();
        if (Emulator.current() instanceof StartForm) {
            ((StartForm) Emulator.current()).onCommand(255); // Connect
        } else {
            Talk.showMainForm(); // what the account screen's Save does
        }
    }

    private static void awaitConnected(String user) {
        Emulator.waitFor("connected", 20000, () -> xmpp().getEngineState() == 2);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() == Talk.mainForm);
        assertEquals(user + "@8mail.com", xmpp().getJid());
    }

    /** A refused login brings a new account screen with "Wrong login or password". */
    private static void awaitRefused() {
        Emulator.waitFor("the account screen", 20000, () -> Emulator.current() instanceof AlertForm
                && Emulator.current() != before);
        TextBlock message = (TextBlock) ((AlertForm) Emulator.current()).getBodyItem(0);
        assertEquals(Strings.get(417), message.getText());
    }

    private static void goOffline() {
        if (Talk.mainForm != null && xmpp().getEngineState() > 0) {
            Talk.mainForm.onCommand(9); // Offline
            Emulator.waitFor("the offline screen", 5000, () -> Emulator.current() instanceof StartForm);
        }
    }

    private static JabberStanzaHandler xmpp() {
        return (JabberStanzaHandler) Emulator.get(Talk.mainForm, "xmpp");
    }

    /** Reads the digits off the captcha image the prompt shows, as a person would. */
    private static String readCaptcha(InputPromptScreen prompt) {
        Image image = (Image) Emulator.get(prompt.getBodyItem(0), "image");
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int scale = h / 7;
        StringBuilder answer = new StringBuilder();
        for (int d = 0; d < (w / scale - 1) / 4; d++) {
            StringBuilder bits = new StringBuilder();
            for (int cy = 0; cy < 5; cy++) {
                for (int cx = 0; cx < 3; cx++) {
                    int x = (d * 4 + cx + 1) * scale + scale / 2;
                    int y = (cy + 1) * scale + scale / 2;
                    bits.append((rgb[y * w + x] & 0xff) < 128 ? '1' : '0');
                }
            }
            answer.append(FONT.get(bits.toString()));
        }
        return answer.toString();
    }

    @Test
    public void signsInWithATokenThenLogsInWithTheSavedToken() throws Exception {
        Settings.cookie = "";
        signIn("trent", "secret");
        awaitConnected("trent");
        String token = Settings.cookie;
        assertTrue("the sign-in's token is kept", token.length() > 0);
        // the next login uses the saved token alone: the password is not sent anywhere
        signIn("trent", "not the password");
        awaitConnected("trent");
        assertEquals(token, Settings.cookie);
        // a token the sign-in never issued is refused by the server
        Settings.cookie = "0123456789abcdef";
        signIn("trent", "secret");
        awaitRefused();
        Settings.cookie = "";
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        Settings.cookie = "";
        signIn("victor", "wrong");
        awaitRefused();
        assertEquals("no token", "", Settings.cookie);
        signIn("victor", "secret"); // the right one still works (and clears the failure count)
        awaitConnected("victor");
    }

    @Test
    public void asksForACaptchaAfterRepeatedFailuresAndARightAnswerLogsIn() throws Exception {
        Settings.cookie = "";
        for (int i = 0; i < 4 && !(Emulator.current() instanceof InputPromptScreen); i++) {
            signIn("peggy", "wrong");
            Emulator.waitFor("refused or the captcha", 20000, () -> Emulator.current() != before
                    && (Emulator.current() instanceof InputPromptScreen || Emulator.current() instanceof AlertForm));
        }
        assertTrue("the captcha after 3 failures", Emulator.current() instanceof InputPromptScreen);
        InputPromptScreen prompt = (InputPromptScreen) Emulator.current();
        Emulator.screenshot("target/shots/captcha.png");
        // a wrong answer is refused, even with the right password
        Settings.password = "secret";
        ((InputTextField) prompt.getBodyItem(1)).setString("0000");
        before = prompt;
        prompt.onCommand(12);
        awaitRefused();
        // Cancel, then Connect on the offline screen (the same session object) draws a new captcha;
        // its digits log in
        ((AlertForm) Emulator.current()).onCommand(254);
        Emulator.sync();
        ((StartForm) Emulator.current()).onCommand(255);
        Emulator.waitFor("a new captcha", 20000, () -> Emulator.current() instanceof InputPromptScreen
                && Emulator.current() != prompt);
        InputPromptScreen second = (InputPromptScreen) Emulator.current();
        assertNotEquals("a new captcha token", prompt.getName(), second.getName());
        ((InputTextField) second.getBodyItem(1)).setString(readCaptcha(second));
        second.onCommand(12);
        awaitConnected("peggy");
        assertTrue(Settings.cookie.length() > 0);
    }

    @Test
    public void aJabberAccountOnTheGoogleHostSetsAwayAsItsSharedStatus() throws Exception {
        Settings.cookie = "";
        signIn("Jabber", "trent@8mail.com", "secret", "talk.google.com");
        awaitConnected("trent");
        // My status: its levels include away, which has no shared status list
        String text = "out " + System.currentTimeMillis();
        Talk.mainForm.onCommand(3);
        Emulator.sync();
        NumericSettingsScreen screen = (NumericSettingsScreen) Emulator.current();
        ((ChoiceField) Emulator.get(screen, "levelList")).setSelectedLabel("3");
        ((InputTextField) Emulator.get(screen, "textField")).setString(text);
        screen.onCommand(255);
        Emulator.sync();
        // the app's next start gets it from the server
        goOffline();
        Talk.showMainForm();
        awaitConnected("trent");
        assertEquals(3, xmpp().getPresenceState());
        assertEquals(text, xmpp().getStatusMessage());
    }

    @Test
    public void storesTheSharedStatusChosenFromTheListsAndGetsItBackAfterAReconnect() throws Exception {
        Settings.cookie = "";
        signIn("walter", "secret");
        awaitConnected("walter");
        // a new text typed in under Busy
        String text = "coding " + System.currentTimeMillis();
        Talk.mainForm.onCommand(140);
        Emulator.sync();
        ContactPickerForm picker = (ContactPickerForm) Emulator.current();
        int row = -1;
        for (int i = 0; i < picker.getBodyItemCount(); i++) {
            ContactItem item = (ContactItem) picker.getBodyItem(i);
            if (item.getIndex() == 2 && item.getJid().equals(Strings.get(96) + " ...")) {
                row = i;
            }
        }
        picker.setBodyIndex(row);
        Emulator.screenshot("target/shots/shared-status.png");
        picker.onCommand(254);
        Emulator.sync();
        ((CommandTextBox) Emulator.current()).setString(text);
        picker.onCommand(253); // the text box's Save
        Emulator.sync();
        assertTrue(Emulator.current() == Talk.mainForm);
        // the app's next start: a new main screen gets the status from the server
        goOffline();
        Talk.showMainForm();
        awaitConnected("walter");
        assertEquals(2, xmpp().getPresenceState());
        assertEquals(text, xmpp().getStatusMessage());
        assertTrue(xmpp().getStatusLists()[2].contains(text));
        // a row of the lists: the default Available
        Talk.mainForm.onCommand(140);
        Emulator.sync();
        picker = (ContactPickerForm) Emulator.current();
        ContactItem selected = (ContactItem) picker.getBodyItem(picker.getBodyIndex());
        assertEquals("the current status is preselected", "2 " + text, selected.getIndex() + " " + selected.getJid());
        for (int i = 0; i < picker.getBodyItemCount(); i++) {
            ContactItem item = (ContactItem) picker.getBodyItem(i);
            assertNotEquals("listed under Busy only", "1 " + text, item.getIndex() + " " + item.getJid());
            if (item.getIndex() == 1 && item.getJid().equals(Strings.get(388))) {
                picker.setBodyIndex(i);
            }
        }
        Emulator.screenshot("target/shots/shared-status-lists.png");
        picker.onCommand(254);
        goOffline();
        Talk.showMainForm();
        awaitConnected("walter");
        assertEquals(1, xmpp().getPresenceState());
        assertEquals(Strings.get(388), xmpp().getStatusMessage());
        assertTrue("the typed text stays in the Busy list", xmpp().getStatusLists()[2].contains(text));
    }
}
