/*
 * Opinion states for a contested debt, each stored and exchanged as a one-letter code with a
 * label. The converter in this package persists a state by the same code.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Parecer dado a um débito do contencioso.
 */
@Getter
public enum SituacaoContenciosoDebito implements EnumConverter<SituacaoContenciosoDebito, String> {
    AGUARDANDOPARECER("A", "Aguardando Parecer"),
    DEFERIDO("D", "Deferido"),
    INDEFERIDO("I", "Indeferido");

    /**
     * Code lookup built after the three constants exist, and fromValue relies on it.
     */
    private static final EnumValues<SituacaoContenciosoDebito, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoContenciosoDebito.class);

    private final String codigo;
    private final String descricao;

    SituacaoContenciosoDebito(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * The converter also calls this when reading a column, so "I" from JSON or from the database
     * gives INDEFERIDO.
     */
    @JsonCreator
    public static SituacaoContenciosoDebito fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
