/*
 * Turns the day's debt, cancellation and agreement events into patrimonial accounting items, and
 * totals the integrations an RSQL search finds. The six movement JPQL strings are built once, at
 * class load, from shared select and from fragments, with String.format filling in the date column
 * that dates each event. Each public finder hands its JPQL and movement type to movimentos, which
 * binds the dates, runs the query and passes every row to adiciona once per value column. The
 * injected EntityManager is the only state kept between calls.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.rsql.RsqlSpecification;
import br.com.ralronex.tributos.domain.integracaocontabil.IntegracaoPatrimonial;
import br.com.ralronex.tributos.domain.integracaocontabil.ItemIntegracaoPatrimonial;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.integracaocontabil.ItemIntegracaoPatrimonialDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimentoPatrimonial;
import br.com.ralronex.tributos.dto.integracaocontabil.TotalizadorIntegracaoPatrimonialDTO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

/**
 * Every movement row selects, in this order: entidade, movement date, tributo code, tributo
 * description, tipo de tributo, situação legal of the parcela, debt id, parcela-tributo id and the
 * principal; cancellation rows add the juros, multa and correção parts, the tipo de dedução and
 * the TCE operation type. A row becomes one item per part that is not zero.
 */
@Repository
public class IntegracaoPatrimonialRepositoryImpl implements IntegracaoPatrimonialCustomRepository {

    /**
     * The %s is the date column, filled per query by String.format; the trailing comma means each
     * caller appends its value columns, which start at index 8.
     */
    private static final String SELECT_PARCELA_TRIBUTO =
            "select dpt.entidade, %s, dpt.tributo, tributo.descricao, tipoTributo.id, "
                    + "       parcela.situacaoLegal, debito.id, dpt.id, ";

    /**
     * Tributo is matched on entidade, exercício and code through left joins, so a parcela-tributo
     * without a matching Tributo still yields a row, with null description and tipo de tributo.
     */
    private static final String FROM_PARCELA_TRIBUTO =
            " from DebitoParcelaTributo dpt "
                    + " join dpt.debitoParcela parcela "
                    + " join parcela.debito debito "
                    + " left join Tributo tributo on tributo.entidade = dpt.entidade "
                    + "                          and tributo.exercicio = dpt.exercicio "
                    + "                          and tributo.tributo = dpt.tributo "
                    + " left join tributo.tipoTributo tipoTributo ";

    /**
     * Debts registered on the day that came neither from an annual calculation nor from an
     * agreement: their parcela-tributos at the original value.
     */
    private static final String JPQL_INSCRICOES =
            String.format(SELECT_PARCELA_TRIBUTO, "debito.dataLancamento")
                    + " dpt.valorOriginal "
                    + FROM_PARCELA_TRIBUTO
                    + " where debito.dataLancamento in :datas "
                    + " and debito.idParcelamento is null "
                    + " and not exists (select cc.id from CalculoCadastro cc where cc.debito.id = debito.id)";

    /**
     * The item's composite id carries both the cancellation and the parcela-tributo. Deduction
     * type, motive and TCE operation are left-joined, so a cancellation lacking them still
     * appears, with nulls in columns 12 and 13.
     */
    private static final String FROM_CANCELAMENTO =
            " from CancelamentoDebitoItem item "
                    + " join item.id.cancelamentoDebito cancelamento "
                    + " join item.id.debitoParcelaTributo dpt "
                    + " join dpt.debitoParcela parcela "
                    + " join parcela.debito debito "
                    + " left join cancelamento.tipoDeducao tipoDeducao "
                    + " left join cancelamento.motivoCancelamento motivo "
                    + " left join motivo.tipoOperacaoTce tipoOperacao "
                    + " left join Tributo tributo on tributo.entidade = dpt.entidade "
                    + "                          and tributo.exercicio = dpt.exercicio "
                    + "                          and tributo.tributo = dpt.tributo "
                    + " left join tributo.tipoTributo tipoTributo ";

    /**
     * No filter on estornado: an item cancelled and later reversed still counts on its
     * cancellation day, and the reversal appears through JPQL_ESTORNO_CANCELAMENTOS on its own
     * day.
     */
    private static final String JPQL_CANCELAMENTOS =
            String.format(SELECT_PARCELA_TRIBUTO, "cancelamento.dataCancelamento")
                    + " item.valor, item.valorJuros, item.valorMulta, item.valorCorrecao, tipoDeducao.id, tipoOperacao.id "
                    + FROM_CANCELAMENTO
                    + " where cancelamento.dataCancelamento in :datas";

    /**
     * Same 14 columns as the cancellations, but dated by the item's reversal date and limited to
     * reversed items.
     */
    private static final String JPQL_ESTORNO_CANCELAMENTOS =
            String.format(SELECT_PARCELA_TRIBUTO, "item.dataEstorno")
                    + " item.valor, item.valorJuros, item.valorMulta, item.valorCorrecao, tipoDeducao.id, tipoOperacao.id "
                    + FROM_CANCELAMENTO
                    + " where item.estornado = true "
                    + " and item.dataEstorno in :datas";

    /**
     * The debts an agreement generated, registered on the day the agreement was made.
     */
    private static final String JPQL_PARCELAMENTOS =
            String.format(SELECT_PARCELA_TRIBUTO, "parcelamento.dataParcelamento")
                    + " dpt.valorOriginal "
                    + FROM_PARCELA_TRIBUTO
                    + " join Parcelamento parcelamento on parcelamento.id = debito.idParcelamento "
                    + " where parcelamento.dataParcelamento in :datas";

    /**
     * The debts of reversed agreements, on the day of the reversal, whether or not the reversal
     * was undone later: the undoing is a movement of its own day.
     */
    private static final String JPQL_ESTORNOS_PARCELAMENTO =
            String.format(SELECT_PARCELA_TRIBUTO, "estorno.dataEstorno")
                    + " dpt.valorOriginal "
                    + FROM_PARCELA_TRIBUTO
                    + " join EstornoParcelamento estorno on estorno.idParcelamento = debito.idParcelamento "
                    + " where estorno.dataEstorno in :datas ";

    /**
     * The debts of agreements whose reversal was undone, which reinstates the agreement, on the
     * day it was undone.
     */
    private static final String JPQL_REABILITACOES_PARCELAMENTO =
            String.format(SELECT_PARCELA_TRIBUTO, "estorno.dataDesfeito")
                    + " dpt.valorOriginal "
                    + FROM_PARCELA_TRIBUTO
                    + " join EstornoParcelamento estorno on estorno.idParcelamento = debito.idParcelamento "
                    + " where estorno.dataDesfeito in :datas "
                    + " and estorno.desfeito = true";

    /**
     * Every query, of the movement finders and of getTotalSearch alike, runs through this.
     */
    private final EntityManager entityManager;

    public IntegracaoPatrimonialRepositoryImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * The six finders differ only in JPQL and the movement type stamped on their items. The four
     * queries selecting only dpt.valorOriginal end at column 8, so each of their rows yields at
     * most one PRINCIPAL item.
     */
    @Override
    public List<ItemIntegracaoPatrimonialDTO> findInscricoesDiversas(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_INSCRICOES, datasMovimento, TipoMovimentoPatrimonial.INSCRICAO_DIVERSA);
    }

    @Override
    public List<ItemIntegracaoPatrimonialDTO> findCancelamentos(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_CANCELAMENTOS, datasMovimento, TipoMovimentoPatrimonial.CANCELAMENTO);
    }

    @Override
    public List<ItemIntegracaoPatrimonialDTO> findEstornoCancelamentos(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_ESTORNO_CANCELAMENTOS, datasMovimento, TipoMovimentoPatrimonial.ESTORNO_CANCELAMENTO);
    }

    @Override
    public List<ItemIntegracaoPatrimonialDTO> findParcelamentos(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_PARCELAMENTOS, datasMovimento, TipoMovimentoPatrimonial.PARCELAMENTO);
    }

    @Override
    public List<ItemIntegracaoPatrimonialDTO> findEstornosParcelamentos(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_ESTORNOS_PARCELAMENTO, datasMovimento, TipoMovimentoPatrimonial.ESTORNO_PARCELAMENTO);
    }

    @Override
    public List<ItemIntegracaoPatrimonialDTO> findReabilitacoesParcelamentos(List<LocalDate> datasMovimento) {
        return movimentos(JPQL_REABILITACOES_PARCELAMENTO, datasMovimento,
                TipoMovimentoPatrimonial.REABILITACAO_PARCELAMENTO);
    }

    /**
     * Number of integrations the RSQL search finds and the sum of their items' values.
     */
    @Override
    public TotalizadorIntegracaoPatrimonialDTO getTotalSearch(String search) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        // One specification serves both queries, but its predicate is built separately for each,
        // since a predicate belongs to the query whose root it was made from.
        RsqlSpecification<IntegracaoPatrimonial> specification = new RsqlSpecification<>(entityManager, search);

        CriteriaQuery<Long> quantidadeQuery = builder.createQuery(Long.class);
        Root<IntegracaoPatrimonial> raizQuantidade = quantidadeQuery.from(IntegracaoPatrimonial.class);
        // Counts matching integrations without touching their items, so an integration with no
        // items is still counted.
        quantidadeQuery.select(builder.countDistinct(raizQuantidade))
                .where(specification.toPredicate(raizQuantidade, quantidadeQuery, builder));

        CriteriaQuery<BigDecimal> valorQuery = builder.createQuery(BigDecimal.class);
        Root<IntegracaoPatrimonial> raizValor = valorQuery.from(IntegracaoPatrimonial.class);
        // Inner join: only integrations with items add to the sum. Example: three matches, one
        // with an item of 10.00, one with an item of 5.50 and one with none, give quantidade 3 and
        // valorTotal 15.50.
        Join<IntegracaoPatrimonial, ItemIntegracaoPatrimonial> itens = raizValor.join("itens");
        valorQuery.select(builder.sum(itens.<BigDecimal>get("valor")))
                .where(specification.toPredicate(raizValor, valorQuery, builder));

        TotalizadorIntegracaoPatrimonialDTO totalizador = new TotalizadorIntegracaoPatrimonialDTO();
        totalizador.setQuantidade(entityManager.createQuery(quantidadeQuery).getSingleResult());
        BigDecimal valorTotal = entityManager.createQuery(valorQuery).getSingleResult();
        // A SUM over no rows returns null, as when the search matches nothing or only item-less
        // integrations; zero is stored instead.
        totalizador.setValorTotal(Objects.isNull(valorTotal) ? BigDecimal.ZERO : valorTotal);
        return totalizador;
    }

    private List<ItemIntegracaoPatrimonialDTO> movimentos(String jpql, List<LocalDate> datas,
                                                          TipoMovimentoPatrimonial tipoMovimento) {
        List<ItemIntegracaoPatrimonialDTO> itens = new ArrayList<>();
        // datas must not be null, as isEmpty is called first. With no dates no row can match, so
        // the query is not run and a new empty list returns.
        if (datas.isEmpty()) {
            return itens;
        }
        // Each row comes back as an Object[] in select order; every movement JPQL names its
        // parameter :datas, which this binding relies on. No query has an order by, so row order
        // is left to the database.
        List<Object[]> linhas = entityManager.createQuery(jpql, Object[].class)
                .setParameter("datas", datas)
                .getResultList();
        // Each row becomes up to four items, in the order principal, juros, multa, correção.
        // Example: a cancellation row with valor 100, valorJuros 0, valorMulta 2.5 and null
        // valorCorrecao gives a PRINCIPAL item of 100 and a MULTA item of 2.5.
        for (Object[] linha : linhas) {
            adiciona(itens, linha, tipoMovimento, ClassificacaoTributo.PRINCIPAL, 8);
            adiciona(itens, linha, tipoMovimento, ClassificacaoTributo.JUROS, 9);
            adiciona(itens, linha, tipoMovimento, ClassificacaoTributo.MULTA, 10);
            adiciona(itens, linha, tipoMovimento, ClassificacaoTributo.CORRECAO, 11);
        }
        return itens;
    }

    private static void adiciona(List<ItemIntegracaoPatrimonialDTO> itens, Object[] linha,
                                 TipoMovimentoPatrimonial tipoMovimento, ClassificacaoTributo classificacao,
                                 int coluna) {
        // A column past the row's end counts as zero, which is how 9-column rows skip the juros,
        // multa and correção parts.
        BigDecimal decimal = coluna < linha.length ? decimal(linha[coluna]) : BigDecimal.ZERO;
        // Only zero is skipped, 0.00 as well as 0; negative values still become items.
        if (decimal.signum() == 0) {
            return;
        }
        ItemIntegracaoPatrimonialDTO item = new ItemIntegracaoPatrimonialDTO();
        // These casts fix the Java types of the selected attributes; if an entity attribute
        // changes type, the matching cast fails with ClassCastException at run time.
        item.setEntidade((Long) linha[0]);
        item.setTipoMovimento(tipoMovimento);
        item.setDataMovimentacao((LocalDate) linha[1]);
        item.setTributo((String) linha[2]);
        item.setDescricaoTributo((String) linha[3]);
        item.setTipoTributo((Long) linha[4]);
        // A parcela with no situação legal leaves the field null; otherwise its código is stored
        // as a long.
        item.setSituacaoLegal(Objects.isNull(linha[5]) ? null : ((SituacaoLegal) linha[5]).getCodigo().longValue());
        item.setIdDebito((Long) linha[6]);
        item.setIdDebitoParcelaReceita((Long) linha[7]);
        item.setClassificacaoTributo(classificacao.getValue());
        item.setValor(decimal);
        // Only the two cancellation queries select 14 columns, so only their items get the
        // deduction type and TCE operation type.
        if (linha.length > 13) {
            item.setTipoDeducao((Long) linha[12]);
            item.setTipoOperacaoDeducao((Long) linha[13]);
        }
        itens.add(item);
    }

    /**
     * Null becomes zero so that absent parts are skipped; a BigDecimal passes through, and any
     * other value is parsed from its toString, so a Double 2.5 gives 2.5 and a Long 7 gives 7.
     */
    private static BigDecimal decimal(Object valor) {
        if (Objects.isNull(valor)) {
            return BigDecimal.ZERO;
        }
        return valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(valor.toString());
    }
}
