/*
 * Enumerates the debt kinds by one-letter code, which is both what Jackson writes and what
 * fromValue accepts. Not every code is the first letter of its name: ITBI uses "T", ISS_FIXO "F"
 * and ISS_HOMOLOGADO "H", so a lookup must go through the table, not the name.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo da dívida (coluna tipoguiarecolhimento).
 */
@Getter
public enum TipoDivida implements EnumConverter<TipoDivida, String> {
    IPTU("I", "IPTU"),
    ITBI("T", "ITBI"),
    ISS_FIXO("F", "ISS Fixo"),
    ISS_HOMOLOGADO("H", "ISS Homologado"),
    ALVARA("A", "Alvará"),
    /**
     * OUTROS, code "O", covers any debt outside the five named kinds.
     */
    OUTROS("O", "Outros");

    private static final EnumValues<TipoDivida, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoDivida.class);

    private final String codigo;
    private final String descricao;

    TipoDivida(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoDivida fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
