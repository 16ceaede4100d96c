/*
 * Three taxation kinds for a service, each a one-letter code plus a label, with JSON and lookups
 * going through the code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo do serviço quanto à forma de tributação.
 */
@Getter
public enum ServicoTipo implements EnumConverter<ServicoTipo, String> {
    NORMAL("N", "Normal"),
    ESTIMATIVA("E", "Estimativa"),
    FIXO("F", "Fixo");

    /**
     * Built from the enum class after all constants exist, mapping each code to its constant.
     */
    private static final EnumValues<ServicoTipo, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ServicoTipo.class);

    private final String codigo;
    private final String descricao;

    ServicoTipo(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * For example, "E" resolves to ESTIMATIVA.
     */
    @JsonCreator
    public static ServicoTipo fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Jackson emits the code, not name().
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
