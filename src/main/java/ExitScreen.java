/*
 * Full-screen confirmation shown on exit. Command 255 ends the MIDlet through Talk.instance and
 * ignores any failure, other commands go to the base class, and back does nothing.
 */
import javax.microedition.lcdui.Display;

final class ExitScreen extends TextEditCanvas {

  public ExitScreen(Display display) {
    super(display);
    fullScreen = true;
    setBodySpacing(1);
    setOverrideTitle(Strings.get(67));
    addSoftKeyCommand(255, 45, 3);
    addBodyItem(new TextBlock(this, Strings.get(68), 1, false));
    setBodyIndex(0);
  }

  public final void onCommand(int i) {
    if (i == 255) {
      try {
        Talk.instance.notifyDestroyed();
      } catch (Throwable throwable) {
      }
    } else {
      super.onCommand(i);
    }
  }

  public final void onBackPressed() {
  }

}
