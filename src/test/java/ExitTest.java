import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 12: Exit adds the session's traffic to the stored counters, as going offline does. Exit ends
 * the MIDlet, so this runs in a JVM of its own.
 */
public class ExitTest {

    @Test
    public void exitKeepsTheSessionsTraffic() throws Exception {
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        MainForm form = Emulator.login("frank");
        JabberStanzaHandler xmpp = (JabberStanzaHandler) Emulator.get(form, "xmpp");
        int wire = xmpp.getBytesReceived();
        assertTrue(wire > 0);
        Settings.inCounter = 0;
        form.onCommand(8); // Exit
        Settings.inCounter = -1;
        Settings.load();
        // with what came in after the reading
        assertTrue(Settings.inCounter >= wire);
    }
}
