/*
 * Maps the numeric credit-nature codes to constants and back: fromValue scans values() for an
 * equal code, and getCodigo returns it, so a stored code round-trips to the same constant.
 */
package br.com.ralronex.tributos.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * Natureza do crédito (tabela TipoNaturezaCredito do SIM-AM).
 */
public enum TipoNaturezaCredito {

    CREDITO_TRIBUTARIO(1L, "Crédito Tributário"),
    CREDITO_NAO_TRIBUTARIO(2L, "Crédito Não Tributário");

    private final Long codigo;
    private final String descricao;

    TipoNaturezaCredito(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static TipoNaturezaCredito fromValue(final Long codigo) {
        // Objects.equals compares Long values, not identity, so 2L finds CREDITO_NAO_TRIBUTARIO
        // from any Long instance.
        return Arrays.stream(values())
                .filter(tipo -> Objects.equals(tipo.codigo, codigo))
                .findFirst()
                .orElse(null);
    }

    public Long getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
