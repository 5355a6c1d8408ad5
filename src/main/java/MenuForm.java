/*
 * A message screen with a title, one text block and an animated image, which Talk reuses as its
 * status screen. Callers set the title and text and register a listener with one command id.
 * setNextDisplayable, after the base class handling, restarts a slideshow of four cached images at
 * interval 200. When the registered command fires, the slideshow stops before the listener is
 * told.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class MenuForm extends SlideshowScreen {
    private TextBlock inputField;
    private CommandListener2 listener;
    private int commandId;

    public MenuForm(Display display, String title, String text, CommandListener2 listener, int commandId) {
        super(display);

        body.pageMode = true;
        this.listener = listener;
        setHeaderTitle(title);
        header.setStyle(0);
        this.commandId = commandId;
        // Id 0 adds no soft key; show can register one later.
        if (this.commandId != 0) {
            addSoftKeyCommand(this.commandId, 4, 2);
        }

        inputField = new TextBlock(this, text, 1, false);
        addBodyItem(inputField);
        setBodyIndex(0);
    }

    public final void setInputText(String text) {
        inputField.setText(text);
    }

    public final void setListener(CommandListener2 listener, int commandId) {
        show(listener, commandId, 4);
    }

    public final void show(CommandListener2 listener, int commandId, int position) {
        // Each call adds another soft key but keeps only the latest id and listener, so an earlier
        // id then goes to the base class.
        this.listener = listener;
        this.commandId = commandId;
        addSoftKeyCommand(this.commandId, position, 2);
    }

    public final void onCommand(int commandId) {
        if (commandId == this.commandId) {
            stopSlideshow();

            if (listener != null) {
                listener.onCommand(commandId);
            }
        } else {
            super.onCommand(commandId);
        }
    }

    public final void setNextDisplayable(Displayable nextDisplayable) {
        super.setNextDisplayable(nextDisplayable);

        Vector images = new Vector();
        images.addElement(ImageCache.getImage(49));
        images.addElement(ImageCache.getImage(50));
        images.addElement(ImageCache.getImage(51));
        images.addElement(ImageCache.getImage(52));

        setImage(ImageCache.getImage(49));
        startSlideshow(images, 200);
    }
}
