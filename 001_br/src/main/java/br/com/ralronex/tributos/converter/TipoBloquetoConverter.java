package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.TipoBloqueto;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo do bloqueto pelo seu código ("U", "P", "R", "T", "A").
 */
@Converter
public class TipoBloquetoConverter implements AttributeConverter<TipoBloqueto, String> {

    @Override
    public String convertToDatabaseColumn(TipoBloqueto attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoBloqueto convertToEntityAttribute(String dbData) {
        return dbData == null ? null : TipoBloqueto.fromValue(dbData);
    }
}
