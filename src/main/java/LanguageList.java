import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

final class LanguageList extends ItemListScreen {

  public LanguageList(Display display, Hashtable table, CommandListener2 commandlistener2, int i) {
    super(display);
    setListener(commandlistener2, i);
    setTitle(Strings.get(357));
    // Hashtable enumeration order is unspecified, so list order need not match insertion order.
    Enumeration enumeration = table.keys();
    while (enumeration.hasMoreElements()) {
      String s = (String) enumeration.nextElement();
      String s1 = (String) table.get(s);
      // On this platform name only "standart" is listed, plus "ru" when the current language is
      // already ru.
      if (Talk.platformName.indexOf("NokiaE61") != -1) {
        if (s.equals("standart")) {
          addItem(new ListItem(s, s1, ImageCache.getImage(32)));
        } else if (Settings.language.equals("ru") && s.equals("ru")) {
          addItem(new ListItem(s, s1, ImageCache.getImage(32)));
        }
      } else {
        addItem(new ListItem(s, s1, ImageCache.getImage(32)));
      }
    }

    setBodyIndex(0);
  }
}
