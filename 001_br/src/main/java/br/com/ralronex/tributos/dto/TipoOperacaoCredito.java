package br.com.ralronex.tributos.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * Tipo de operação do crédito (tabela TipoOperacaoCredito do SIM-AM), com os códigos que as
 * mensagens de validação citam: 2 implantação de saldos, 3 inscrição em dívida ativa e 5 dívida
 * ativa a restituir.
 */
public enum TipoOperacaoCredito {

    IMPLANTACAO_SALDOS_ANTERIORES(2L, "Implantação de Saldos de Exercícios Anteriores"),
    INSCRICAO_DIVIDA_ATIVA(3L, "Inscrição em Dívida Ativa"),
    DIVIDAS_A_RESTITUIR(5L, "Dívida Ativa a Restituir de Exercícios Anteriores");

    private final Long codigo;
    private final String descricao;

    TipoOperacaoCredito(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static TipoOperacaoCredito fromValue(final Long codigo) {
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
