/*
 * Maps LadoQuadra to its code column, using getValue when writing and fromValue when reading.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.LadoQuadra;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o lado da quadra da testada pelo seu código ("D"/"E"/"A").
 */
@Converter
public class LadoQuadraConverter implements AttributeConverter<LadoQuadra, String> {

    @Override
    public String convertToDatabaseColumn(LadoQuadra attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public LadoQuadra convertToEntityAttribute(String dbData) {
        // A null attribute is written as NULL and a NULL column reads back as null, so fromValue
        // never receives null.
        return dbData == null ? null : LadoQuadra.fromValue(dbData);
    }
}
