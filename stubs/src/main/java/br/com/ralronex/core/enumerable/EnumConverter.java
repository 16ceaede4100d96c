// Stands in for the maker's framework (br.com.ralronex.core): an enum known by a code of type V.
package br.com.ralronex.core.enumerable;

public interface EnumConverter<E extends Enum<E>, V> {

    V getValue();
}
