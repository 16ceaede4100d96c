package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Which discount table of the instalment parameter applies: none, the discounts by number of
 * instalments (descontosPorParcela) or the discounts by debt (descontosPorDivida). The code is
 * what the simulation sends as tipoDesconto.
 */
public enum ParcelamentoTipoDesconto implements EnumConverter<ParcelamentoTipoDesconto, Long> {

    SEM_DESCONTO(0L, "Sem desconto"),
    POR_PARCELA(1L, "Desconto por parcela"),
    POR_DIVIDA(2L, "Desconto por dívida");

    private final Long codigo;
    private final String descricao;

    ParcelamentoTipoDesconto(Long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public static final EnumValues<ParcelamentoTipoDesconto, Long> ENUM_VALUES =
            EnumUtils.getEnumValuesMap(ParcelamentoTipoDesconto.class);

    @JsonCreator
    public static ParcelamentoTipoDesconto fromValue(Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @Override
    @JsonValue
    public Long getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
