package br.com.ralronex.tributos.dto.integracaocontabil;

/**
 * Kind of movement of a lot sent to the accounting integration. Stored by name.
 */
public enum TipoMovimento {

    PAGAMENTO("Pagamento"),
    ESTORNO_PAGAMENTO("Estorno de pagamento"),
    REABILITACAO_PAGAMENTO("Reabilitação de pagamento"),
    ESTORNO_CREDITO("Estorno de crédito");

    private final String descricao;

    TipoMovimento(final String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
