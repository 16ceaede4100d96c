package br.com.ralronex.tributos.dto.integracaocontabil;

/**
 * Situation of a lot sent to the accounting integration. Stored by name.
 */
public enum SituacaoIntegracaoContabil {

    AGUARDANDO_CONTABILIZACAO("Aguardando contabilização"),
    CONTABILIZADO("Contabilizado"),
    ESTORNADO_CONTABILIDADE("Estornado pela contabilidade");

    private final String descricao;

    SituacaoIntegracaoContabil(final String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
