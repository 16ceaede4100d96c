/*
 * Maps each state of a new debt produced by a negotiated payment to a one-letter code. That code
 * is both its JSON form and the key fromValue looks up, so reading and writing round-trip through
 * the same code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação de um débito novo gerado por um pagamento negociado.
 */
@Getter
public enum SituacaoPagNegociadoNovo implements EnumConverter<SituacaoPagNegociadoNovo, String> {
    ABERTO("A", "Aberto"),
    PAGO("P", "Pago"),
    CANCELADO("C", "Cancelado");

    /**
     * Built once, when the class loads, from all the constants, and fromValue only delegates to
     * it. A code shared by two constants could not resolve to both.
     */
    private static final EnumValues<SituacaoPagNegociadoNovo, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoPagNegociadoNovo.class);

    private final String codigo;
    private final String descricao;

    SituacaoPagNegociadoNovo(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static SituacaoPagNegociadoNovo fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
