/*
 * Enumerates the states of a contencioso process, each exchanged in JSON as a one-letter code.
 * Jackson reads through fromValue and writes through getValue, and both work on that code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação do processo contencioso.
 */
@Getter
public enum ContenciosoSituacaoEnum implements EnumConverter<ContenciosoSituacaoEnum, String> {
    /**
     * JSON carries the codes A and E, not the constant names.
     */
    ABERTO("A", "Aberto"),
    ENCERRADO("E", "Encerrado");

    private static final EnumValues<ContenciosoSituacaoEnum, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ContenciosoSituacaoEnum.class);

    private final String codigo;
    private final String descricao;

    ContenciosoSituacaoEnum(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * E.g. "E" resolves to ENCERRADO through the map built by EnumUtils; any other input is left
     * to EnumValues.getEnum.
     */
    @JsonCreator
    public static ContenciosoSituacaoEnum fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
