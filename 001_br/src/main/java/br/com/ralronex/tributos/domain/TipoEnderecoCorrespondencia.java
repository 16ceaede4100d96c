/*
 * Picks which address receives a register's mail: the register's own, the taxpayer's, or another.
 * Each constant has a one-letter code that Jackson uses as its JSON value through getValue and
 * fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Endereço usado para correspondência do cadastro. Gravado pelo nome da constante.
 */
@Getter
public enum TipoEnderecoCorrespondencia implements EnumConverter<TipoEnderecoCorrespondencia, String> {
    CADASTRO("C", "Endereço do Cadastro"),
    /**
     * CONTRIBUINTE has code "P" while "C" belongs to CADASTRO, so the letter does not follow the
     * name.
     */
    CONTRIBUINTE("P", "Endereço do Contribuinte"),
    OUTROS("O", "Outros");

    private static final EnumValues<TipoEnderecoCorrespondencia, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoEnderecoCorrespondencia.class);

    private final String codigo;
    private final String descricao;

    TipoEnderecoCorrespondencia(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoEnderecoCorrespondencia fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
