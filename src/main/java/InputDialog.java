/*
 * Asks for a line of text under a title built from a fixed string plus the message, and shows an
 * image that startAnimation turns into a three-frame slideshow. It reports the caller's own ok or
 * cancel code to the listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

final class InputDialog extends SlideshowScreen {
  private InputTextField inputField;
  private TextBlock messageBox;
  private CommandListener2 listener;
  private int okCode;
  private int cancelCode;

  public InputDialog(Display d, String message, CommandListener2 listener, int okCode,
      int cancelCode) {
    super(d);
    this.listener = listener;
    setTitle(new StringBuffer().append(Strings.getString(97)).append(" ").append(message)
        .toString());

    setBodySpacing(0);
    header.setAlignment(0);

    this.okCode = okCode;
    this.cancelCode = cancelCode;
    addSoftKeyCommand(okCode, 167, 1);
    addSoftKeyCommand(cancelCode, 1, 2);

    inputField = new InputTextField(this, Strings.getString(98), "", 0, 60, 2);
    addBodyItem(inputField);

    messageBox = new TextBlock(this, "", getSmallFont(), 1);
    messageBox.setSelectable(false);
    addBodyItem(messageBox);

    setImage(ImageCache.getImage(48));
    // Focus starts on the message block, which is marked not selectable.
    setBodyIndex(1);
  }

  public final void startAnimation() {
    Vector images = new Vector();
    images.addElement(ImageCache.getImage(48));
    images.addElement(ImageCache.getImage(47));
    images.addElement(ImageCache.getImage(46));
    super.startSlideshow(images, 400);
  }

  public final String getInput() {
    return inputField.getString();
  }

  public final void onCommand(int command) {
    if (command == okCode) {
      // With empty input, the ok code does nothing at all and does not reach SlideshowScreen.
      // Otherwise the ok soft key is removed so it cannot be sent again, and the slideshow stops
      // before the listener runs.
      if (getInput().length() > 0) {
        removeSoftKeyCommand(okCode);
        stopSlideshow();
        listener.onCommand(command);
        return;
      }
    } else if (command == cancelCode) {
      stopSlideshow();
      listener.onCommand(command);
      return;
    } else {
      super.onCommand(command);
    }
  }

  public final void setMessage(String message) {
    messageBox.setText(message);
    repaint();
  }
}
