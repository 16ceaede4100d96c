/*
 * Maps TipoParcelamento to the code returned by getValue and back via fromValue, letting null
 * through on both sides.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.parcelamento.TipoParcelamento;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo do parcelamento pelo seu código ("P"/"R").
 */
@Converter
public class TipoParcelamentoConverter implements AttributeConverter<TipoParcelamento, String> {

    /**
     * The column holds the code, so renaming a constant keeps stored rows readable, while changing
     * a code leaves old rows with a code fromValue no longer has.
     */
    @Override
    public String convertToDatabaseColumn(TipoParcelamento attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoParcelamento convertToEntityAttribute(String dbData) {
        return dbData == null ? null : TipoParcelamento.fromValue(dbData);
    }
}
