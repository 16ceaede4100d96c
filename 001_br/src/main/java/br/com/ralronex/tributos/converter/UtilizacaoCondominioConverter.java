/*
 * JPA converter that turns a UtilizacaoCondominio into its one-letter code for the column and
 * turns the code back into the enum with fromValue; nulls pass through untouched.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.UtilizacaoCondominio;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a utilização do condomínio pelo seu código ("R", "C", "M", "I", "O").
 */
@Converter
public class UtilizacaoCondominioConverter implements AttributeConverter<UtilizacaoCondominio, String> {

    @Override
    public String convertToDatabaseColumn(UtilizacaoCondominio attribute) {
        // The stored value is the code, not the constant's ordinal or name.
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public UtilizacaoCondominio convertToEntityAttribute(String dbData) {
        return dbData == null ? null : UtilizacaoCondominio.fromValue(dbData);
    }
}
