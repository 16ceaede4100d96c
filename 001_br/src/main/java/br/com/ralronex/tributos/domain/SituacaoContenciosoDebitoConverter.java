/*
 * JPA attribute converter that stores the opinion enum as its code and rebuilds it with fromValue.
 */
package br.com.ralronex.tributos.domain;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o parecer de um débito do contencioso pelo seu código.
 */
@Converter
public class SituacaoContenciosoDebitoConverter implements AttributeConverter<SituacaoContenciosoDebito, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoContenciosoDebito attribute) {
        // DEFERIDO is written as "D", and a null attribute is written as null.
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoContenciosoDebito convertToEntityAttribute(String dbData) {
        // A null column skips the lookup and stays null.
        return dbData == null ? null : SituacaoContenciosoDebito.fromValue(dbData);
    }
}
