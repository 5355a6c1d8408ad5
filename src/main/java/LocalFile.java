/*
 * Holds one file transfer's metadata together with the file connection and streams used to read or
 * write it. The five-argument constructor describes an incoming file (mode 2) from a given name
 * and size without touching storage, while the path-based one describes an outgoing file (mode 1)
 * and opens the path at once to read its name and size. Setting progress or total notifies an
 * attached FileTransferItem so it repaints. The connection and each stream are opened on first use
 * and cached until close releases them all.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File wrapper for file transfer operations.
 * Represents both local files (for sending) and remote files (for receiving).
 */
final class LocalFile
{
    private String title = "";
    private String fileName = "";
    private String path = "";
    private String description = "";
    private int size;
    /**
     * Per-file counter used by nextId, starting at 0.
     */
    private int idCounter;
    private GroupInfo owner;
    private FileTransferItem listener;
    private int mode; // 1 = outgoing, 2 = incoming
    private int progress;
    private int total;
    private FileConnection connection;
    private java.io.InputStream input;
    private OutputStream output;

    /**
     * Creates a remote file (for receiving).
     */
    public LocalFile(String title, GroupInfo owner, String fileName, int size, String description)
    {
        this.title = title;
        this.owner = owner;
        this.fileName = fileName;
        this.size = size;
        this.description = description;
        this.mode = 2;
        // Progress starts at 1 in both constructors.
        progress = 1;
    }

    /**
     * Creates a local file (for sending).
     */
    public LocalFile(String title, GroupInfo owner, String path, String description) throws Throwable
    {
        this.title = title;
        this.owner = owner;
        this.path = path;

        // open must run before the name and size are read; an exception from it leaves the
        // constructor.
        open();
        this.fileName = connection.getName();
        // The long file size is cast to int.
        this.size = (int) connection.fileSize();
        this.description = description;
        this.mode = 1;
        progress = 1;
    }

    public final void setListener(FileTransferItem listener)
    {
        this.listener = listener;
    }

    private void notifyListener()
    {
        // With no listener attached, updates only change the fields.
        if (listener != null)
            listener.updateAndRepaint();
    }

    public final int getMode()
    {
        return mode;
    }

    public final void setProgress(int progress)
    {
        this.progress = progress;
        notifyListener();
    }

    public final int getProgress()
    {
        return progress;
    }

    public final void setTotal(int total)
    {
        this.total = total;
        notifyListener();
    }

    public final int getTotal()
    {
        return total;
    }

    public final int nextId()
    {
        // Post-increment: the first call returns 0, then 1, and so on.
        return idCounter++;
    }

    public final String getDescription()
    {
        return description;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getFileName()
    {
        return fileName;
    }

    public final int getSize()
    {
        return size;
    }

    public final GroupInfo getOwner()
    {
        return owner;
    }

    public final void setPath(String path)
    {
        this.path = path;
    }

    public final String getPath()
    {
        return path;
    }

    public final FileConnection open() throws Throwable
    {
        // Once opened, the connection is reused even if setPath changes the path, until close
        // clears it.
        if (connection == null)
            connection = (FileConnection) Connector.open("file://" + path);
        return connection;
    }

    public final java.io.InputStream openInputStream() throws Throwable
    {
        if (input == null)
        {
            open();
            input = connection.openInputStream();
        }
        return input;
    }

    public final OutputStream openOutputStream() throws Throwable
    {
        if (output == null)
        {
            open();
            // An existing file is deleted and created again, so writing always starts from an
            // empty file.
            if (connection.exists())
                connection.delete();
            connection.create();
            output = connection.openOutputStream();
        }
        return output;
    }

    public final void close()
    {
        // Each resource is closed separately with errors ignored and its reference cleared, so a
        // later open starts fresh.
        if (input != null)
        {
            try { input.close(); } catch (Throwable e) {}
            input = null;
        }
        if (output != null)
        {
            try { output.close(); } catch (Throwable e) {}
            output = null;
        }
        if (connection != null)
        {
            try { connection.close(); } catch (Throwable e) {}
            connection = null;
        }
    }
}
