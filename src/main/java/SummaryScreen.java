/*
 * A paged screen that lists two groups, each a heading with a name followed by up to three
 * KeyValue entries shown as key and dollar value; the caller's own list comes first, then the
 * peer's. Command 255 calls showPending, and other commands go to TextEditCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class SummaryScreen extends TextEditCanvas {
    public SummaryScreen(Display display, String peerName, String ownName, Vector peerWishes, Vector ownWishes) {
        super(display);
        this.body.pageMode = true;
        this.setTitle(Strings.get(69));
        this.addSoftKeyCommand(255, 1, 2);
        this.addBodyItem(new TextBlock(this, Strings.get(58) + " " + ownName, 0, false));

        // The i < 3 bound shows only the first three entries; an empty list leaves the heading
        // alone.
        for (int i = 0; i < ownWishes.size() && i < 3; ++i) {
            KeyValue entry = (KeyValue) ownWishes.elementAt(i);
            this.addBodyItem(new TextBlock(this,
                Strings.get(59) + " "
                 + entry.key + " "
                 + Strings.get(60) + " $"
                 + entry.value,
                0, false));
        }

        // The leading " \n" puts a blank line before the second heading.
        this.addBodyItem(new TextBlock(this, " \n" + Strings.get(58) + " " + peerName, 0, false));

        for (int j = 0; j < peerWishes.size() && j < 3; ++j) {
            KeyValue entry2 = (KeyValue) peerWishes.elementAt(j);
            this.addBodyItem(new TextBlock(this,
                Strings.get(59) + " "
                 + entry2.key + " "
                 + Strings.get(60) + " $"
                 + entry2.value,
                0, false));
        }

        this.setBodyIndex(0);
    }

    public final void onCommand(int command) {
        if (command == 255) {
            this.showPending();
        } else {
            super.onCommand(command);
        }
    }
}
