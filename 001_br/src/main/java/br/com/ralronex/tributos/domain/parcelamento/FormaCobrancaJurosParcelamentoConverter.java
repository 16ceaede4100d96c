/*
 * Lets JPA store every FormaCobrancaJurosParcelamento attribute as its Long code, applied
 * automatically; a null attribute or a null column maps to null in both directions.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores FormaCobrancaJurosParcelamento as its code.
 */
@Converter(autoApply = true)
public class FormaCobrancaJurosParcelamentoConverter implements AttributeConverter<FormaCobrancaJurosParcelamento, Long> {

    @Override
    public Long convertToDatabaseColumn(FormaCobrancaJurosParcelamento attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public FormaCobrancaJurosParcelamento convertToEntityAttribute(Long dbData) {
        // A non-null code is resolved through fromValue, so a row holding 1 reads back as
        // TAXA_UNICA.
        return dbData == null ? null : FormaCobrancaJurosParcelamento.fromValue(dbData);
    }
}
