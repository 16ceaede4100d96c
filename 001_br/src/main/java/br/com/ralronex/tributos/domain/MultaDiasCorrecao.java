/*
 * Enumerates how late days are counted for a fine, exchanged as a one-letter code. getValue writes
 * the code to JSON, and fromValue maps a code back through a lookup built once from the constants.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Forma de contar os dias de atraso para a multa: corridos ou somente dias úteis.
 */
@Getter
public enum MultaDiasCorrecao implements EnumConverter<MultaDiasCorrecao, String> {
    CORRIDO("C", "Dias Corridos"),
    UTIL("U", "Dias Úteis");

    /**
     * Enum constants are created before this static field, so the lookup sees them all. For
     * example, fromValue("U") resolves to UTIL.
     */
    private static final EnumValues<MultaDiasCorrecao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(MultaDiasCorrecao.class);

    private final String codigo;
    private final String descricao;

    MultaDiasCorrecao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static MultaDiasCorrecao fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
