package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço de CRUD para {@link CalculoAvaliacao}, a configuração do cálculo de avaliação dos
 * imóveis de uma entidade num exercício.
 */
@Service
public class CalculoAvaliacaoService extends CrudService<CalculoAvaliacao, Long> {

    private static final String FIND_BY_ENTIDADE_AND_EXERCICIO = "select distinct avaliacao from CalculoAvaliacao avaliacao "
            + "left join fetch avaliacao.script "
            + "where avaliacao.entidade = :entidade and avaliacao.exercicio = :exercicio "
            + "order by avaliacao.id";

    /**
     * A configuração da entidade no exercício, com os scripts já carregados; havendo mais de uma,
     * a primeira cadastrada.
     */
    @Transactional(readOnly = true)
    public Optional<CalculoAvaliacao> findByEntidadeAndExercicio(Long entidade, Long exercicio) {
        return getEm().createQuery(FIND_BY_ENTIDADE_AND_EXERCICIO, CalculoAvaliacao.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .getResultStream()
                .findFirst();
    }
}
