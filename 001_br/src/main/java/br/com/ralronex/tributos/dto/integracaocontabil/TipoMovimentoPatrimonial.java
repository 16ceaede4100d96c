package br.com.ralronex.tributos.dto.integracaocontabil;

/**
 * Kind of patrimonial movement sent to accounting: the debts registered outside the annual
 * calculation, their cancellations and the instalment plans, each with its reversal. Stored by
 * name.
 */
public enum TipoMovimentoPatrimonial {

    INSCRICAO_DIVERSA("Inscrição diversa"),
    CANCELAMENTO("Cancelamento"),
    ESTORNO_CANCELAMENTO("Estorno de cancelamento"),
    PARCELAMENTO("Parcelamento"),
    ESTORNO_PARCELAMENTO("Estorno de parcelamento"),
    REABILITACAO_PARCELAMENTO("Reabilitação de parcelamento");

    private final String descricao;

    TipoMovimentoPatrimonial(final String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
