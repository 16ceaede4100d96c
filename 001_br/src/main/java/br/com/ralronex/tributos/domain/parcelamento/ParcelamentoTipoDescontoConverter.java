/*
 * Has JPA store each ParcelamentoTipoDesconto attribute as its Long code. With autoApply set,
 * entities need no Convert annotation, and null passes through unchanged in both directions.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores ParcelamentoTipoDesconto as its code.
 */
@Converter(autoApply = true)
public class ParcelamentoTipoDescontoConverter implements AttributeConverter<ParcelamentoTipoDesconto, Long> {

    @Override
    public Long convertToDatabaseColumn(ParcelamentoTipoDesconto attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public ParcelamentoTipoDesconto convertToEntityAttribute(Long dbData) {
        // A column holding 0 reads back as SEM_DESCONTO, not as null.
        return dbData == null ? null : ParcelamentoTipoDesconto.fromValue(dbData);
    }
}
