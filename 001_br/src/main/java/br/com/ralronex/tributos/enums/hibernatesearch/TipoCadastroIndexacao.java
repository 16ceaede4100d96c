/*
 * Enumerates the registration kinds used for indexing, each with a numeric code and a label.
 * Jackson writes a constant as its code through getValue, and reads a code back through fromValue,
 * which looks it up in the shared map.
 */
package br.com.ralronex.tributos.enums.hibernatesearch;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TipoCadastroIndexacao implements EnumConverter<TipoCadastroIndexacao, Long> {
    TODOS(0L, "Todos"),
    IMOBILIARIO(1L, "Imobiliário"),
    MOBILIARIO(2L, "Mobiliário"),
    RURAL(3L, "Rural"),
    AVULSO(9L, "Avulso");

    /**
     * Built once when the class loads, from the constants declared above; fromValue resolves
     * incoming codes against this map.
     */
    private static final EnumValues<TipoCadastroIndexacao, Long> VALUES = EnumUtils.getEnumValuesMap(TipoCadastroIndexacao.class);
    private final Long codigo;
    private final String descricao;

    TipoCadastroIndexacao(Long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    @JsonValue
    public Long getValue() {
        return codigo;
    }

    @JsonCreator
    public static TipoCadastroIndexacao fromValue(Long value) {
        return VALUES.getEnum(value);
    }
}
