/*
 * Shows a file transfer's name and its downloaded and total sizes in kB, plus the same two figures
 * for the compressed stream when compression is enabled. All values are fixed when the form is
 * built and nothing here updates them later. Command 255 leaves through showPending, the command
 * id passed in goes to the listener, and anything else goes to the base class.
 */
import javax.microedition.lcdui.Display;

/**
 * File transfer info form.
 * Shows file details and transfer progress.
 */
final class InfoForm extends TextEditCanvas
{
    private CommandListener2 listener;
    private int commandId;
    private TextBlock downloadedLabel;
    private TextBlock sizeLabel;

    public InfoForm(Display display, CommandListener2 listener, int commandId,
                    int downloaded, int total, String fileName,
                    int compressedDownloaded, int compressedTotal)
    {
        super(display);
        body.pageMode = true;
        this.listener = listener;
        setTitle(Strings.get(70));
        this.commandId = commandId;
        addSoftKeyCommand(255, 1, 2);
        addSoftKeyCommand(this.commandId, 162, 1);

        // File info
        addBodyItem(new TextBlock(this, new StringBuffer().append(Strings.get(71)).append("\n").append(fileName).append("\n ").toString(), 1, false));
        // Sizes are formatted by AppUtils.formatKilobytes and given a kB suffix.
        downloadedLabel = new TextBlock(this, new StringBuffer().append(Strings.get(72)).append(" ").append(AppUtils.formatKilobytes(downloaded)).append(" kB").toString(), 1, false);
        sizeLabel = new TextBlock(this, new StringBuffer().append(Strings.get(73)).append(" ").append(AppUtils.formatKilobytes(total)).append(" kB").toString(), 1, false);
        addBodyItem(downloadedLabel);
        addBodyItem(sizeLabel);

        // Compressed info
        if (Settings.compression)
        {
            addBodyItem(new TextBlock(this, new StringBuffer().append("\n").append(Strings.get(386)).toString(), 1, false));
            addBodyItem(new TextBlock(this, new StringBuffer().append(Strings.get(72)).append(" ").append(AppUtils.formatKilobytes(compressedDownloaded)).append(" kB").toString(), 1, false));
            addBodyItem(new TextBlock(this, new StringBuffer().append(Strings.get(73)).append(" ").append(AppUtils.formatKilobytes(compressedTotal)).append(" kB").toString(), 1, false));
        }

        setBodyIndex(0);
    }

    public final void onCommand(int command)
    {
        // 255 is bound to the left soft key above and closes the form.
        if (command == 255)
            showPending();
        else if (command == commandId)
            listener.onCommand(command);
        else
            super.onCommand(command);
    }
}
