/*
 * JPA converter between TipoDivisaoUnificacaoLote and its one-letter column code, using the enum's
 * getValue and fromValue as the only mapping.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.TipoDivisaoUnificacaoLote;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo da divisão/unificação de lote pelo seu código ("D"/"U").
 */
@Converter
public class TipoDivisaoUnificacaoLoteConverter implements AttributeConverter<TipoDivisaoUnificacaoLote, String> {

    @Override
    public String convertToDatabaseColumn(TipoDivisaoUnificacaoLote attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoDivisaoUnificacaoLote convertToEntityAttribute(String dbData) {
        // Only null is handled here; a code outside the enum is left entirely to fromValue.
        return dbData == null ? null : TipoDivisaoUnificacaoLote.fromValue(dbData);
    }
}
