/*
 * A list row built on ListItem2 that also carries an integer index and a jid string. Both are set
 * once by the constructor and are only read back afterwards.
 */
import javax.microedition.lcdui.Image;

final class ContactItem extends ListItem2 {
    private int index;
    private String jid = "";

    public ContactItem(FormHost owner, int index, String jid, TextLayout tlayout, Image image) {
        super(owner, tlayout, image, true);

        this.index = index;
        this.jid = jid;
    }
    
    public final int getIndex() {
        return index;
    }
    
    public final String getJid() {
        return jid;
    }
}
