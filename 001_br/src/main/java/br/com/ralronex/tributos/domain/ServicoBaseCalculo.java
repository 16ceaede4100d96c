/*
 * Lists the three ways an ISS base is taken, each with a one-letter code and a label. Jackson
 * writes a constant as its code and reads it back through the code lookup.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Como se obtém a base de cálculo do ISS de um serviço.
 */
@Getter
public enum ServicoBaseCalculo implements EnumConverter<ServicoBaseCalculo, String> {
    PRECO_SERVICO("P", "Preço do Serviço"),
    VALOR_FIXO("F", "Valor Fixo"),
    RECEITA_BRUTA("R", "Receita Bruta");

    /**
     * Initialised after the constants, as enum statics always are, so the map built here holds all
     * three.
     */
    private static final EnumValues<ServicoBaseCalculo, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ServicoBaseCalculo.class);

    private final String codigo;
    private final String descricao;

    ServicoBaseCalculo(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Reading the JSON string "F" yields VALOR_FIXO.
     */
    @JsonCreator
    public static ServicoBaseCalculo fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
