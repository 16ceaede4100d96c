/*
 * Lists the transfer states of an ITBI, each held as a one-letter code; Jackson writes the code
 * through getValue and rebuilds the constant through fromValue's lookup.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Situação de um ITBI quanto à transferência do imóvel.
 */
@Getter
public enum TipoSituacaoImobiliarioItbi implements EnumConverter<TipoSituacaoImobiliarioItbi, String> {
    /**
     * Codes are the initials of the labels (A, T, C) and lookups go by these strings, so renaming
     * a constant leaves stored values readable while changing a code would not.
     */
    AGUARDANDO_TRANSFERENCIA("A", "Aguardando Transferência"),
    TRANSFERIDO("T", "Transferido"),
    CANCELADO("C", "Cancelado");

    private static final EnumValues<TipoSituacaoImobiliarioItbi, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoSituacaoImobiliarioItbi.class);

    private final String codigo;
    private final String descricao;

    TipoSituacaoImobiliarioItbi(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoSituacaoImobiliarioItbi fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
