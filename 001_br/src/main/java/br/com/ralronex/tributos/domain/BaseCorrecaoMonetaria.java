/*
 * Constants naming what, besides the principal, forms the base of monetary correction, each
 * pairing a one-letter code with a label; fromValue and getValue convert between constant and
 * code, and Jackson uses them too.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Valores que compõem a base da correção monetária além do principal.
 */
@Getter
public enum BaseCorrecaoMonetaria implements EnumConverter<BaseCorrecaoMonetaria, String> {
    PRINCIPAL("P", "Principal"),
    PRINCIPAL_JUROS("J", "Principal + Juros"),
    PRINCIPAL_MULTA("M", "Principal + Multa"),
    PRINCIPAL_JUROS_MULTA("T", "Principal + Juros + Multa");

    /**
     * Enum statics are initialized after the constants, so the lookup can be built from all of
     * them here.
     */
    private static final EnumValues<BaseCorrecaoMonetaria, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(BaseCorrecaoMonetaria.class);

    private final String codigo;
    private final String descricao;

    BaseCorrecaoMonetaria(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Jackson turns a JSON "J" into PRINCIPAL_JUROS through this method.
     */
    @JsonCreator
    public static BaseCorrecaoMonetaria fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
