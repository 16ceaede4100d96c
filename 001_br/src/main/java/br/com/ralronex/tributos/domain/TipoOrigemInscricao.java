/*
 * Lists where a rural registration comes from, each with a numeric code and a label; Jackson
 * serializes a constant as its code and parses it back through fromValue's map lookup.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Origem da inscrição do cadastro rural.
 */
@Getter
public enum TipoOrigemInscricao implements EnumConverter<TipoOrigemInscricao, Long> {
    ESCRITURA(1L, "Escritura Pública"),
    POSSE(2L, "Posse"),
    HERANCA(3L, "Herança"),
    /**
     * Code 9 leaves a gap after 3, so OUTROS has ordinal 3 but codigo 9; persist and compare by
     * codigo, never by ordinal.
     */
    OUTROS(9L, "Outros");

    private static final EnumValues<TipoOrigemInscricao, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoOrigemInscricao.class);

    private final Long codigo;
    private final String descricao;

    TipoOrigemInscricao(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoOrigemInscricao fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
