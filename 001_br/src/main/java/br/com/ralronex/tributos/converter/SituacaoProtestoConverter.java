package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.enums.SituacaoProtesto;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação do protesto pelo seu código de duas letras ("AP", "GE", ...).
 */
@Converter
public class SituacaoProtestoConverter implements AttributeConverter<SituacaoProtesto, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoProtesto attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoProtesto convertToEntityAttribute(String dbData) {
        return dbData == null ? null : SituacaoProtesto.fromValue(dbData);
    }
}
