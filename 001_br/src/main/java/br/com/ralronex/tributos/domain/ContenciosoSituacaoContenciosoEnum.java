/*
 * Enumerates the two instances of a contencioso, stored and exchanged as the codes "1" and "2".
 * fromValue maps a code back through a static map and getValue returns it; Jackson uses these two
 * to read and write.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Instância em que se encontra o contencioso.
 */
@Getter
public enum ContenciosoSituacaoContenciosoEnum implements EnumConverter<ContenciosoSituacaoContenciosoEnum, String> {
    /**
     * Codes are strings, so JSON carries "1", not the number 1.
     */
    PRIMEIRA_INSTANCIA("1", "Primeira Instância"),
    SEGUNDA_INSTANCIA("2", "Segunda Instância");

    private static final EnumValues<ContenciosoSituacaoContenciosoEnum, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ContenciosoSituacaoContenciosoEnum.class);

    private final String codigo;
    private final String descricao;

    ContenciosoSituacaoContenciosoEnum(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Resolves e.g. "2" to SEGUNDA_INSTANCIA; any other input is left to EnumValues.getEnum.
     */
    @JsonCreator
    public static ContenciosoSituacaoContenciosoEnum fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
