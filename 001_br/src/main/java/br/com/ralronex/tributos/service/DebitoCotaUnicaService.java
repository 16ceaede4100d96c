/*
 * Filters a list of cadastro ids down to those with at least one open installment of a debt whose
 * single-payment (cota única) form is published on the web and not yet past its due date. One JPQL
 * query joins each installment to its debt, its cadastro and its situation. It matches the
 * debt-payment-form rows on entity, fiscal year and guide, and returns each qualifying cadastro id
 * once.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Débitos que o contribuinte pode pagar em cota única pelo portal.
 */
@Service
public class DebitoCotaUnicaService {

    private final EntityManager entityManager;

    public DebitoCotaUnicaService(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Dos cadastros informados, os que têm parcelas em aberto de uma dívida cuja cota única está
     * disponível na web e ainda não venceu.
     */
    public List<Long> buscaDebitosAgrupadosPorFormaPagamentoDisponivelWeb(List<Long> idsCadastro) {
        // An empty input returns early without running the query, since no cadastro could match.
        if (idsCadastro.isEmpty()) {
            return Collections.emptyList();
        }
        // The open situations come from the enum's own isAberto flag, so an open situation added
        // to the enum is picked up without touching the query.
        List<TipoSituacaoParcela> situacoesAbertas = Arrays.stream(TipoSituacaoParcela.values())
                .filter(TipoSituacaoParcela::isAberto)
                .collect(Collectors.toList());
        // A payment form with no due date counts as still valid. The distinct keeps a cadastro
        // with several qualifying installments from appearing more than once.
        return entityManager.createQuery("select distinct cg.id from DebitoParcela dp "
                        + "join dp.debito d join d.cadastroGeral cg join dp.situacaoDebito sp, "
                        + "DividaFormaPagamento dfp join dfp.formaPagamento fp "
                        + "where cg.id in :idsCadastro "
                        + "and dfp.entidade = d.entidade and dfp.exercicio = d.exercicio "
                        + "and dfp.guiaRecolhimento = d.guiaRecolhimento "
                        + "and dfp.disponivelWeb = true "
                        + "and fp.tipoFormaPagamento = :cotaUnica "
                        + "and (dfp.vencimento is null or dfp.vencimento >= :hoje) "
                        + "and sp.tipoSituacaoParcela in :situacoesAbertas", Long.class)
                .setParameter("idsCadastro", idsCadastro)
                .setParameter("cotaUnica", TipoFormaPagamento.COTA_UNICA)
                .setParameter("hoje", LocalDate.now())
                .setParameter("situacoesAbertas", situacoesAbertas)
                .getResultList();
    }
}
