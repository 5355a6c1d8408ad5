/*
 * Shows the result of an update check: a response starting with need_update is parsed for version,
 * jar size and change notes and offers download or dismiss keys, and any other response shows a
 * single message with one dismiss key. closeOnExit decides whether dismissing returns to the main
 * form or goes through showPending.
 */
import javax.microedition.lcdui.Display;

/**
 * Update availability form.
 * Shows update version info and download option.
 */
final class UpdateForm extends TextEditCanvas
{
    private boolean closeOnExit;

    public UpdateForm(Display display, String response)
    {
        this(display, response, true);
    }

    public UpdateForm(Display display, String response, boolean closeForm)
    {
        super(display);
        body.pageMode = true;
        closeOnExit = closeForm;
        setBodySpacing(1);
        setTitle(Strings.get(101));

        // Fields come from fixed markers: the block inside the pre element with id jad, then the
        // MIDlet-Version and MIDlet-Jar-Size lines ended by CRLF.
        if (response.startsWith("need_update"))
        {
            // Parse JAD file content
            String jadSection = AppUtils.substringBetween(response, "<pre id=jad>", "</pre>");
            String version = AppUtils.substringBetween(jadSection, "MIDlet-Version: ", "\r\n");
            String sizeStr = AppUtils.substringBetween(jadSection, "MIDlet-Jar-Size: ", "\r\n");
            String changes = AppUtils.substringBetween(response, "<pre id=version>", "</pre>");

            int sizeKb = 0;
            // A missing or non-numeric size leaves 0; bytes are divided by 1024 and truncated, so
            // 1536 shows as 1.
            try { sizeKb = Integer.parseInt(sizeStr) / 1024; }
            catch (Throwable e) {}

            String info = new StringBuffer().append(Strings.get(102)).append("\n").append('\n')
                .append(Strings.get(48)).append(": ").append(version).append('\n')
                .append(Strings.get(49)).append(": ").append(sizeKb).append(" Kb\n").append('\n')
                .append(Strings.get(103)).append('\n').toString();

            addBodyItem(new TextBlock(this, info, 1, false));

            // Change notes are shown only when the version block is not empty.
            if (changes.length() > 0)
                addBodyItem(new TextBlock(this, new StringBuffer().append("\n").append(Strings.get(104)).append(":\n\n").append(changes).toString(), 0, false));

            addSoftKeyCommand(255, 46, 1);
            addSoftKeyCommand(254, 47, 2);
        }
        else
        {
            addBodyItem(new TextBlock(this, Strings.get(105), 1, false));
            addSoftKeyCommand(253, 1, 2);
        }

        setBodyIndex(0);
    }

    public final void onCommand(int command)
    {
        if (command == 255)
        {
            try
            {
                // Asks the platform to open the download with the stored phone and app id, then
                // ends the MIDlet with notifyDestroyed; an exception from either is logged.
                Talk.instance.platformRequest(new StringBuffer().append("http://download.example/talkonaut.jad?m=").append(Settings.phone).append("&appid=").append(Talk.appId).toString());
                Talk.instance.notifyDestroyed();
            }
            catch (Throwable e) { AppUtils.logError(e, "UpdateForm::onCommand"); }

            // If those calls return, the main form is still shown when closeOnExit is set.
            if (closeOnExit)
                Talk.showMainForm();
        }
        else if (command == 254)
        {
            if (closeOnExit)
                Talk.showMainForm();
            else
                showPending();
        }
        else if (command == 253)
        {
            if (closeOnExit)
                Talk.showMainForm();
            else
                showPending();
        }
        else
            super.onCommand(command);
    }
}
