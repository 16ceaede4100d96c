/*
 * JPA converter for ContenciosoSituacaoContenciosoEnum attributes. Writing stores getValue(), and
 * reading passes the column text to fromValue, so both directions rely on the enum's own code
 * mapping.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.ContenciosoSituacaoContenciosoEnum;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a instância do contencioso pelo seu código ("1"/"2").
 */
@Converter
public class ContenciosoSituacaoContenciosoEnumConverter implements AttributeConverter<ContenciosoSituacaoContenciosoEnum, String> {

    @Override
    public String convertToDatabaseColumn(ContenciosoSituacaoContenciosoEnum attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public ContenciosoSituacaoContenciosoEnum convertToEntityAttribute(String dbData) {
        // A NULL column stays null and never reaches fromValue; a stored "1" becomes
        // fromValue("1").
        return dbData == null ? null : ContenciosoSituacaoContenciosoEnum.fromValue(dbData);
    }
}
