/*
 * Shows an XMPP error element as one read-only text block with a close key (255). The text joins a
 * fixed prefix, the code attribute, the name of the first child in the stanzas namespace, the
 * element's own text and the text of its "text" child.
 */
import javax.microedition.lcdui.Display;

final class ErrorAlert extends TextEditCanvas {
    
    public ErrorAlert(Display display, String title, XmlParser tok) {
        super(display);
        
        this.setBodySpacing(1);
        setOverrideTitle(title);
        addSoftKeyCommand(255, 1, 2);
        
        // Build error string
        String errStr = Strings.get(339) + "\n";
        // The code appears in brackets only when the attribute is non-empty.
        if (tok.getAttribute("code").length() > 0)
           errStr += "[" + tok.getAttribute("code") + "]" + " ";
           
        XmlParser cTok = null;
        // Only the first child in the stanzas namespace is used; its element name goes in brackets
        // on its own line.
        while (((cTok = tok.nextChild()) != null)) {
            if (cTok.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-stanzas")) {
                errStr += "[" + cTok.readName() + "]" + "\n";
                break;
            }
        }
        if (tok.readText().length() > 0)
            errStr += tok.readText() + "\n";
        // Appended without a length check, so the block ends with whatever readText returns for
        // the "text" child.
        errStr += tok.getChild("text").readText();
        
        addBodyItem(new TextBlock(this, errStr, 1, false));
        setBodyIndex(0);
    }
    
    public final void onCommand(int commandID) {
        if (commandID == 255) {
            showPending();
        }
        else {
            super.onCommand(commandID);
        }
    }
}
