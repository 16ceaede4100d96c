/*
 * States of a credit refund, each with a one-letter code and a label. JSON and the shared lookup
 * both use the code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação de uma devolução de crédito.
 */
@Getter
public enum SituacaoDevolucaoCredito implements EnumConverter<SituacaoDevolucaoCredito, String> {
    AGUARDANDO("A", "Aguardando"),
    DEVOLVIDO("D", "Devolvido"),
    CANCELADO("C", "Cancelado");

    /**
     * Built once from the enum class after its constants, mapping "A", "D" and "C" to them.
     */
    private static final EnumValues<SituacaoDevolucaoCredito, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoDevolucaoCredito.class);

    private final String codigo;
    private final String descricao;

    SituacaoDevolucaoCredito(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * For instance, "A" read from JSON yields AGUARDANDO.
     */
    @JsonCreator
    public static SituacaoDevolucaoCredito fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Also satisfies EnumConverter, whose callers get the code.
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
