// Stands in for the maker's framework (br.com.ralronex.core): the constants of an enum by their codes.
package br.com.ralronex.core.enumerable;

import br.com.ralronex.core.exception.RecordNotFoundException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnumValues<E extends Enum<E>, V> {

    private final Class<E> enumClass;
    private final Map<V, E> byValue;

    public EnumValues(Class<E> enumClass, Map<V, E> byValue) {
        this.enumClass = enumClass;
        this.byValue = Collections.unmodifiableMap(new LinkedHashMap<>(byValue));
    }

    /**
     * The constant with the given code; null for a null code. An unknown code is a
     * RecordNotFoundException.
     */
    public E getEnum(V value) {
        if (value == null) {
            return null;
        }
        E e = byValue.get(value);
        if (e == null) {
            throw new RecordNotFoundException(String.format("O valor '%s' não existe em %s.", value, enumClass.getSimpleName()));
        }
        return e;
    }
}
