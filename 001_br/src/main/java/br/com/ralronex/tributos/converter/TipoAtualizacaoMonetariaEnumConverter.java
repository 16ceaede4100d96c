/*
 * Maps TipoAtualizacaoMonetaria to a numeric Long column, unlike the String-coded converters,
 * using getValue on write and fromValue on read.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.parcelamento.TipoAtualizacaoMonetaria;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo da atualização monetária pelo seu código (1 mensal, 2 anual).
 */
@Converter
public class TipoAtualizacaoMonetariaEnumConverter implements AttributeConverter<TipoAtualizacaoMonetaria, Long> {

    @Override
    public Long convertToDatabaseColumn(TipoAtualizacaoMonetaria attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoAtualizacaoMonetaria convertToEntityAttribute(Long dbData) {
        // A null column yields a null attribute; any other number is resolved by fromValue.
        return dbData == null ? null : TipoAtualizacaoMonetaria.fromValue(dbData);
    }
}
