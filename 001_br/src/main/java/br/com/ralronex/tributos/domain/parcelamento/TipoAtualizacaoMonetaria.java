/*
 * Lists the kinds of monetary update, each with a numeric code and a label. getValue exposes the
 * code through EnumConverter, and fromValue, which Jackson uses when reading JSON, maps a code
 * back to its constant.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum TipoAtualizacaoMonetaria implements EnumConverter<TipoAtualizacaoMonetaria, Long> {

    MENSAL(1, "MENSAL"),
    ANUAL(2, "ANUAL");

    private final Long codigo;
    private final String descricao;

    /**
     * Takes a primitive long, which is boxed into the Long codigo field.
     */
    TipoAtualizacaoMonetaria(long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Built after the constants, since enum constants are initialized first; every lookup by code
     * in fromValue goes through it.
     */
    public static final EnumValues<TipoAtualizacaoMonetaria, Long> ENUM_VALUES =
            EnumUtils.getEnumValuesMap(TipoAtualizacaoMonetaria.class);

    @JsonCreator
    public static TipoAtualizacaoMonetaria fromValue(Long indice) {
        return ENUM_VALUES.getEnum(indice);
    }

    @Override
    public Long getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
