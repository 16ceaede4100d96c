package br.com.ralronex.tributos.hibernatesearch.dto;

import br.com.ralronex.tributos.enums.hibernatesearch.StatusHibernateSearchIndexed;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Andamento de uma indexação de cadastros, enviado ao cliente como evento (SSE) e guardado como a
 * situação da última indexação do tipo de cadastro.
 */
@Data
@NoArgsConstructor
public class IndexacaoHibernateSearchDTO {

    private TipoCadastroIndexacao tipoCadastro;
    /**
     * Quantos cadastros a indexação vai processar.
     */
    private Long total;
    /**
     * Quantos já foram indexados.
     */
    private Long indexed;
    private Boolean completed = Boolean.FALSE;
    private StatusHibernateSearchIndexed status;
    private String messageError;

    public IndexacaoHibernateSearchDTO(Long total, Long indexed) {
        this.total = total;
        this.indexed = indexed;
    }
}
