package br.com.ralronex.tributos.domain.movimentacaodiaria;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where a day's movement stands: open to the tax department (TRIBUTACAO), being sent to
 * accounting (EM_INTEGRACAO) or already in accounting (CONTABILIDADE). A failed or reversed
 * integration sends the day back to TRIBUTACAO.
 */
@Getter
@AllArgsConstructor
public enum SituacaoMovimentacaoDiaria {

    TRIBUTACAO("Tributação"),
    EM_INTEGRACAO("Em integração contábil"),
    CONTABILIDADE("Contabilidade");

    private final String descricao;
}
