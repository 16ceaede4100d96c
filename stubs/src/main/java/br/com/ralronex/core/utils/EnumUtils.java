// Stands in for the maker's framework (br.com.ralronex.core): helpers for coded enums.
package br.com.ralronex.core.utils;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Maps every constant of the enum by its code (getValue).
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>, V> EnumValues<E, V> getEnumValuesMap(Class<E> enumClass) {
        Map<V, E> map = new LinkedHashMap<>();
        for (E constant : enumClass.getEnumConstants()) {
            map.put(((EnumConverter<?, V>) constant).getValue(), constant);
        }
        return new EnumValues<>(enumClass, map);
    }
}
