/*
 * Enumerates what an automatic payment write-off did to debts, each constant carrying a numeric
 * code and a label. Jackson writes a constant as its code through getValue and reads it back
 * through fromValue, which looks the code up in the map built once from the enum.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Operação feita sobre os débitos na baixa automática de um pagamento.
 */
@Getter
public enum TipoOperacaoDebito implements EnumConverter<TipoOperacaoDebito, Long> {
    /**
     * Code 0 means no debt or installment was touched. Codes match ordinals in this enum, but
     * lookups go by codigo, not ordinal.
     */
    NENHUMA_OPERACAO(0L, "Nenhuma Operação"),
    DEBITO_GERADO(1L, "Débito Gerado"),
    PARCELA_GERADA(2L, "Parcela Gerada");

    private static final EnumValues<TipoOperacaoDebito, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoOperacaoDebito.class);

    private final Long codigo;
    private final String descricao;

    TipoOperacaoDebito(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoOperacaoDebito fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
