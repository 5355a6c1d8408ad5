import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 in the test's own JVM, headless. The MIDlet's classes come
 * from the test's class loader (--appclassloader system), so a test reaches the program's static
 * objects directly (Talk.instance, Talk.display.getCurrent(), ...). Application properties are read
 * from target/talk.jad (written by the build before the tests), RMS is kept in memory, and JSR-75
 * file:// is served from ${user.home}/.microemulator/filesystem (the pom sets user.home to
 * target/emu-home). One MIDlet per JVM: the program's statics outlive a restart, so surefire forks a
 * fresh JVM for each test class.
 */
public final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet (once per JVM); its constructor and startApp have run when this returns. */
    public static synchronized void start(String midletClass) {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/talk.jad",
                "--impl", "org.microemu.cldc.file.FileSystem", midletClass});
    }

    /** Trusts the certificate of the stand-in server (stubs/prosody/start.sh), as run.sh does: direct TLS, HTTPS. */
    public static void trustTheStubServer() {
        String dir = System.getenv("PROSODY_STUB_DIR") != null ? System.getenv("PROSODY_STUB_DIR") : "/tmp/xmpp-stub";
        System.setProperty("javax.net.ssl.trustStore", dir + "/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** The Displayable on the emulator's screen, or null. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases each key on the current Displayable, as the device's keypad does, and waits until handled. */
    public static void key(int... keyCodes) {
        for (int k : keyCodes) {
            display().keyPressed(k);
            display().keyReleased(k);
        }
        sync();
    }

    /** Waits until every event queued for the MIDlet's display so far (keys, repaints, callSerially) has run. */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the MIDlet's event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls the condition until it holds; an exception counts as "not yet". Fails after timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Repaints the screen and writes it as a PNG (the device's whole display area, soft-key labels included). */
    public static void screenshot(String pngPath) throws IOException {
        display().repaint();
        sync();
        MutableImage image = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        BufferedImage picture = (BufferedImage) ((J2SEMutableImage) image).getImage();
        File file = new File(pngPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(picture, "png", file);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Reads a field of the program's object (private ones too), e.g. get(Talk.mainForm, "xmpp"). */
    public static Object get(Object target, String field) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + field + " in " + target.getClass());
    }

    /** Connects a MainForm of its own as user@im-service.example (password "secret") and waits until it is online. */
    public static MainForm login(String user) {
        Settings.account = AlertForm.JABBER;
        Settings.username = user + "@im-service.example";
        Settings.password = "secret";
        Settings.host = "127.0.0.1";
        Settings.port = "5222";
        Settings.connectionType = "TCP socket";
        MainForm form = new MainForm(Talk.display);
        form.connectSession();
        Emulator.waitFor(user + " online", 15000, () -> (Boolean) Emulator.get(form, "wasConnected"));
        return form;
    }
}
