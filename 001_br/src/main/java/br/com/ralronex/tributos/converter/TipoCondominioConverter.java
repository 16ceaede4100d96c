/*
 * Converts TipoCondominio to its single-letter code and back; declared without autoApply, it takes
 * effect only on attributes that name it in @Convert.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.TipoCondominio;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo do condomínio pelo seu código ("H"/"V"/"O").
 */
@Converter
public class TipoCondominioConverter implements AttributeConverter<TipoCondominio, String> {

    @Override
    public String convertToDatabaseColumn(TipoCondominio attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoCondominio convertToEntityAttribute(String dbData) {
        // Null short-circuits before fromValue is called.
        return dbData == null ? null : TipoCondominio.fromValue(dbData);
    }
}
