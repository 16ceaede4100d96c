/*
 * Lists the two interest charging modes with numeric codes 1 and 2. getValue exposes the code to
 * Jackson and to FormaCobrancaJurosParcelamentoConverter, and fromValue resolves a code back to a
 * constant through ENUM_VALUES.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How the financing interest of an instalment agreement is charged: one rate for the whole
 * agreement (taxaUnicaJurosFinanciamento) or a rate for each instalment.
 */
public enum FormaCobrancaJurosParcelamento implements EnumConverter<FormaCobrancaJurosParcelamento, Long> {

    TAXA_UNICA(1L, "Taxa Única"),
    TAXA_INDIVIDUAL_POR_PARCELA(2L, "Taxa Individual por Parcela");

    private final Long codigo;
    private final String descricao;

    FormaCobrancaJurosParcelamento(Long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Declared after the constants, so the map is built once every constant has its codigo; for
     * example, fromValue(2L) yields TAXA_INDIVIDUAL_POR_PARCELA.
     */
    public static final EnumValues<FormaCobrancaJurosParcelamento, Long> ENUM_VALUES =
            EnumUtils.getEnumValuesMap(FormaCobrancaJurosParcelamento.class);

    @JsonCreator
    public static FormaCobrancaJurosParcelamento fromValue(Long codigo) {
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
