/*
 * Lists the two ways a credit is returned to the taxpayer, refund or offset, each with a
 * one-letter code that is its JSON value. fromValue looks the code up in a table that EnumUtils
 * builds from these constants.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Forma da devolução de crédito ao contribuinte.
 */
@Getter
public enum TipoDevolucaoCredito implements EnumConverter<TipoDevolucaoCredito, String> {
    RESTITUICAO("R", "Restituição"),
    COMPENSACAO("C", "Compensação");

    /**
     * Shared by every call to fromValue; as a static final field it is initialised after the
     * constants exist and before any lookup can run.
     */
    private static final EnumValues<TipoDevolucaoCredito, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoDevolucaoCredito.class);

    private final String codigo;
    private final String descricao;

    TipoDevolucaoCredito(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoDevolucaoCredito fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
