/*
 * Delivery states of a carnê, each held as a one-letter code with a label. Jackson serializes a
 * state as its code and parses it back with fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação da entrega de um carnê ao contribuinte.
 */
@Getter
public enum SituacaoCarne implements EnumConverter<SituacaoCarne, String> {
    ENTREGUE("E", "Entregue"),
    DEVOLVIDO("D", "Devolvido"),
    CANCELADO("C", "Cancelado");

    /**
     * Filled at class load, after the constants, so every code is present.
     */
    private static final EnumValues<SituacaoCarne, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoCarne.class);

    /**
     * Keep this unique per constant, since the lookup depends on it.
     */
    private final String codigo;
    private final String descricao;

    SituacaoCarne(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * The string "D" parses to DEVOLVIDO.
     */
    @JsonCreator
    public static SituacaoCarne fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
