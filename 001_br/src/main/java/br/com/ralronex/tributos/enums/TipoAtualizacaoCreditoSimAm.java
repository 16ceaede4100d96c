/*
 * Maps the SIM-AM monetary update codes 1 to 3 to constants, each written to JSON as its numeric
 * code and read back through the shared VALUES lookup.
 */
package br.com.ralronex.tributos.enums;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of monetary update of a credit in the SIM-AM files (idTipoAtualizacaoCredito).
 */
public enum TipoAtualizacaoCreditoSimAm implements EnumConverter<TipoAtualizacaoCreditoSimAm, Long> {

    ATUALIZACAO_MONETARIA(1L, "Atualização Monetária"),
    JUROS(2L, "Juros"),
    MULTA(3L, "Multa");

    /**
     * Built from every constant when the enum class loads; fromValue resolves codes only through
     * this map.
     */
    private static final EnumValues<TipoAtualizacaoCreditoSimAm, Long> VALUES = EnumUtils.getEnumValuesMap(TipoAtualizacaoCreditoSimAm.class);

    private final Long codigo;
    private final String descricao;

    TipoAtualizacaoCreditoSimAm(Long codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    @JsonValue
    public Long getValue() {
        // Jackson writes the constant as this number, so JUROS becomes 2, the same code fromValue
        // turns back into JUROS.
        return codigo;
    }

    /**
     * Null for a null code; an unknown code throws.
     */
    @JsonCreator
    public static TipoAtualizacaoCreditoSimAm fromValue(Long value) {
        return VALUES.getEnum(value);
    }
}
