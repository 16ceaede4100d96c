/*
 * Lists how a person holds a rural property, coded 1 to 6 as Long values that are also the JSON
 * form. The value 3 that Jackson writes for ARRENDATARIO through getValue is what fromValue
 * receives when the JSON is read back, and it hands that Long to the EnumUtils table.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Condição da pessoa em relação ao imóvel rural.
 */
@Getter
public enum TipoCondicaoPessoaImovel implements EnumConverter<TipoCondicaoPessoaImovel, Long> {
    /**
     * Codes run 1 through 6 without gaps, in declaration order; the code, not the ordinal, is what
     * gets written and looked up.
     */
    PROPRIETARIO(1L, "Proprietário"),
    POSSEIRO(2L, "Posseiro"),
    ARRENDATARIO(3L, "Arrendatário"),
    PARCEIRO(4L, "Parceiro"),
    COMODATARIO(5L, "Comodatário"),
    USUFRUTUARIO(6L, "Usufrutuário");

    private static final EnumValues<TipoCondicaoPessoaImovel, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoCondicaoPessoaImovel.class);

    private final Long codigo;
    private final String descricao;

    TipoCondicaoPessoaImovel(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoCondicaoPessoaImovel fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
