/*
 * Lists the payment-slip kinds with one-letter codes that serve as their JSON form and as the key
 * for fromValue. The first four constants repeat the names and codes of TipoFormaPagamento, so a
 * payment form's code, such as "R", also names TipoBloqueto.RESTANTE; AGRUPADO has no counterpart
 * there.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo do boleto. Os códigos são os mesmos de TipoFormaPagamento, de onde o tipo do boleto é obtido, mais o agrupado.
 */
@Getter
public enum TipoBloqueto implements EnumConverter<TipoBloqueto, String> {
    COTA_UNICA("U", "Cota Única"),
    PARCELADO("P", "Parcelado"),
    RESTANTE("R", "Restante"),
    TRES_PARCELAS("T", "Três Parcelas"),
    /**
     * "A" must stay clear of every TipoFormaPagamento code, or a grouped slip could not be told
     * apart from a slip for a single form of payment.
     */
    AGRUPADO("A", "Agrupado");

    private static final EnumValues<TipoBloqueto, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoBloqueto.class);

    private final String codigo;
    private final String descricao;

    TipoBloqueto(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoBloqueto fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
