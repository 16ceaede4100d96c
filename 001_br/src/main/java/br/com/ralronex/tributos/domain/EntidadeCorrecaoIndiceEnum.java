/*
 * Names the three acréscimos whose one-letter codes fill the indice column of the incidence key.
 * The letters C, J and M are also the discriminator values of the three EntidadeCorrecaoIndice
 * subclasses, so one code picks both the row and its subclass. Jackson reads the enum through
 * fromValue and writes it through getValue, as this code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Acréscimo a que se refere um índice da entidade de correção; o código compõe a chave do índice.
 */
@Getter
public enum EntidadeCorrecaoIndiceEnum implements EnumConverter<EntidadeCorrecaoIndiceEnum, String> {
    CORRECAO("C", "Correção"),
    JUROS("J", "Juros"),
    MULTA("M", "Multa");

    /**
     * Built once when the class loads, after the constants exist, and searched by fromValue.
     */
    private static final EnumValues<EntidadeCorrecaoIndiceEnum, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(EntidadeCorrecaoIndiceEnum.class);

    private final String codigo;
    private final String descricao;

    EntidadeCorrecaoIndiceEnum(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static EntidadeCorrecaoIndiceEnum fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
