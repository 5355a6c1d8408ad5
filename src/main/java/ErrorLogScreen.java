/*
 * Shows timestamped error lines as a short scrolling list, registering itself with AppUtils as the
 * error logger while it exists.
 */
import javax.microedition.lcdui.Display;

final class ErrorLogScreen extends TextEditCanvas  {

    public ErrorLogScreen(Display display) {
        super(display);
        setTitle(Strings.get(8));
        addSoftKeyCommand(255, 1, 2);
        AppUtils.setLogger(this);
    }

    public final void onCommand(int code) {
        if(code == 255) {
            showPending();
        } else {
            super.onCommand(code);
        }
    }

    public final void showError(String text) {
        // When the text mentions OutOfMemoryError, this log screen is set to come back to whatever
        // screen is currently shown.
        displayLog(AppUtils.currentTimeStamp() + ": " + text);
        if(text.indexOf("OutOfMemoryError") != -1)
            setNextDisplayable(Talk.display.getCurrent());
    }

    private void displayLog(String text) {
        // Unregisters itself while the new line is added, so an error raised during that step is
        // not routed back into this same method. It re-registers afterwards.
        AppUtils.setLogger((ErrorLogScreen)null);
        // Drops the oldest line first whenever more than 10 lines exist. With 11 lines it goes to
        // 10, adds one and is back to 11, so the list holds at most 11.
        if(getBodyItemCount() > 10)
            removeBodyItem(0);
        addBodyItem(new ListItem2(this, new TextLayout(text, getFont(), 0), null, true));
        AppUtils.setLogger(this);
    }
}
