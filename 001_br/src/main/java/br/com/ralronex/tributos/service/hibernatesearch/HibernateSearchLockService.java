package br.com.ralronex.tributos.service.hibernatesearch;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;
import br.com.ralronex.tributos.hibernatesearch.dto.IndexacaoHibernateSearchDTO;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps one indexing run per tipo de cadastro at a time, and the state of the last run of each
 * type. TODOS rebuilds every cadastro, so it excludes, and is excluded by, any other run.
 */
@Service
public class HibernateSearchLockService {

    private final Map<TipoCadastroIndexacao, IndexacaoHibernateSearchDTO> indexacoes = new ConcurrentHashMap<>();

    /**
     * Marks the run of the type as started; refused while a conflicting run has not completed.
     */
    public synchronized void startIndexedFromTipoCadastro(TipoCadastroIndexacao tipoCadastro) {
        indexacoes.values().stream()
                .filter(indexacao -> !Boolean.TRUE.equals(indexacao.getCompleted()))
                .filter(indexacao -> conflita(indexacao.getTipoCadastro(), tipoCadastro))
                .findFirst()
                .ifPresent(indexacao -> {
                    throw new EloValidationException(String.format(
                            "Já existe uma indexação em andamento para o tipo de cadastro %s.", indexacao.getTipoCadastro().getDescricao()));
                });
        IndexacaoHibernateSearchDTO indexacao = new IndexacaoHibernateSearchDTO();
        indexacao.setTipoCadastro(tipoCadastro);
        indexacao.setCompleted(Boolean.FALSE);
        indexacoes.put(tipoCadastro, indexacao);
    }

    /**
     * Records the state of the run of the DTO's type; a completed state releases the type.
     */
    public synchronized void updateStatusHibernateSearchFromTipoCadastro(IndexacaoHibernateSearchDTO indexacao) {
        indexacoes.put(indexacao.getTipoCadastro(), indexacao);
    }

    private static boolean conflita(TipoCadastroIndexacao emAndamento, TipoCadastroIndexacao nova) {
        return Objects.equals(emAndamento, nova)
                || TipoCadastroIndexacao.TODOS.equals(emAndamento)
                || TipoCadastroIndexacao.TODOS.equals(nova);
    }
}
