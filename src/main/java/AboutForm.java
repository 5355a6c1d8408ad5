/*
 * Builds a read-only page-mode screen with the app version, credits, platform name and heap
 * figures. It routes two soft-key commands: 255 goes to showPending, and 254 hands the shared
 * error log screen this form through setNextDisplayable.
 */
import javax.microedition.lcdui.Display;

final class AboutForm extends TextEditCanvas {
    public AboutForm(Display display) {
        super(display);
        body.pageMode = true;
        setBodySpacing(1);

        setTitle(Strings.get(9));
        addSoftKeyCommand(255, 1, 2);
        addSoftKeyCommand(254, 8, 1);

        String v = Talk.instance.getAppProperty("MIDlet-Version");
        String msg = Strings.get(50) + "\n" + Strings.get(48) + " " + v + "\n\u00a9 2015 Sample Crew";
        addBodyItem(new TextBlock(this, msg, 1, false));
        addBodyItem(new TextBlock(this, "\nThanks to:\nJohn Doe - german and ukrainian translation", 1, false));
        addBodyItem(new TextBlock(this, "Richard Roe - testing", 1, false));
        addBodyItem(new TextBlock(this, "Jane Smith & Joe Bloggs - spanish translation", 1, false));
        addBodyItem(new TextBlock(this, "\n" + Talk.platformName, 1, false));
        // Requests garbage collection so the total and free memory figures below are less inflated
        // by unreclaimed objects. Values are divided by 1024 and truncated, so 1536000 bytes shows
        // as 1500 KB.
        System.gc();
        addBodyItem(new TextBlock(this, Strings.get(370) + " " + (Runtime.getRuntime().totalMemory() / 1024) + " KB", 1, false));
        addBodyItem(new TextBlock(this, Strings.get(369) + " " + (Runtime.getRuntime().freeMemory() / 1024) + " KB", 1, false));
       
        setBodyIndex(0);
    }

    public final void onCommand(int commandId) {
        if (commandId == 255) {
            showPending();
        } else if (commandId == 254) {
            Talk.errorLog.setNextDisplayable(this);
        } else {
            super.onCommand(commandId);
        }
    }
}
