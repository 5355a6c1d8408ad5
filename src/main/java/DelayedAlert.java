/*
 * Shows a waiting screen that cycles four cached images every 400 ms above a message, and reports
 * OK or Cancel to a listener. startTimer can make OK fire on its own: it schedules a DelayedTask
 * that comes back through onTimer with id 1001, and onTimer turns that into the OK command. Both
 * commands stop the animation and cancel the pending timer before the listener hears of them. The
 * Cancel key appears only after showCancelButton.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class DelayedAlert extends SlideshowScreen
{
    private CommandListener2 listener;
    private int okCommandId;
    private int cancelCommandId;
    private TextBlock messageField;
    /**
     * Null when no timeout is pending; startTimer sets it and cancelTimer clears it.
     */
    private Timer timeoutTimer;
    
    public DelayedAlert(Display display, String title, 
        CommandListener2 listener, int okCommandId, int cancelCommandId)
    {
        super(display);
        this.listener = listener;
        setTitle(Strings.get(55) + ' ' + title);
        header.setAlignment(0);
        
        this.okCommandId = okCommandId;
        this.cancelCommandId = cancelCommandId;
        addSoftKeyCommand(this.okCommandId, 1, 2);
        Vector images = new Vector();
        images.addElement(ImageCache.getImage(40));
        images.addElement(ImageCache.getImage(41));
        images.addElement(ImageCache.getImage(42));
        images.addElement(ImageCache.getImage(43));
        setImage(ImageCache.getImage(40));
        startSlideshow(images, 400);
        
        messageField = new TextBlock(this, "", 1);
        messageField.setSelectable(false);
        addBodyItem(messageField);
    }
    
    public final void onTimer(int id) {
        super.onTimer(id);
        // Only 1001, the id that startTimer gives its task, fires OK; every other id is left to
        // the superclass.
        if(id == 1001) {
            onCommand(okCommandId);
        }
    }
    
    public final void onCommand(int id) {
        if(id == okCommandId) {
            // Stops the animation and the timer before notifying, so a pending expiry cannot
            // deliver OK a second time. Cancel stops both too, so no OK follows it.
            stopSlideshow();
            cancelTimer();
            listener.onCommand(id);
        } else if(id == cancelCommandId) {
            stopSlideshow();
            cancelTimer();
            listener.onCommand(id);
        } else {
            super.onCommand(id);
        }
    }
    
    public final void setMessage(String text) {
        messageField.setText(text);
        repaint();
    }
    
    public final void startTimer(long delay) {
        // Replaces any earlier timeout, so this screen has at most one task pending.
        cancelTimer();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new DelayedTask(this, 1001), delay);
    }
    
    public final void cancelTimer() {
        if(timeoutTimer != null) {
            try {
                timeoutTimer.cancel();
            } catch(final Throwable th) {
                // A failed cancel is logged, and the field is still cleared.
                AppUtils.logThrowable(th);
            }
            timeoutTimer = null;
        }
    }
    
    public final void showCancelButton() {
        addSoftKeyCommand(cancelCommandId, 159, 1);
    }
    
}
