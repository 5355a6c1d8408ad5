/*
 * Shows a LocalFile's owner name, file name and size in KB with an editable path field, and passes
 * OK and Cancel to a listener. Command 255 opens a FileBrowserForm at the folder part of the typed
 * path and names this screen as where it returns. The browser answers with command 254, which
 * copies its selected title into the path field.
 */
import javax.microedition.lcdui.Display;

final class PathInfoForm extends TextEditCanvas
{
    private InputTextField pathField;
    private LocalFile info;
    private CommandListener2 listener;
    private int okCommandId;
    private int cancelCommandId;
    /**
     * Set by command 255 and read by command 254, so 254 expects a 255 first.
     */
    private FileBrowserForm browser;
    
    public PathInfoForm(Display display, LocalFile info, String path, CommandListener2 chat, int ok, int cancel)
    {
        super(display);
        setBodySpacing(1);
        this.info = info;
        setTitle(Strings.get(306));
        listener = chat;
        okCommandId = ok;
        cancelCommandId = cancel;
        addSoftKeyCommand(okCommandId, 168, 1);
        addSoftKeyCommand(cancelCommandId, 308, 2);
        addBodyItem(new ImageView(this, ImageCache.getImage(45)));
        addBodyItem(new TextBlock(this, info.getOwner().name + " " + Strings.get(305), 1));
        addBodyItem(new TextBlock(this, info.getFileName() + " (" + AppUtils.formatKilobytes(info.getSize()) + " KB)", getTitleFont(), 1));
        pathField = new InputTextField(this, Strings.get(307), path);
        pathField.setValue(1, 255);
        addBodyItem(pathField);
        // Puts focus on the path field, the last item added.
        setBodyIndex(getBodyItemCount() - 1);        
    }
    
    public final void onCommand(int id) {
        if(id == 255) {
            String pth = getPath();
            String name = "";
            String folder = "";
            // An empty path browses from "/" with no name. A one-character path leaves both the
            // name and the folder empty.
            if(pth.length() == 0) {
                pth = "/";
                folder = pth;
            } else if(pth.length() > 1) {
                // The search starts before the last character, so a trailing slash stays with the
                // name: "/a/b/" gives folder "/a/" and name "b/".
                int idx = pth.lastIndexOf('/', pth.length() - 2);
                name = pth.substring(idx + 1);
                folder = pth.substring(0, idx + 1);
            }
            browser = new FileBrowserForm(getDisplay(), folder, name, true, this, 254);
            browser.setNextDisplayable(this);
        } else if(id == 254) {
            pathField.setString(browser.getSelectedTitle());
            getDisplay().setCurrent(this);
        } else if(id == okCommandId) {
            listener.onCommand(id);
        } else if(id == cancelCommandId) {
            listener.onCommand(id);
        } else {
            super.onCommand(id);
        }
    }
    
    public final String getPath() {
        return pathField.getString();
    }
    
    public final LocalFile getInfo() {
        return info;
    }
    
}
