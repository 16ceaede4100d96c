package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.calculo.domain.TabelaValor;
import br.com.ralronex.tributos.calculo.domain.TabelaValorLinha;

import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço de CRUD para {@link TabelaValor}, as tabelas de valores consultadas pelos scripts de
 * cálculo.
 */
@Service
public class TabelaValorService extends CrudService<TabelaValor, Long> {

    private static final String FIND_BY_EXERCICIO = "select tabela from TabelaValor tabela "
            + "where tabela.exercicio = :exercicio order by tabela.nome, tabela.id";

    /**
     * As tabelas do exercício por nome, com colunas, linhas e células carregadas, para serem usadas
     * depois da transação (os cálculos rodam em lote).
     */
    @Transactional(readOnly = true)
    public List<TabelaValor> findByExercicio(Long exercicio) {
        List<TabelaValor> tabelas = getEm().createQuery(FIND_BY_EXERCICIO, TabelaValor.class)
                .setParameter("exercicio", exercicio)
                .getResultList();
        tabelas.forEach(tabela -> {
            Hibernate.initialize(tabela.getColunas());
            Hibernate.initialize(tabela.getLinhas());
            tabela.getLinhas().stream().map(TabelaValorLinha::getCelulas).forEach(Hibernate::initialize);
        });
        return tabelas;
    }
}
