/*
 * Defines the due-date filter choices for the debt statement as constants with one-letter codes;
 * JSON writes the code through getValue and reads it back through fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Filtro de vencimento do extrato de débitos.
 */
@Getter
public enum SituacaoVencimentoEnum implements EnumConverter<SituacaoVencimentoEnum, String> {
    TODOS("T", "Todos"),
    VENCIDOS("V", "Vencidos"),
    A_VENCER("A", "A Vencer");

    /**
     * Lookup table from code to constant, created once when the class loads; fromValue only
     * delegates to it, so every code in this enum must be distinct.
     */
    private static final EnumValues<SituacaoVencimentoEnum, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoVencimentoEnum.class);

    private final String codigo;
    private final String descricao;

    SituacaoVencimentoEnum(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static SituacaoVencimentoEnum fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
