/*
 * Spring Data repository for debt installments keyed by the composite DebitoParcelaId. It looks
 * them up by their id fields, as the open installments of one debt, as installments reached
 * through parcelamentos, a petition's certidões or a protest, and in batches by id. The @Query
 * methods use JPQL. The methods without it are derived from their names.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DebitoParcelaRepository extends CrudRepository<DebitoParcela, DebitoParcelaId> {

    /**
     * Matches all seven id fields. The Optional is empty when nothing matches, and Spring Data
     * throws if more than one row comes back.
     */
    @Query(" select dp " +
            " from DebitoParcela dp " +
            " where dp.id.entidade = :entidade " +
            " and dp.id.exercicio = :exercicio " +
            " and dp.id.tipoCadastro = :tipoCadastro " +
            " and dp.id.cadastroGeral = :cadastroGeral " +
            " and dp.id.divida = :divida " +
            " and dp.id.subDivida = :subDivida " +
            " and dp.id.parcela = :parcela ")
    Optional<DebitoParcela> findByDebitoParcela(
            @Param("entidade")    Long entidade,
            @Param("exercicio")   Long exercicio,
            @Param("tipoCadastro") Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral,
            @Param("divida")      Long divida,
            @Param("subDivida")   Long subDivida,
            @Param("parcela")     Long parcela);

    /**
     * Derived from debito.id plus idParcela. It returns one installment, or null when none
     * matches.
     */
    DebitoParcela findParcelasByDebitoIdAndIdParcela(Long debitoId, Long idParcela);

    /**
     * Between is inclusive at both ends: bounds 2 and 4 return installments 2, 3 and 4.
     */
    List<DebitoParcela> findParcelasByDebitoIdAndIdParcelaBetween(Long debitoId, Long idParcelaInicial, Long idParcelaFinal);

    /**
     * Keeps only installments whose situation type is ABERTO and sorts them by installment number
     * ascending.
     */
    @Query(" select dp " +
            " from DebitoParcela dp " +
            " where dp.id.entidade = :entidade " +
            " and dp.id.exercicio = :exercicio " +
            " and dp.id.tipoCadastro = :tipoCadastro " +
            " and dp.id.cadastroGeral = :cadastroGeral " +
            " and dp.id.divida = :divida " +
            " and dp.id.subDivida = :subDivida " +
            " and dp.situacaoDebito.tipoSituacaoParcela = br.com.ralronex.tributos.domain.TipoSituacaoParcela.ABERTO " +
            " order by dp.id.parcela ")
    List<DebitoParcela> findByDebitoAndAberto(
            @Param("entidade")    Long entidade,
            @Param("exercicio")   Long exercicio,
            @Param("tipoCadastro") Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral,
            @Param("divida")      Long divida,
            @Param("subDivida")   Long subDivida);

    /**
     * Walks parcelamento, then its debts, then their installments, and filters by cadastro,
     * installment number and open situation. It does not filter by exercise or dívida, so it spans
     * every debt in the listed parcelamentos. With no DISTINCT, an installment reachable through
     * two listed parcelamentos appears twice.
     */
    @Query(" select dp " +
            " FROM Parcelamento parcelamento " +
            " inner join parcelamento.debitos debito " +
            " inner join debito.parcelas dp " +
            " WHERE dp.id.entidade = :entidade " +
            " and dp.id.tipoCadastro = :tipoCadastro " +
            " and dp.id.cadastroGeral = :cadastroGeral " +
            " and dp.id.parcela in (:parcelas) " +
            " and dp.situacaoDebito.tipoSituacaoParcela = br.com.ralronex.tributos.domain.TipoSituacaoParcela.ABERTO " +
            " and parcelamento.id in (:parcelamentos)")
    List<DebitoParcela> findByCadastroParcelaAndAberto(
            @Param("entidade")    Long entidade,
            @Param("tipoCadastro")  Long tipoCadastro,
            @Param("cadastroGeral") Long cadastroGeral,
            @Param("parcelas") List<Long> parcelas,
            @Param("parcelamentos") List<Long> parcelamentos);

    List<DebitoParcela> findByIdIn(List<DebitoParcelaId> ids);

    /**
     * Follows petition, then its certidões, then their items, then the debt, and returns every
     * installment of those debts whatever their situation. An installment reached through several
     * items repeats.
     */
    @Query("select parcela " +
            "                                                from Documento                           peticao " +
            "      inner join peticao.certidoesDividaAtivaPeticao cda " +
            "            inner join cda.documentoItemDividaAtivas       itemCda " +
            "    inner join itemCda.debito                      deb " +
            "           inner join deb.parcelas                        parcela  " +
            "           where peticao.id = :idPeticao")
    List<DebitoParcela> findByIdPeticao(@Param("idPeticao") Long idPeticao);

    List<DebitoParcela> findByIdProtesto(Long idProtesto);

}
