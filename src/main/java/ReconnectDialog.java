import javax.microedition.lcdui.Display;

/**
 * Confirmation dialog. OK and cancel are passed straight to the listener; any other command id
 * goes to the superclass.
 */
final class ReconnectDialog extends TextEditCanvas
{
    private TextBlock okButton;
    private CommandListener2 listener;
    private int okCommandId;
    private int cancelCommandId;
    
    public ReconnectDialog(Display display, String title, 
        CommandListener2 listener, 
        int cancelCommandId, int okCommandId)
    {
        super(display);
        this.listener = listener;
        setTitle(Strings.get(55) + ' ' + title);
        header.setAlignment(0);
        
        setBodySpacing(1);
        this.okCommandId = okCommandId;
        this.cancelCommandId = cancelCommandId;
        addSoftKeyCommand(this.okCommandId, 171, 1);
        addSoftKeyCommand(this.cancelCommandId, 146, 3);
        
        okButton = new TextBlock(this, Strings.get(56), 1);
        okButton.setSelectable(false);
        addBodyItem(okButton);
        
        // The OK text block is the only body item.
        setBodyIndex(0);
    }
    
    public final void onCommand(int id) {
        if(id == okCommandId) {
            listener.onCommand(id);
        } else if(id == cancelCommandId) {
            listener.onCommand(id);
        } else {
            super.onCommand(id);
        }
    }
    
    /**
     * Back only calls showPending; the listener does not receive cancelCommandId.
     */
    public final void onBackPressed() {
        showPending();
    }
    
}
