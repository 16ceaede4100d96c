// Stands in for the maker's framework (br.com.ralronex.core): number parsing helpers.
package br.com.ralronex.core.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The whole number in the text (surrounding blanks ignored); null when the text is blank or
     * not a number.
     */
    public static Long toLong(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
