/*
 * Shows a login prompt with an image, the account address in title font and a help text. It
 * forwards either of two caller-chosen command ids to the listener unchanged. The displayed
 * address is converted from gateway form, while getJid returns it exactly as given.
 */
import javax.microedition.lcdui.Display;

final class LoginForm extends TextEditCanvas {
    private CommandListener2 listener = null;
    private String jid = "";
    private int firstCommandId;
    private int secondCommandId;

    public LoginForm(Display display, CommandListener2 listener, String jid, int firstCommandId, int secondCommandId) {
        super(display);
        setBodySpacing(1);

        this.listener = listener;
        this.jid = jid;
        setTitle(Strings.get(99));

        this.firstCommandId = firstCommandId;
        this.secondCommandId = secondCommandId;
        addSoftKeyCommand(firstCommandId, 46, 1);
        addSoftKeyCommand(secondCommandId, 47, 2);

        addBodyItem(new ImageView(this, ImageCache.getImage(45)));
        addBodyItem(new TextBlock(this, normalizeJid(this.jid), getTitleFont(), 1));
        addBodyItem(new TextBlock(this, Strings.get(100), 1));
    }

    public final void onCommand(int commandId) {
        // Both ids are checked before the base class, so an id the base class also handles goes to
        // the listener instead; with no listener it is dropped.
        if (commandId == firstCommandId) {
            if (listener != null) {
                listener.onCommand(commandId);
            }
        } else if (commandId == secondCommandId) {
            if (listener != null) {
                listener.onCommand(commandId);
            }
        } else {
            super.onCommand(commandId);
        }
    }

    public final String getJid() {
        return jid;
    }

    // converts a gateway address (user%host@gateway or user_at_host@gateway) back to user@host
    private static String normalizeJid(String jid) {
        int index = jid.indexOf("@");
        String domain = "";
        if (index != -1) {
            domain = jid.substring(index + 1);
        }

        // Only the two listed gateway domains are converted. A '%' in the user part means '%' is
        // replaced, otherwise '_at_' is, so 'bob%host' becomes 'bob@host'. With no '@' the domain
        // is empty and the address is returned as is.
        if (domain.endsWith("gtalk2voip.com") || domain.endsWith("chat-client.example")) {
        	String user = jid.substring(0, index);
        	int index2=user.indexOf('%');        	
        	if(index2==-1){
        		return AppUtils.replaceAll(user, "_at_", "@"); 
        	}else{        		
        		return AppUtils.replaceAll(user, "%", "@");  
        	}
            
        } else {
            return jid;
        }
    }
}
