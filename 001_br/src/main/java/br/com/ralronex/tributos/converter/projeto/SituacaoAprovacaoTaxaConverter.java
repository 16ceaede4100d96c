/*
 * Stores a SituacaoAprovacaoTaxa as its code via getValue and restores it via fromValue, returning
 * null for null in either direction.
 */
package br.com.ralronex.tributos.converter.projeto;

import br.com.ralronex.tributos.domain.projeto.SituacaoAprovacaoTaxa;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação de aprovação da taxa do projeto pelo seu código ("P"/"A"/"R").
 */
@Converter
public class SituacaoAprovacaoTaxaConverter implements AttributeConverter<SituacaoAprovacaoTaxa, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoAprovacaoTaxa attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoAprovacaoTaxa convertToEntityAttribute(String dbData) {
        // On the read side, any non-null column value goes straight to fromValue.
        return dbData == null ? null : SituacaoAprovacaoTaxa.fromValue(dbData);
    }
}
