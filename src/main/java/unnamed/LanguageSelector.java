package unnamed;

/**
 * Picks the language at startup (SaveData.loadOptions), from the saved option 4 or the device
 * locale.
 */
public final class LanguageSelector {

    /**
     * Returns saved when it is a language index (0 to codes.length - 1). Otherwise the language n
     * whose code matches the microedition.locale property (the whole locale first, then its
     * language part before '-' or '_'; case is ignored), or 0 when none matches. With ask set, that
     * n comes back as -(n + 1): n is proposed and the player is asked (screen 26); without it, n is
     * returned as settled. The midlet is not needed by the locale match.
     */
    public int search(Object midlet, String[] codes, int saved, boolean ask) {
        // A negative saved value, or one at or past codes.length, falls through to the locale
        // match.
        if (saved >= 0 && saved < codes.length) {
            return saved;
        }
        int found = match(System.getProperty("microedition.locale"), codes);
        if (found < 0) {
            found = 0;
        }
        // The encoding keeps index 0 apart from a settled answer: 0 gives -1 and 2 gives -3, so
        // any negative result means ask.
        return ask ? -(found + 1) : found;
    }

    private static int match(String locale, String[] codes) {
        if (locale == null) {
            return -1;
        }
        locale = normalize(locale);
        for (int i = 0; i < codes.length; i++) {
            if (normalize(codes[i]).equals(locale)) {
                return i;
            }
        }
        // Reached only when no whole code matched: a locale "en-US" then takes the first code
        // whose language part is "en", such as "en-GB".
        String language = languagePart(locale);
        for (int i = 0; i < codes.length; i++) {
            if (languagePart(normalize(codes[i])).equals(language)) {
                return i;
            }
        }
        return -1;
    }

    /** Lower case, '_' as '-', no surrounding blanks: "en_US" gives "en-us". */
    private static String normalize(String code) {
        return code.trim().toLowerCase().replace('_', '-');
    }

    /**
     * A code without '-' is its own language part.
     */
    private static String languagePart(String code) {
        int dash = code.indexOf('-');
        return dash < 0 ? code : code.substring(0, dash);
    }
}
