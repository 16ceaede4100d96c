/*
 * Enumerates the system that issued a slip, exchanged as a one-letter code. @JsonValue writes the
 * code returned by getValue, and @JsonCreator reads it back through fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Sistema que emitiu o boleto.
 */
@Getter
public enum OrigemEmissao implements EnumConverter<OrigemEmissao, String> {
    AISE("A", "AISE"),
    AISE_WEB("W", "AISE Web");

    /**
     * Lookup from code to constant, filled once from the constants. For example, "W" yields
     * AISE_WEB.
     */
    private static final EnumValues<OrigemEmissao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(OrigemEmissao.class);

    private final String codigo;
    private final String descricao;

    OrigemEmissao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static OrigemEmissao fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
