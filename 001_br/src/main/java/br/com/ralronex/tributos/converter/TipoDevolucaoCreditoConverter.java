/*
 * Writes a TipoDevolucaoCredito as the code from getValue and rebuilds it with fromValue when the
 * entity loads.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.TipoDevolucaoCredito;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo da devolução de crédito pelo seu código ("R"/"C").
 */
@Converter
public class TipoDevolucaoCreditoConverter implements AttributeConverter<TipoDevolucaoCredito, String> {

    @Override
    public String convertToDatabaseColumn(TipoDevolucaoCredito attribute) {
        // A null attribute is written as SQL NULL, not as some code.
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoDevolucaoCredito convertToEntityAttribute(String dbData) {
        return dbData == null ? null : TipoDevolucaoCredito.fromValue(dbData);
    }
}
