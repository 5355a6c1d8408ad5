import javax.microedition.lcdui.Display;

/**
 * Confirmation dialog. Decline and accept are passed straight to the listener; any other command id
 * goes to the superclass.
 */
final class ReconnectDialog extends TextEditCanvas
{
    private TextBlock questionText;
    private CommandListener2 listener;
    private int declineCommandId;
    private int acceptCommandId;
    
    public ReconnectDialog(Display display, String title, 
        CommandListener2 listener, 
        int acceptCommandId, int declineCommandId)
    {
        super(display);
        this.listener = listener;
        setTitle(Strings.get(55) + ' ' + title);
        header.setAlignment(0);
        
        setBodySpacing(1);
        this.declineCommandId = declineCommandId;
        this.acceptCommandId = acceptCommandId;
        addSoftKeyCommand(this.declineCommandId, 171, 1);
        addSoftKeyCommand(this.acceptCommandId, 146, 3);
        
        questionText = new TextBlock(this, Strings.get(56), 1);
        questionText.setSelectable(false);
        addBodyItem(questionText);
        
        // The question text block is the only body item.
        setBodyIndex(0);
    }
    
    public final void onCommand(int id) {
        if(id == declineCommandId) {
            listener.onCommand(id);
        } else if(id == acceptCommandId) {
            listener.onCommand(id);
        } else {
            super.onCommand(id);
        }
    }
    
    /**
     * Back only calls showPending; the listener does not receive acceptCommandId.
     */
    public final void onBackPressed() {
        showPending();
    }
    
}
