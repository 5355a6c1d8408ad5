import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The harness itself: Talk starts in the emulator, reads the JAD, sees JSR-75 and takes keys. */
public class EmulatorTest {

    @BeforeClass
    public static void startTalk() {
        Emulator.start("Talk");
    }

    @Test
    public void startsOnTheAccountScreenWithoutAnAccount() throws Exception {
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        assertEquals("1.0.0", Talk.instance.getAppProperty("MIDlet-Version"));
        assertTrue(Talk.hasFileConnection);
        Emulator.key(-2); // down on MicroEmulator's default device
        Emulator.screenshot("target/screenshots/account.png");
    }
}
