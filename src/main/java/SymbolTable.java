/**
 * Loads the symbol string from a resource on the first getSymbols call and caches it.
 */
final class SymbolTable {
    private static String symbols;

    // Uses the first line of the resource that is longer than 10 characters.
    private static void loadSymbols() {
        try {
            ResourceLineReader.open("/symbols.txt");
            String line;

            while ((line = ResourceLineReader.readLine()) != null && line.length() <= 10) {
            }

            ResourceLineReader.close();
            // With no line over ten characters an empty string is cached; after an error symbols
            // stays null and the next call retries.
            symbols = line != null ? line : "";
        } catch (Throwable error) {
            AppUtils.logError(error, "Symbols::load");
        }
    }

    public static String getSymbols() {
        if (symbols == null) {
            loadSymbols();
        }

        return symbols;
    }
}
