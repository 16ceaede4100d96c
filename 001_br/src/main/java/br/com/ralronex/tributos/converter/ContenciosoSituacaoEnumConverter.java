/*
 * Converts ContenciosoSituacaoEnum to and from its code column through getValue and fromValue,
 * with null passing through unchanged in both directions.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.ContenciosoSituacaoEnum;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação do contencioso pelo seu código ("A"/"E").
 */
@Converter
public class ContenciosoSituacaoEnumConverter implements AttributeConverter<ContenciosoSituacaoEnum, String> {

    @Override
    public String convertToDatabaseColumn(ContenciosoSituacaoEnum attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public ContenciosoSituacaoEnum convertToEntityAttribute(String dbData) {
        // fromValue only ever receives non-null text, for example "A" read from the column.
        return dbData == null ? null : ContenciosoSituacaoEnum.fromValue(dbData);
    }
}
