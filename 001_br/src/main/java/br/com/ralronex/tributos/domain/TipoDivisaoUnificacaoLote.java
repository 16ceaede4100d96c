/*
 * Names the two lot operations, splitting and merging, each bound to a one-letter code that is its
 * JSON value and its key in the EnumUtils lookup used by fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Operação de divisão ou unificação de lotes.
 */
@Getter
public enum TipoDivisaoUnificacaoLote implements EnumConverter<TipoDivisaoUnificacaoLote, String> {
    DIVISAO("D", "Divisão"),
    UNIFICACAO("U", "Unificação");

    /**
     * Derived from the enum class rather than written by hand, so adding a constant needs only a
     * new code that no other constant uses.
     */
    private static final EnumValues<TipoDivisaoUnificacaoLote, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoDivisaoUnificacaoLote.class);

    private final String codigo;
    private final String descricao;

    TipoDivisaoUnificacaoLote(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoDivisaoUnificacaoLote fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
