// Stands in for the maker's framework (br.com.ralronex.core): stores an EnumConverter enum as its code.
package br.com.ralronex.core.jpa.support;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import javax.persistence.AttributeConverter;

import org.springframework.core.ResolvableType;

/**
 * Writes the constant's code (getValue) and reads the constant back by its code. One concrete
 * subclass per enum is made by EnumCodeMetadataContributor; the enum comes from its type arguments.
 */
public abstract class EnumCodeAttributeConverter<E extends Enum<E>, V> implements AttributeConverter<E, V> {

    private final EnumValues<E, V> values;

    @SuppressWarnings("unchecked")
    public EnumCodeAttributeConverter() {
        Class<E> enumClass = (Class<E>) ResolvableType.forClass(getClass())
                .as(EnumCodeAttributeConverter.class).resolveGeneric(0);
        this.values = EnumUtils.getEnumValuesMap(enumClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public V convertToDatabaseColumn(E attribute) {
        return attribute == null ? null : ((EnumConverter<E, V>) attribute).getValue();
    }

    @Override
    public E convertToEntityAttribute(V dbData) {
        return values.getEnum(dbData);
    }
}
