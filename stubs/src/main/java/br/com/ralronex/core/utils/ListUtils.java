// Stands in for the maker's framework (br.com.ralronex.core): collection helpers.
package br.com.ralronex.core.utils;

import java.util.Collection;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * True for a null or empty collection.
     */
    public static boolean safeIsEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
