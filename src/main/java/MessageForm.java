/*
 * Shows a fixed title and one text block. The single soft key, command 2, closes the form through
 * showPending, and every other command goes to TextEditCanvas.
 */
import javax.microedition.lcdui.Display;

final class MessageForm extends TextEditCanvas {
    
    public MessageForm(Display display, String title, String text) {
        super(display);
        
        setBodySpacing(1);
        setTitle(title);
        addSoftKeyCommand(2, 1, 2);
        addBodyItem(new TextBlock(this, text, 1));
    }
    
    public final void onCommand(int commandID) {
        if (commandID == 2) {
            showPending();
        }
        else {
            super.onCommand(commandID);
        }
    }
}
