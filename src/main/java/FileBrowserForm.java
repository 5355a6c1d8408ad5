/*
 * Shows a file system directory as a selectable list. Directory entries end in '/', and the path
 * "/" stands for the list of file system roots. Activating a directory entry lists that directory
 * again, while the select soft key only forwards the configured code to the callback. Each listing
 * runs on its own thread and first joins the thread before it, so listings fill the body one after
 * another in request order.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

final class FileBrowserForm extends ItemListScreen {
    public FileBrowserForm(Display display, String rootDirectory, String file, boolean directoriesOnly, CommandListener2 callback, int commandCodeOnSelect) {
        super(display);

        this.callback = callback;
        this.commandCodeOnSelect = commandCodeOnSelect;
        foldersOnly = directoriesOnly;
        // Item activation is reported back as code 255
        setListener(this, 255);
        // The select key carries the caller's code. The back key's 224 is not handled here, so
        // onCommand passes it to ItemListScreen unless it equals the select code.
        addSoftKeyCommand(this.commandCodeOnSelect, 176, Command.SCREEN);
        addSoftKeyCommand(224, 4, Command.BACK);

        try {
            // Make sure that the given path exists, or else go to root
            FileConnection conn = (FileConnection)Connector.open("file://" + rootDirectory);
            conn.close();
        } catch (Throwable e) {
            rootDirectory = "/";
        }

        showFiles(rootDirectory, file, directoriesOnly);
    }

    private void showFiles(final String rootDirectory, final String file, final boolean directoriesOnly) {
        // Listing runs on its own thread so file I/O does not hold up the UI thread; each listing
        // waits for the one before it, so two never fill the list at once.
        final Thread previous = lister;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (previous != null) {
                        // An interrupt while waiting is swallowed, and the listing goes ahead
                        // anyway.
                        previous.join();
                    }
                } catch (InterruptedException e) {
                }
                String rootPath = rootDirectory;
                // The body is cleared before listing. If the root listing also fails below, the
                // screen stays empty.
                clearBody();
                Enumeration subdirs = null;
                try {
                    subdirs = listDirectory(FileBrowserForm.this, rootPath);
                } catch (Throwable e) {
                    AppUtils.logError(e, "FileBrowserForm::showFiles");
                }
                // Falls back to the roots when the listing threw, or when it returned null without
                // throwing.
                if (subdirs == null) {
                    // if weren't able to open, let's show root
                    rootPath = "/";
                    try {
                        subdirs = listDirectory(FileBrowserForm.this, rootPath);
                    } catch (Throwable e) {
                        AppUtils.logError(e, "FileBrowserForm::showFiles");
                        return;
                    }
                }

                FileBrowserForm.this.setTitle((rootPath.equals("/"))? "root": rootPath);
                if (rootPath.length() > 1) {
                    // The search starts before the trailing '/', which finds the parent's slash.
                    // For "/a/b/" it finds index 2, so the parent is "/a/". For "/a/" it finds 0,
                    // so the parent is "/". A path with no earlier slash, such as "E:/", gets an
                    // empty parent.
                    int index = rootPath.lastIndexOf('/', rootPath.length() - 2);
                    String parentDir = "";
                    if (index != -1) {
                        parentDir = rootPath.substring(0, index + 1);
                    }
                    FileBrowserForm.this.addItem(new ListItem(parentDir, ".."));
                }

                while (subdirs != null && subdirs.hasMoreElements()) {
                    String name = (String)subdirs.nextElement();
                    // A trailing '/' marks a directory, so in directory-only mode every other
                    // entry is skipped.
                    if (directoriesOnly && !name.endsWith("/")) {
                        continue;
                    }

                    // Each item holds the full path together with the bare entry name.
                    FileBrowserForm.this.addItem(new ListItem(rootPath + name, name));
                }
                int index = 0;
                if (file.length() > 0) {
                    // The preselected entry is matched by text. A miss (-1) falls back to the
                    // first row.
                    index = FileBrowserForm.this.indexOfText(file);
                }
                FileBrowserForm.this.setBodyIndex((index >= 0)? index: 0);
                FileBrowserForm.this.repaint();
            }
        });
        // Stored so that the next showFiles call waits for this thread.
        lister = thread;
        thread.start();
    }

    private static Enumeration listEntries(String path) throws Throwable {
        Enumeration entries = null;
        FileConnection conn = null;

        // At "/" the registry roots are returned. Any other path is opened as a file URL, listed,
        // and closed before returning.
        if (path.equals("/")) {
            entries = FileSystemRegistry.listRoots();
        } else {
            conn = (FileConnection)Connector.open("file://" + path);
            entries = conn.list();
            conn.close();
        }

        return entries;
    }
    
    public final void onCommand(int code) {
        // Code 255 is item activation. Only entries ending in '/' open a new listing, and file
        // entries just stay selected.
        if (code == 255) {
            String title = getSelectedTitle();
            if (title.endsWith("/")) {
                showFiles(title, "", foldersOnly);
            }
        } else if (code == commandCodeOnSelect) {
            callback.onCommand(commandCodeOnSelect);
        } else {
            super.onCommand(code);
        }
    }

    private boolean foldersOnly;
    private Thread lister;
    private CommandListener2 callback;
    private int commandCodeOnSelect;
    
    /**
     * Passes straight to listEntries. The form argument is not used in that call.
     */
    static Enumeration listDirectory(FileBrowserForm form, String path) throws Throwable {
        return listEntries(path);
    }
    
}
