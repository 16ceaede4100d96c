/*
 * Lists what, besides the principal, forms the base of juros; each constant has a one-letter code,
 * stored and sent as JSON, and a label available from getDescricao.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Valores que compõem a base dos juros além do principal.
 */
@Getter
public enum BaseJurosCorrecao implements EnumConverter<BaseJurosCorrecao, String> {
    PRINCIPAL("P", "Principal"),
    PRINCIPAL_CORRECAO("C", "Principal + Correção"),
    PRINCIPAL_MULTA("M", "Principal + Multa"),
    PRINCIPAL_CORRECAO_MULTA("T", "Principal + Correção + Multa");

    /**
     * Built once from the constants at class initialization and shared by every fromValue call.
     */
    private static final EnumValues<BaseJurosCorrecao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(BaseJurosCorrecao.class);

    private final String codigo;
    private final String descricao;

    BaseJurosCorrecao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Reads a JSON code such as "C" as PRINCIPAL_CORRECAO.
     */
    @JsonCreator
    public static BaseJurosCorrecao fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Writes the code, e.g. "M" for PRINCIPAL_MULTA.
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
