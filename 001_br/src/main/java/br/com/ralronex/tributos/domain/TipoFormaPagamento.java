/*
 * Enumerates how a debt may be paid: single quota, instalments, remainder or three instalments,
 * each with a one-letter code used as its JSON value and as the fromValue key. TipoBloqueto
 * repeats these four codes and adds "A", so a change here must be matched there.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo da forma de pagamento de uma dívida.
 */
@Getter
public enum TipoFormaPagamento implements EnumConverter<TipoFormaPagamento, String> {
    /**
     * COTA_UNICA takes "U" from Única rather than "C".
     */
    COTA_UNICA("U", "Cota Única"),
    PARCELADO("P", "Parcelado"),
    RESTANTE("R", "Restante"),
    TRES_PARCELAS("T", "Três Parcelas");

    private static final EnumValues<TipoFormaPagamento, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoFormaPagamento.class);

    private final String codigo;
    private final String descricao;

    TipoFormaPagamento(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoFormaPagamento fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
