/*
 * A timer task that, when run, passes its fixed id to the listener's onTimer, and does nothing if
 * the listener is null.
 */
import java.util.TimerTask;

final class DelayedTask extends TimerTask {
    public DelayedTask(IndexListener callback, int id) {
        listener = callback;
        this.id = id;
    }
    
    public final void run() {
        if (listener != null) {
            listener.onTimer(id);
        }
    }
    
    private IndexListener listener;
    private int id;
}
