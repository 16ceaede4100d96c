/*
 * Finds Bloqueto records by their composite key, validation code, nossoNumero, barcode, digitable
 * line or PIX txid, and resolves the ModeloBoleto of a Divida's payment form. Most methods are
 * Spring Data derived queries or JPQL over the mapped entities. Two use native SQL over the raw
 * tables instead: the daily count and the CNAB 750 lookup. The operations declared in
 * BoletoRepositoryCustom, code generation and the filtered page search, are exposed through this
 * same interface.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BoletoRepository extends CrudRepository<Bloqueto, Long>, BoletoRepositoryCustom {
    /**
     * Derived query over the top-level properties entidade, exercicioBloqueto and bloqueto. It
     * returns null when nothing matches, and Spring Data throws if more than one row matches.
     */
    Bloqueto findByEntidadeAndExercicioBloquetoAndBloqueto(
        @Param("entidade") Long entidade,
        @Param("exercicioBloqueto") Long exercicio,
        @Param("bloqueto") Long bloqueto);

    /**
     * Same lookup as the derived method above, but written against the embedded id path bloq.id.*,
     * so it matches on the key columns themselves.
     */
    @Query("select bloq from Bloqueto bloq where bloq.id.entidade = :entidade " +
        "and bloq.id.exercicioBloqueto = :exercicioBloqueto " +
        "and bloq.id.bloqueto = :bloqueto")
    Bloqueto findByBloqueto(
            @Param("entidade") Long entidade,
            @Param("exercicioBloqueto") Long exercicioBloqueto,
            @Param("bloqueto") Long bloqueto);

    /**
     * Returns null when no Bloqueto has this validation code.
     */
    Bloqueto findByCodigoValidacao(String codigoValidacao);

    /**
     * Walks from a Divida, identified by entidade, exercicio and divida, into its formasPagamento
     * and keeps only the one whose formaPagamento id matches. The result is empty when that debt
     * has no such payment form.
     */
    @Query(" select formasPagamento.modeloBoleto " +
        " from Divida divida " +
        " inner join divida.formasPagamento formasPagamento " +
        " where divida.entidade = :entidade " +
        " and   divida.exercicio = :exercicio " +
        " and   divida.divida = :divida " +
        " and   formasPagamento.formaPagamento.id = :formaPagamento ")
    Optional<ModeloBoleto> findModeloBoleto(
        @Param("entidade") Long entidade,
        @Param("exercicio") Long exercicio,
        @Param("divida") Long divida,
        @Param("formaPagamento") Long formaPagamento);

    /**
     * Native count of TribBloqueto rows whose dataEmissao equals the given date, so only slips
     * issued on that exact day are counted.
     */
    @Query(value = "select count(a.idkey)  from TribBloqueto a where a.dataEmissao = :data", nativeQuery = true)
    Long getQuantidadeBoletosGerados(@Param("data") LocalDate dataReferencia);

    /**
     * Empty Optional when no Bloqueto carries this nossoNumero.
     */
    Optional<Bloqueto> findByNossoNumero(String nossoNumero);

    /**
     * Matches on bloqueto and exercicioBloqueto only, without entidade, so the same pair under two
     * entities would match more than one row.
     */
    Optional<Bloqueto> findByBloquetoAndExercicioBloqueto(Long bloqueto, Long exercicioBloqueto);

    // O termo pode ser o código de barras ou a linha digitável (campos concatenados)
    @Query("select bloq from Bloqueto bloq " +
        " join bloq.cadastroGeral cg " +
        " where (bloq.codigoBarras = :termo or concat(bloq.campo1, bloq.campo2, bloq.campo3, bloq.campo4, coalesce(bloq.campo5,'')) = :termo) " +
        " and cg.exclusaoLogica = false ")
    Optional<Bloqueto> findByCodigoBarrasOuLinhaDigitavel(@Param("termo") String termo);

    // O termo pode ser o código de barras ou a linha digitável (campos concatenados)
    @Query("select bloq from Bloqueto bloq " +
        " join bloq.cadastroGeral cg " +
        " where (bloq.codigoBarras = :termo or concat(bloq.campo1, bloq.campo2, bloq.campo3, bloq.campo4, coalesce(bloq.campo5,'')) = :termo) " +
        " and bloq.entidade = :entidade " +
        " and cg.cadastroGeral = :cadastroGeral " +
        " and cg.tipoCadastro = :tipoCadastro " +
        " and cg.exclusaoLogica = false ")
    Optional<Bloqueto> findByCodigoBarrasOuLinhaDigitavelComMesmoCadastroPagamento(
        @Param("termo") String termo,
        @Param("entidade") Long entidade,
        @Param("cadastroGeral") Long cadastroGeral,
        @Param("tipoCadastro") TipoCadastro tipoCadastro
    );

    /**
     * Looks a slip up by the PIX transaction id stored on it; the result is empty when none
     * matches.
     */
    Optional<Bloqueto> findByTxidPix(String txid);

    /**
     * Unlike the term searches above, this does not join cadastroGeral, so a slip whose cadastro
     * is logically excluded is still returned.
     */
    Optional<Bloqueto> findByCodigoBarras(String codigoBarras);

    /**
     * Starts from tribcnab750arquivodetalhe rows and links them by identificadortxid to remessa
     * details, then to bloquetocalc, then to tribbloqueto. Only rows with codigoerro null and an
     * unpaid ('N') slip with the given idkey are kept. Because the WHERE tests tb columns, rows
     * where the left joins found no slip are dropped. The result is null when nothing remains.
     */
    @Query(value = "select tb.* from tribcnab750arquivodetalhe ad\n" +
            "    left join tribarquivoremessadetalhe ard on ad.identificadortxid = ard.identificadortxid\n" +
            "    left join tribbloquetocalc tbc on ard.bloquetocalc = tbc.bloqueto and ard.exerciciobloquetocalc = tbc.exerciciobloqueto and ard.entidade = tbc.entidade\n" +
            "    left join tribbloqueto tb on tbc.bloqueto = tb.bloqueto and tbc.exerciciobloqueto = tb.exerciciobloqueto and tbc.entidade = tb.entidade\n" +
            "   where tb.pago = 'N' and ad.codigoerro is null and tb.idkey = :idBloqueto ",
            nativeQuery = true)
    Bloqueto findBloquetoNaoPagoAndcnab750arquivodetalhe(@Param("idBloqueto") Long idBloqueto);

    /**
     * Returns unpaid slips of type P or A, due on or after dataReferencia, whose debits all lie in
     * ids. The NOT EXISTS rejects a slip holding any BoletoDebito outside the list, and the join
     * condition requires at least one debit inside it. Example: ids [1,2] selects a slip with
     * debits {1,2}, but rejects {1,3} because 3 is outside. distinct collapses the one joined row
     * per matching debit into a single slip.
     */
    @Query("select distinct bloq from Bloqueto bloq " +
        "left join bloq.debitos dbts " +
        "where not exists ( " +
        "select bd from BoletoDebito bd " +
        "where bd.id.entidade = bloq.entidade and bd.id.exercicioBoleto = bloq.exercicioBloqueto and bd.id.boleto = bloq.bloqueto " +
        "and bd.id.debitoParcelaTributo.id not in :ids ) " +
        "and dbts.id.debitoParcelaTributo.id in :ids " +
        "and bloq.pago = false " +
        "and bloq.tipoBloqueto in ('P', 'A') " +
        "and bloq.dataVencimento >= :dataReferencia")
    List<Bloqueto> findByListIdDebitoParcelaReceitaAndNaoVencido(
        @Param("ids") List<Long> ids,
        @Param("dataReferencia") LocalDate dataReferencia);
}
