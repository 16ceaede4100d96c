/*
 * Two states of a condominium's subdivision, coded "N" and "D", each with a label. The code is
 * both the JSON form and the lookup key.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação do condomínio quanto ao desmembramento das unidades.
 */
@Getter
public enum SituacaoCondominio implements EnumConverter<SituacaoCondominio, String> {
    NAODESMEMBRADO("N", "Não Desmembrado"),
    DESMEMBRADO("D", "Desmembrado");

    /**
     * Map of code to constant, built once from the class after both constants are created.
     */
    private static final EnumValues<SituacaoCondominio, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoCondominio.class);

    private final String codigo;
    private final String descricao;

    SituacaoCondominio(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Jackson turns "N" into NAODESMEMBRADO here.
     */
    @JsonCreator
    public static SituacaoCondominio fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * This is why DESMEMBRADO is written as "D".
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
