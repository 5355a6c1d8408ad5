/*
 * Lists each table entry as an item with its key, its name and a shared icon, and reports the
 * choice to the given listener and command id. Item order follows the Hashtable enumeration, which
 * is not sorted.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

final class LanguageList extends ItemListScreen {

  public LanguageList(Display display, Hashtable table, CommandListener2 listener, int commandId) {
    super(display);
    setListener(listener, commandId);
    setTitle(Strings.get(357));
    Enumeration enumeration = table.keys();
    while (enumeration.hasMoreElements()) {
      String keymap = (String) enumeration.nextElement();
      String name = (String) table.get(keymap);
      // On the platform matched here, only the "standart" key and, when the language setting is
      // "ru", the "ru" key are listed.
      if (Talk.platformName.indexOf("NokiaE61") != -1) {
        if (keymap.equals("standart")) {
          addItem(new ListItem(keymap, name, ImageCache.getImage(32)));
        } else if (Settings.language.equals("ru") && keymap.equals("ru")) {
          addItem(new ListItem(keymap, name, ImageCache.getImage(32)));
        }
      } else {
        addItem(new ListItem(keymap, name, ImageCache.getImage(32)));
      }
    }

    setBodyIndex(0);
  }
}
