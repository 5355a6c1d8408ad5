import java.util.Hashtable;

/**
 * Multi-tap characters of the phone keys 0-9 for each keymap. Every label ends in its own digit,
 * and key 0 has no space: InputTextField puts one in front when the space key is 0. Key 1 gives
 * the symbols of /symbols.txt in every keymap.
 */
final class Keymaps {
    private static final String[] STANDART_LOWER = {
        "0", null, "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    private static final String[] STANDART_UPPER = {
        "0", null, "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };
    private static final String[] RU_LOWER = {
        "0", null,
        "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0451\u0436\u04373", "\u0438\u0439\u043A\u043B4",
        "\u043C\u043D\u043E\u043F5", "\u0440\u0441\u0442\u04436", "\u0444\u0445\u0446\u04477",
        "\u0448\u0449\u044A\u044B8", "\u044C\u044D\u044E\u044F9"
    };
    private static final String[] RU_UPPER = {
        "0", null,
        "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0401\u0416\u04173", "\u0418\u0419\u041A\u041B4",
        "\u041C\u041D\u041E\u041F5", "\u0420\u0421\u0422\u04236", "\u0424\u0425\u0426\u04277",
        "\u0428\u0429\u042A\u042B8", "\u042C\u042D\u042E\u042F9"
    };

    /**
     * Keymap name to display name; "standart" is the default name InputTextField starts with.
     */
    public static Hashtable getNames() {
        Hashtable names = new Hashtable();
        names.put("standart", "Standard (abc)");
        names.put("ru", "Russian (\u0430\u0431\u0432)");
        return names;
    }

    /**
     * caseName is "LOWER_CASE" or "UPPER_CASE"; an unknown keymap gives the standard keys.
     */
    public static String getKeyChars(String keymap, String caseName, int key) {
        if (key == 1) {
            return SymbolTable.getSymbols() + "1";
        }
        boolean upper = caseName.equals("UPPER_CASE");
        if (keymap.equals("ru")) {
            return upper ? RU_UPPER[key] : RU_LOWER[key];
        }
        return upper ? STANDART_UPPER[key] : STANDART_LOWER[key];
    }
}
