/*
 * Lists what, besides the principal, forms the base of multa, each constant with a one-letter code
 * and a label; getValue and fromValue map between constant and code in both directions, and
 * Jackson uses them for JSON.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Valores que compõem a base da multa além do principal.
 */
@Getter
public enum BaseMultaCorrecao implements EnumConverter<BaseMultaCorrecao, String> {
    PRINCIPAL("P", "Principal"),
    PRINCIPAL_CORRECAO("C", "Principal + Correção"),
    PRINCIPAL_JUROS("J", "Principal + Juros"),
    PRINCIPAL_CORRECAO_JUROS("T", "Principal + Correção + Juros");

    /**
     * Because statics initialize after the constants, EnumUtils can build the code lookup from the
     * whole enum.
     */
    private static final EnumValues<BaseMultaCorrecao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(BaseMultaCorrecao.class);

    private final String codigo;
    private final String descricao;

    BaseMultaCorrecao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * JSON "J" reads as PRINCIPAL_JUROS.
     */
    @JsonCreator
    public static BaseMultaCorrecao fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * PRINCIPAL_CORRECAO_JUROS is written as "T".
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
