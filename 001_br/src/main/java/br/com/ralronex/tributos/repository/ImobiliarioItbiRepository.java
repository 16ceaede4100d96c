/*
 * Data access for ITBI records (ImobiliarioItbi, keyed by Long), mixing native SQL over
 * tribimobiliarioitbi with JPQL over the entity. An ITBI row is tied to its debt rows through six
 * shared columns: entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento and
 * subdivida. The native queries take raw Long keys, follow that six-column link into tribdebito
 * and the installment tables, and return bare ids. The JPQL queries take the TipoCadastro enum and
 * compare situacao against TipoSituacaoImobiliarioItbi constants, returning whole entities.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.TipoCadastro;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Every method is a query declared by annotation. In the next-code query, coalesce covers an
 * exercicio with no rows: max is null, so the result is 0 + 1 = 1. With codes 1 to 7 already
 * present, it returns 8.
 */
public interface ImobiliarioItbiRepository extends CrudRepository<ImobiliarioItbi, Long> {

    /**
     * Obtem o próximo número de ITBI para exercício
     *
     * @param entidade A entidade
     * @param exercicio O exercicio
     * @return O próximo código de ITBI para o exercício
     */
    @Query(value = " select coalesce(max(codigoItbi), 0) + 1 " +
            " from tribimobiliarioitbi " +
            " where entidade = :entidade " +
            "  AND exercicio = :exercicio ",
            nativeQuery = true)
    Long findNextCodigoItbiByExercicio(@Param("entidade") Long entidade, @Param("exercicio") Long exercicio);

    /**
     * Joins the ITBI row to tribdebito on all six key columns and returns that debt's iddebito. If
     * no debt matches, the single Long result is null. If more than one debt row shares the key,
     * Spring Data rejects a single-valued result with an exception.
     */
    @Query(value = " select iddebito from tribimobiliarioitbi itbi " +
            "        inner join tribdebito deb on deb.entidade = itbi.entidade " +
            "                        and deb.exercicio = itbi.exercicio " +
            "                        and deb.tipocadastro = itbi.tipocadastro " +
            "                        and deb.cadastrogeral = itbi.cadastrogeral " +
            "                        and deb.guiarecolhimento = itbi.guiarecolhimento " +
            "                        and deb.subdivida = itbi.subdivida" +
            " where itbi.idsequencia = :idsequencia ",
            nativeQuery = true)
    Long findIdDebitoById(@Param("idsequencia") Long idSequencia);

    /**
     * Returns the subset of the given ids whose installments all have tiposituacaoparcela 2, with
     * at least one installment present. The not-exists clause forbids any installment of another
     * type, and the exists clause requires one of type 2. Example: types 2 and 2 are kept, types 2
     * and 1 are dropped, and no installments at all are dropped. When idparcelamento is null,
     * installments are found directly through the six-column key. Otherwise, they are the
     * installments of every debt that tribparcelamentodebito links to that parcelamento. Elements
     * are typed Number because a native query yields the driver's numeric type.
     */
    @Query(value = " select itbi.idsequencia " +
            "   from tribimobiliarioitbi itbi " +
            "  where itbi.idsequencia in (:ids) " +
            "   and (         " +
            "         ( itbi.idparcelamento is null " +
            "           and not exists (select 1 " +
            "                  from tribdebitoparcela tdp " +
            "                  inner join tribsituacaoparcela tsp on tdp.situacaodebito = tsp.situacaoparcela " +
            "                  inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela " +
            "                  where itbi.entidade         = tdp.entidade " +
            "                    and itbi.exercicio        = tdp.exercicio " +
            "                    and itbi.tipocadastro     = tdp.tipocadastro " +
            "                    and itbi.cadastrogeral    = tdp.cadastrogeral " +
            "                    and itbi.guiarecolhimento = tdp.guiarecolhimento " +
            "                    and itbi.subdivida        = tdp.subdivida " +
            "                    and ttsp.tiposituacaoparcela <> 2) " +
            "           and exists (select 1 " +
            "                  from tribdebitoparcela tdp " +
            "                  inner join tribsituacaoparcela tsp on tdp.situacaodebito = tsp.situacaoparcela " +
            "                  inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela " +
            "                  where itbi.entidade         = tdp.entidade " +
            "                    and itbi.exercicio        = tdp.exercicio " +
            "                    and itbi.tipocadastro     = tdp.tipocadastro " +
            "                    and itbi.cadastrogeral    = tdp.cadastrogeral " +
            "                    and itbi.guiarecolhimento = tdp.guiarecolhimento " +
            "                    and itbi.subdivida        = tdp.subdivida " +
            "                    and ttsp.tiposituacaoparcela = 2)) " +
            "          or " +
            "          ( itbi.idparcelamento is not null " +
            "           and not exists (select 1 " +
            "                    from tribparcelamentodebito pd " +
            "                   inner join tribdebito td on pd.iddebito = td.iddebito " +
            "                   inner join tribdebitoparcela tdp on td.entidade         = tdp.entidade " +
            "                                                   and td.exercicio        = tdp.exercicio " +
            "                                                   and td.tipocadastro     = tdp.tipocadastro " +
            "                                                   and td.cadastrogeral    = tdp.cadastrogeral " +
            "                                                   and td.guiarecolhimento = tdp.guiarecolhimento " +
            "                                                   and td.subdivida        = tdp.subdivida " +
            "                   inner join tribsituacaoparcela tsp on tdp.situacaodebito = tsp.situacaoparcela " +
            "                   inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela " +
            "                   where itbi.idparcelamento = pd.idparcelamento " +
            "                     and ttsp.tiposituacaoparcela <> 2) " +
            "              and exists (select 1 " +
            "                    from tribparcelamentodebito pd " +
            "                   inner join tribdebito td on pd.iddebito = td.iddebito " +
            "                   inner join tribdebitoparcela tdp on td.entidade         = tdp.entidade " +
            "                                                   and td.exercicio        = tdp.exercicio " +
            "                                                   and td.tipocadastro     = tdp.tipocadastro " +
            "                                                   and td.cadastrogeral    = tdp.cadastrogeral " +
            "                                                   and td.guiarecolhimento = tdp.guiarecolhimento " +
            "                                                   and td.subdivida        = tdp.subdivida " +
            "                   inner join tribsituacaoparcela tsp on tdp.situacaodebito = tsp.situacaoparcela " +
            "                   inner join tribtiposituacaoparcela ttsp on tsp.tiposituacaoparcela = ttsp.tiposituacaoparcela " +
            "                   where itbi.idparcelamento = pd.idparcelamento " +
            "                     and ttsp.tiposituacaoparcela = 2))) ",
            nativeQuery = true)
    List<Number> findIdItbiPagoById(@Param("ids") List<Number> ids);

    /**
     * Looks up a debt's ITBI by the same six key columns; the divida parameter is matched against
     * guiaRecolhimento. The row must also have transfereAutomatico set and be in situacao
     * AGUARDANDO_TRANSFERENCIA. The result is null when nothing matches. It is an error for a
     * single-valued result if several rows match.
     */
    @Query("select ii " +
            "   from  ImobiliarioItbi ii  " +
            "  where  ii.entidade = :entidade  " +
            "  and    ii.exercicio = :exercicio " +
            "  and    ii.tipoCadastro = :tipoCadastro  " +
            "  and    ii.cadastroGeral = :cadastroGeral  " +
            "  and    ii.guiaRecolhimento = :divida " +
            "  and    ii.subDivida = :subDivida " +
            "  and    ii.transfereAutomatico is true " +
            "  and    ii.situacao = br.com.ralronex.tributos.domain.TipoSituacaoImobiliarioItbi.AGUARDANDO_TRANSFERENCIA " )
    ImobiliarioItbi findImobiliarioItbiByDebito(@Param("entidade") Long entidade,
                                                @Param("exercicio") Long exercicio,
                                                @Param("tipoCadastro") TipoCadastro tipoCadastro,
                                                @Param("cadastroGeral") Long cadastroGeral,
                                                @Param("divida") Long divida,
                                                @Param("subDivida") Long subDivida);

    /**
     * Returns one non-cancelled record for a number within an exercicio. The correlated subquery
     * keeps only the highest id among non-cancelled rows with the same entidade, tipoCadastro,
     * cadastroGeral and numero. Example: if ids 10 and 14 both carry number 5 and neither is
     * cancelled, only 14 comes back. Null means no such record.
     */
    @Query("select ii " +
            "        from ImobiliarioItbi ii " +
            "         where ii.entidade = :entidade " +
            "           and ii.exercicio = :exercicio " +
            "          and ii.tipoCadastro = :tipoCadastro " +
            "           and ii.cadastroGeral = :cadastroGeral " +
            "           and ii.numero = :numero " +
            "          and ii.situacao <> br.com.ralronex.tributos.domain.TipoSituacaoImobiliarioItbi.CANCELADO " +
            "          and ii.id = (select max(ii2.id) " +
            "                         from ImobiliarioItbi ii2 " +
            "                        where ii2.entidade = ii.entidade " +
            "                          and ii2.tipoCadastro = ii.tipoCadastro " +
            "                          and ii2.cadastroGeral = ii.cadastroGeral " +
            "                          and ii2.numero = ii.numero " +
            "                          and ii2.situacao <> br.com.ralronex.tributos.domain.TipoSituacaoImobiliarioItbi.CANCELADO " +
            "                          and ii2.exercicio = coalesce(:exercicio, ii2.exercicio)) "
    )
    ImobiliarioItbi findImobiliarioItbiByEntidadeAndExercicioAndNumeroAndTipoCadastroAndCadastroGeral(@Param("entidade") Long entidade,
                                                                                                      @Param("exercicio") Long exercicio,
                                                                                                      @Param("numero") Long numero,
                                                                                                      @Param("tipoCadastro") TipoCadastro tipoCadastro,
                                                                                                      @Param("cadastroGeral") Long cadastroGeral);

}
