/*
 * Maps dialing prefixes to country names read from the tab-separated resource /dest.txt, which is
 * loaded on the first call to either lookup. findPrefix shortens the phone number from the right
 * until it matches a stored prefix, and getCountryName then resolves that prefix; both return an
 * empty string when nothing matches.
 */
import java.util.Hashtable;

/**
 * Country/area code lookup.
 * Loads prefix->country mappings from /dest.txt.
 */
final class AreaCodeTable
{
    private static Hashtable prefixes;

    private static void load()
    {
        // The table is created before any reading, so a load that fails part way still leaves a
        // non-null table and later lookups never retry the load.
        prefixes = new Hashtable();
        try
        {
            ResourceLineReader.open("/dest.txt");
            String line = null;
            while ((line = ResourceLineReader.readLine()) != null)
            {
                int tabIndex = line.indexOf('\t');
                // Lines without a tab are skipped; if a line has several tabs, everything after
                // the first one becomes the name.
                if (tabIndex == -1)
                    continue;
                String prefix = line.substring(0, tabIndex).trim();
                String name = line.substring(tabIndex + 1).trim();
                // When a prefix appears twice, the later line replaces the earlier one.
                if (prefix.length() > 0 && name.length() > 0)
                    prefixes.put(prefix, name);
            }
            ResourceLineReader.close();
        }
        catch (Throwable e)
        {
            // An exception skips the close call above and keeps whatever entries were read before
            // it.
            AppUtils.logError(e, "AreaCodes::loadCountries");
        }
    }

    /**
     * Find longest matching prefix for a phone number.
     */
    public static String findPrefix(String phone)
    {
        if (prefixes == null)
            load();

        int len = phone.length();
        // Example: for "4420..." with "44" stored, the length drops one digit at a time until "44"
        // matches; an empty number skips the loop and yields "".
        while (len > 0)
        {
            String test = phone.substring(0, len);
            if (prefixes.containsKey(test))
                return test;
            len--;
        }
        return "";
    }

    /**
     * Get country name for a prefix.
     */
    public static String getCountryName(String prefix)
    {
        if (prefixes == null)
            load();

        if (prefixes.containsKey(prefix))
            return (String)prefixes.get(prefix);

        return "";
    }
}
