/*
 * JPA converter that stores a SituacaoPagamentoLote as the String its getValue returns and reads
 * it back through fromValue. Null passes through unchanged in both directions, so a null column
 * never reaches the enum.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação do lote de pagamento pelo seu código ("A"/"F").
 */
@Converter
public class SituacaoPagamentoLoteConverter implements AttributeConverter<SituacaoPagamentoLote, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoPagamentoLote attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoPagamentoLote convertToEntityAttribute(String dbData) {
        return dbData == null ? null : SituacaoPagamentoLote.fromValue(dbData);
    }
}
