/*
 * Column conversion for SituacaoDevolucaoCredito: the stored text is the enum's getValue code, and
 * reading resolves it back through fromValue.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.SituacaoDevolucaoCredito;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação da devolução de crédito pelo seu código ("A"/"D"/"C").
 */
@Converter
public class SituacaoDevolucaoCreditoConverter implements AttributeConverter<SituacaoDevolucaoCredito, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoDevolucaoCredito attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoDevolucaoCredito convertToEntityAttribute(String dbData) {
        // Null is checked first, so a row with no situation reads as null instead of going to
        // fromValue.
        return dbData == null ? null : SituacaoDevolucaoCredito.fromValue(dbData);
    }
}
