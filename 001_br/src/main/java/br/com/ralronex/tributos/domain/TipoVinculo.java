/*
 * Lists an owner's link to a register, each with a numeric code and a label; Jackson serializes
 * the code through getValue and maps it back through fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Vínculo de um proprietário com o cadastro.
 */
@Getter
public enum TipoVinculo implements EnumConverter<TipoVinculo, Long> {
    /**
     * Codes start at 1, so each codigo is its ordinal plus one: PRINCIPAL has ordinal 1 and codigo
     * 2; store and look up by codigo.
     */
    SEM_VINCULO(1L, "Sem Vínculo"),
    PRINCIPAL(2L, "Principal"),
    CORESPONSAVEL(3L, "Corresponsável"),
    DEVEDORSOLIDARIO(4L, "Devedor Solidário");

    private static final EnumValues<TipoVinculo, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoVinculo.class);

    private final Long codigo;
    private final String descricao;

    TipoVinculo(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoVinculo fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
