/*
 * Persists a TipoPagamentoLote through its code: getValue when saving, fromValue when loading,
 * with null kept as null both ways.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.pagamento.TipoPagamentoLote;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo do lote de pagamento pelo seu código ("A"/"M"/"P").
 */
@Converter
public class TipoPagamentoLoteConverter implements AttributeConverter<TipoPagamentoLote, String> {

    @Override
    public String convertToDatabaseColumn(TipoPagamentoLote attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoPagamentoLote convertToEntityAttribute(String dbData) {
        // The null check means fromValue never receives null from this converter.
        return dbData == null ? null : TipoPagamentoLote.fromValue(dbData);
    }
}
