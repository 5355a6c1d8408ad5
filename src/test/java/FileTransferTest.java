/*
 * Two accounts, ivan and judy, log in inside one emulated MIDlet and share its single display, so
 * the receiver's offer screen appears on the same screen the sender used. The class setup makes
 * them mutual contacts. The tests then drive offers through MainForm, FileBrowserForm and
 * PathInfoForm commands and read the results from private fields through Emulator.get. The static
 * forms, Settings.defaultDir and the files under fs are shared across tests, and each test waits
 * for its own last transfer to reach its final state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7: file transfer (SI offer + in-band bytestream) between ivan and judy through prosody, files
 * on MicroEmulator's JSR-75 file system (${user.home}/.microemulator/filesystem/c and /e).
 */
public class FileTransferTest {
    static final String IVAN = "ivan@im-service.example";
    static final String JUDY = "judy@im-service.example";
    // MainForm's file commands (section files) and FileBrowserForm's item activation
    static final int SEND_FILE = 110, FILE_CHOSEN = 111, ACCEPT = 112, DECLINE = 113, OPEN_ITEM = 255;
    // FileTransferItem states (LocalFile.getProgress)
    static final int COMPLETED = 4, ERROR = 5, DECLINED = 6, CANCELLED = 7;

    static MainForm ivan;
    static MainForm judy;
    /**
     * The emulated JSR-75 roots /c/ and /e/ are the folders c and e under this directory, so files
     * written here are what the browser lists.
     */
    static File fs = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    @BeforeClass
    public static void connect() throws Exception {
        new File(fs, "c/ivan").mkdirs();
        new File(fs, "e/judy").mkdirs();
        Emulator.start("Talk");
        Emulator.waitFor("the account screen", 10000, () -> Emulator.current() instanceof AlertForm);
        ivan = Emulator.login("ivan");
        judy = Emulator.login("judy");
        Talk.mainForm = ivan;
        // each is the other's contact (the server keeps it between runs)
        GroupInfo judyAtIvan = (GroupInfo) roster(ivan).get(JUDY);
        // The contacts are added only when judy is missing from ivan's roster or its subscription
        // field isn't 3; otherwise the server's stored roster is reused.
        if (judyAtIvan == null || judyAtIvan.subscription != 3) {
            xmpp(ivan).addContact(JUDY, "Judy");
            xmpp(judy).addContact(IVAN, "Ivan");
        }
        // Both directions are checked because each side's roster learns of the other's presence
        // separately.
        Emulator.waitFor("presence both ways", 15000, () -> online(ivan, JUDY) && online(judy, IVAN));
    }

    static JabberStanzaHandler xmpp(MainForm f) {
        return (JabberStanzaHandler) Emulator.get(f, "xmpp");
    }

    static Hashtable roster(MainForm f) {
        return (Hashtable) Emulator.get(f, "roster");
    }

    static boolean online(MainForm f, String jid) {
        GroupInfo c = (GroupInfo) roster(f).get(jid);
        // A contact counts as online only when its presence is positive and its text has a '/'
        // after the first character. For example, "judy@im-service.example/x" passes, while a bare
        // JID fails.
        return c != null && c.presence > 0 && c.text.indexOf('/') > 0;
    }

    static File write(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeat for equal sizes. A size of 0 writes an
        // empty file.
        new Random(size).nextBytes(data);
        File f = new File(fs, path);
        Files.write(f.toPath(), data);
        return f;
    }

    /** A transfer shown in f's chat with peer (its FileTransferItem), counted back from the last one. */
    static LocalFile transfer(MainForm f, String peer, int back) {
        ChatList chat = (ChatList) ((Hashtable) Emulator.get(f, "chats")).get(peer);
        Vector items = (Vector) Emulator.get(chat, "items");
        // The scan goes from the newest item backwards. back is decremented only when a
        // FileTransferItem is met, because && short-circuits. So back=1 skips the newest transfer
        // and returns the one before it.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i) instanceof FileTransferItem && back-- == 0) {
                return ((FileTransferItem) items.elementAt(i)).getTransfer();
            }
        }
        // The result is null when the chat or enough transfers don't exist yet. Inside waitFor,
        // the NullPointerException this causes counts as "not yet".
        return null;
    }

    static LocalFile lastTransfer(MainForm f, String peer) {
        return transfer(f, peer, 0);
    }

    static void waitState(MainForm f, String peer, int state) {
        // Until the chat shows a transfer, lastTransfer is null and the getProgress call throws,
        // which waitFor treats as not ready.
        Emulator.waitFor("transfer state " + state, 20000, () -> lastTransfer(f, peer).getProgress() == state);
    }

    /** Waits until the browser lists path, selects it and sends the command (activation or Choose). */
    static void pick(FileBrowserForm browser, String path, int command) {
        // Listing happens asynchronously, so the index is taken only after the title has appeared.
        Emulator.waitFor(path + " listed", 10000, () -> browser.indexOfTitle(path) >= 0);
        browser.setBodyIndex(browser.indexOfTitle(path));
        browser.onCommand(command);
    }

    /** sender picks file from the contact list's selected contact through the browser. */
    static void offerFromContactList(MainForm sender, String to, String folder, String file) {
        ContactList list = (ContactList) Emulator.get(sender, "contactList");
        list.selectItem(list.getContactIndex(to));
        // With an empty default folder the browser opens at the roots, which is why the first pick
        // is "/c/".
        Settings.defaultDir = ""; // the browser starts at the roots
        sender.onCommand(SEND_FILE);
        FileBrowserForm browser = shown(FileBrowserForm.class);
        // The order matters: the root is entered with Choose, the subfolder with activation, and
        // the file is chosen last, which leads to the offer.
        pick(browser, "/c/", FILE_CHOSEN); // Choose on a folder opens it
        pick(browser, folder, OPEN_ITEM);
        pick(browser, folder + file, FILE_CHOSEN);
    }

    static <T> T shown(Class<T> screen) {
        Emulator.waitFor(screen.getName() + " shown", 10000, () -> screen.isInstance(Emulator.current()));
        return screen.cast(Emulator.current());
    }

    static PathInfoForm offerScreen() {
        return shown(PathInfoForm.class);
    }

    static void setFolder(PathInfoForm form, String folder) {
        ((InputTextField) Emulator.get(form, "pathField")).setString(folder);
    }

    @Test
    public void sendsAFileByteForByte() throws Exception {
        // 300 * 1024 = 307200 bytes, enough for the in-band stream to carry it in many pieces.
        File source = write("c/ivan/photo.bin", 300 * 1024);
        new File(fs, "e/judy/photo.bin").delete();
        offerFromContactList(ivan, JUDY, "/c/ivan/", "photo.bin");
        PathInfoForm form = offerScreen();
        assertEquals("photo.bin", form.getInfo().getFileName());
        assertEquals(300 * 1024, form.getInfo().getSize());
        setFolder(form, "/e/judy");
        form.onCommand(ACCEPT);
        waitState(ivan, JUDY, COMPLETED);
        waitState(judy, IVAN, COMPLETED);
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(fs, "e/judy/photo.bin").toPath()));
        assertEquals(300 * 1024, lastTransfer(ivan, JUDY).getTotal());
        // The folder was typed as "/e/judy" without a trailing slash, so this checks that the
        // accepted folder is stored with one.
        assertEquals("/e/judy/", Settings.defaultDir);
        Emulator.screenshot("target/shots/files-sent.png");
    }

    @Test
    public void receivesAFileFromAChatIntoAFolderChosenInTheBrowser() throws Exception {
        // 204805 bytes, so the size is not a multiple of 1024.
        File source = write("c/ivan/notes.bin", 200 * 1024 + 5);
        new File(fs, "c/ivan/in").mkdirs();
        new File(fs, "c/ivan/in/notes.bin").delete();
        // judy sends from her chat with ivan (its tab); the file is hers to send
        Files.copy(source.toPath(), new File(fs, "e/judy/notes.bin").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ContactList list = (ContactList) Emulator.get(judy, "contactList");
        list.selectItem(list.getContactIndex(IVAN));
        // Command 20 opens the chat with the selected contact. The assertion confirms that a chat
        // contact is now set before sending.
        judy.onCommand(20); // open the chat
        assertTrue(Emulator.get(judy, "chatContact") != null);
        Settings.defaultDir = "";
        judy.onCommand(SEND_FILE);
        FileBrowserForm browser = shown(FileBrowserForm.class);
        pick(browser, "/e/", OPEN_ITEM);
        pick(browser, "/e/judy/", OPEN_ITEM);
        pick(browser, "/e/judy/notes.bin", FILE_CHOSEN);
        // ivan picks the folder with the offer screen's browser
        PathInfoForm form = offerScreen();
        setFolder(form, "/c/ivan/");
        // Command 255 on the offer screen opens a folder browser starting from the typed path.
        form.onCommand(255);
        FileBrowserForm folders = shown(FileBrowserForm.class);
        // it opens the parent with the typed folder selected
        Emulator.waitFor("ivan/ selected", 10000, () -> folders.getSelectedTitle().equals("/c/ivan/"));
        folders.onCommand(OPEN_ITEM);
        pick(folders, "/c/ivan/in/", 254);
        // The chosen folder reaches the offer screen's path, with its trailing slash kept.
        assertEquals("/c/ivan/in/", form.getPath());
        form.onCommand(ACCEPT);
        waitState(judy, IVAN, COMPLETED);
        waitState(ivan, JUDY, COMPLETED);
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(fs, "c/ivan/in/notes.bin").toPath()));
    }

    @Test
    public void declinedOfferLeavesNothingAndTheSenderSeesItRefused() throws Exception {
        write("c/ivan/secret.bin", 1000);
        new File(fs, "e/judy/secret.bin").delete();
        offerFromContactList(ivan, JUDY, "/c/ivan/", "secret.bin");
        PathInfoForm form = offerScreen();
        setFolder(form, "/e/judy/");
        form.onCommand(DECLINE);
        waitState(ivan, JUDY, DECLINED);
        // The receiver's item ends DECLINED too. The receiver also drops its entry in transfers,
        // keyed by the item's title, so no file is created.
        assertEquals(DECLINED, lastTransfer(judy, IVAN).getProgress());
        assertFalse(new File(fs, "e/judy/secret.bin").exists());
        assertFalse(((Hashtable) Emulator.get(judy, "transfers")).containsKey(lastTransfer(judy, IVAN).getTitle()));
    }

    @Test
    public void emptyFileArrivesEmpty() throws Exception {
        write("c/ivan/empty.txt", 0);
        new File(fs, "e/judy/empty.txt").delete();
        offerFromContactList(ivan, JUDY, "/c/ivan/", "empty.txt");
        PathInfoForm form = offerScreen();
        setFolder(form, "/e/judy/");
        form.onCommand(ACCEPT);
        waitState(judy, IVAN, COMPLETED);
        waitState(ivan, JUDY, COMPLETED);
        assertEquals(0, new File(fs, "e/judy/empty.txt").length());
    }

    @Test
    public void folderThatCannotBeWrittenFailsBothSides() throws Exception {
        write("c/ivan/lost.bin", 5000);
        offerFromContactList(ivan, JUDY, "/c/ivan/", "lost.bin");
        PathInfoForm form = offerScreen();
        // "/nosuchroot/" is not one of the file system's roots, so the receiver cannot open a file
        // there.
        setFolder(form, "/nosuchroot/");
        form.onCommand(ACCEPT);
        // the open is refused with bad-request: the sender stops with an error
        waitState(ivan, JUDY, ERROR);
        waitState(judy, IVAN, ERROR);
    }

    @Test
    public void aNewOfferReplacesAnUnansweredOneWhichTimesOut() throws Exception {
        write("c/ivan/first.bin", 10);
        write("c/ivan/second.bin", 20);
        offerFromContactList(ivan, JUDY, "/c/ivan/", "first.bin");
        PathInfoForm first = offerScreen();
        // A second offer is sent while the first screen is still unanswered.
        offerFromContactList(ivan, JUDY, "/c/ivan/", "second.bin");
        Emulator.waitFor("the second offer", 10000,
                () -> Emulator.current() instanceof PathInfoForm && Emulator.current() != first);
        // the first offer is answered remote-server-timeout: an error for the sender
        Emulator.waitFor("the first offer failed, cancelled at judy", 10000, () -> transfer(ivan, JUDY, 1).getProgress() == ERROR
                && transfer(judy, IVAN, 1).getProgress() == CANCELLED);
        assertEquals("second.bin", offerScreen().getInfo().getFileName());
        // The second offer is declined so that no transfer is left pending for later tests.
        offerScreen().onCommand(DECLINE);
        waitState(ivan, JUDY, DECLINED);
    }
}
