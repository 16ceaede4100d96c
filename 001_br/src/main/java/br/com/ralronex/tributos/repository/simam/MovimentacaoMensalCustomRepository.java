package br.com.ralronex.tributos.repository.simam;

import java.time.LocalDate;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Clears the SIM-AM monthly movement of a period: the rows of the mapped SIM-AM file tables
 * (arrecadação por tipo de crédito, atualização monetária de crédito and of dívida ativa,
 * dedução de crédito and of dívida ativa) that fall in it.
 */
@Repository
public class MovimentacaoMensalCustomRepository {

    private final EntityManager entityManager;

    public MovimentacaoMensalCustomRepository(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Dated rows count when their date is within dataInicial..dataFinal; the arrecadação rows, kept
     * by month, when their month is within the months of those dates. The SIM-AM tables carry no
     * entidade column, so every row of the period goes, whatever the entidade.
     */
    @Transactional
    public void clearMovimentacao(Long entidade, LocalDate dataInicial, LocalDate dataFinal) {
        long competenciaInicial = dataInicial.getYear() * 100L + dataInicial.getMonthValue();
        long competenciaFinal = dataFinal.getYear() * 100L + dataFinal.getMonthValue();

        entityManager.createQuery("delete from ArrecadacaoCredito a "
                        + "where (a.nrAno * 100 + a.nrMes) between :competenciaInicial and :competenciaFinal")
                .setParameter("competenciaInicial", competenciaInicial)
                .setParameter("competenciaFinal", competenciaFinal)
                .executeUpdate();

        deletePorData("AtualizacaoMonetariaCredito", "dtAtualizacao", dataInicial, dataFinal);
        deletePorData("AtualizacaoMonetariaCreditoDA", "dtAtualizacao", dataInicial, dataFinal);
        deletePorData("DeducaoCredito", "dtDeducao", dataInicial, dataFinal);
        deletePorData("DeducaoCreditoDividaAtiva", "dtDeducao", dataInicial, dataFinal);
    }

    private void deletePorData(String entidadeJpa, String campoData, LocalDate dataInicial, LocalDate dataFinal) {
        entityManager.createQuery(String.format(
                        "delete from %s registro where registro.%s between :dataInicial and :dataFinal",
                        entidadeJpa, campoData))
                .setParameter("dataInicial", dataInicial)
                .setParameter("dataFinal", dataFinal)
                .executeUpdate();
    }
}
