/*
 * Lists the ways a debt query result can be grouped, each with a code and a label. Jackson reads a
 * code through fromValue and writes one through getValue, so the JSON form is the code. Here each
 * code equals its constant's name.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Agrupamento do resultado da consulta de débitos. O código é o texto recebido na consulta.
 */
@Getter
public enum ConsultaDebitoTipoAgrupamento implements EnumConverter<ConsultaDebitoTipoAgrupamento, String> {
    DETALHADO("DETALHADO", "Detalhado"),
    CADASTRO("CADASTRO", "Cadastro"),
    CONTRIBUINTE("CONTRIBUINTE", "Contribuinte"),
    ANO_DIVIDA("ANO_DIVIDA", "Ano e Dívida"),
    SITUACAO_LEGAL_TIPO_TRIBUTO("SITUACAO_LEGAL_TIPO_TRIBUTO", "Situação Legal e Tipo de Tributo"),
    SALDO_ANALITICO_CONTRIBUINTE_PRIMEIRA_CARGA("SALDO_ANALITICO_CONTRIBUINTE_PRIMEIRA_CARGA", "Saldo Analítico por Contribuinte (Primeira Carga)");

    /**
     * Built once from all constants by EnumUtils; fromValue looks codes up in it.
     */
    private static final EnumValues<ConsultaDebitoTipoAgrupamento, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ConsultaDebitoTipoAgrupamento.class);

    private final String codigo;
    private final String descricao;

    ConsultaDebitoTipoAgrupamento(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Looks up the exact code string, e.g. "ANO_DIVIDA" gives ANO_DIVIDA. What an unknown code
     * yields is decided by EnumValues.
     */
    @JsonCreator
    public static ConsultaDebitoTipoAgrupamento fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
