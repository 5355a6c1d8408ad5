import java.util.Hashtable;

/**
 * The texts of the current language, read from /strings_<code>.txt, one "id<TAB>text" a line.
 * The shipped languages are listed in /languages.txt, one "code<TAB>name" a line.
 */
final class Strings {
    private static Hashtable texts = new Hashtable();
    private static Hashtable languages;

    /**
     * An id missing from the table gives "".
     */
    public static String get(int id) {
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : "";
    }

    public static String getString(int id) {
        return get(id);
    }

    /**
     * Language code to display name, read once.
     */
    public static Hashtable getLanguages() {
        if (languages == null) {
            languages = new Hashtable();
            try {
                ResourceLineReader.open("/languages.txt");
                String line;
                while ((line = ResourceLineReader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        languages.put(line.substring(0, tab), line.substring(tab + 1));
                    }
                }
                ResourceLineReader.close();
            } catch (Throwable e) {
                AppUtils.logError(e, "Strings::getLanguages");
            }
        }
        return languages;
    }

    /**
     * The table is replaced only when the file was read, so a missing language keeps the texts
     * loaded before; with none loaded yet, English is loaded instead.
     */
    public static void load(String code) {
        try {
            Hashtable table = new Hashtable();
            ResourceLineReader.open("/strings_" + code + ".txt");
            String line;
            while ((line = ResourceLineReader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    table.put(new Integer(Integer.parseInt(line.substring(0, tab))), line.substring(tab + 1));
                }
            }
            ResourceLineReader.close();
            texts = table;
        } catch (Throwable e) {
            AppUtils.logError(e, "Strings::load");
            if (texts.isEmpty() && !code.equals("en")) {
                load("en");
            }
        }
    }
}
