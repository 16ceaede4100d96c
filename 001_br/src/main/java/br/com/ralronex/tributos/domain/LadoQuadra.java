/*
 * Enumerates the sides of a block. Each constant carries a one-letter code, used for storage and
 * JSON, and a display label. fromValue and getValue convert between code and constant through a
 * lookup map built once when the enum loads.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Lado da quadra em que fica a testada do logradouro.
 */
@Getter
public enum LadoQuadra implements EnumConverter<LadoQuadra, String> {
    DIREITO("D", "Direito"),
    ESQUERDO("E", "Esquerdo"),
    AMBOS("A", "Ambos");

    /**
     * Built from the declared constants and keyed by codigo. It is declared after them, so they
     * already exist when the static initializer runs.
     */
    private static final EnumValues<LadoQuadra, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(LadoQuadra.class);

    private final String codigo;
    private final String descricao;

    LadoQuadra(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Jackson calls this to read a code into a constant; for example "E" becomes ESQUERDO.
     */
    @JsonCreator
    public static LadoQuadra fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Serializes a constant as its code, so AMBOS is written as "A".
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
