/*
 * Fixed set of history operation types for a certidão de dívida ativa, each carrying a Portuguese
 * display label that getDescricao returns.
 */
package br.com.ralronex.tributos.enums;

public enum CertidaoDividaAtivaHistoricoOperacaoEnum {

    ATUALIZACAO_VALOR("Atualização valor"),
    ADICAO_PROPRIETARIO("Adição proprietário"),
    REMOCAO_PROPRIETARIO("Remoção proprietário"),
    REMOCAO_DEBITO("Remoção débito"),
    CANCELAMENTO("Cancelamento");

    private final String descricao;

    CertidaoDividaAtivaHistoricoOperacaoEnum(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return this.descricao;
    }
}
