/*
 * Keeps observations on a debt parcela. The composite key is the seven parts that name the parcela
 * plus a sequencia. One query lists the observations of a parcela in sequencia order. Another
 * returns the highest sequencia in use, or 0 when there is none. Both filter on the same seven
 * parts: entidade, exercicio, tipoCadastro, cadastroGeral, divida, subDivida and parcela. Example:
 * with observations numbered 1, 2 and 3, findLastSequence returns 3; with none it returns 0.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacao;
import br.com.ralronex.tributos.domain.DebitoParcelaObservacaoId;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Entities are keyed by DebitoParcelaObservacaoId, so save, find and delete need every key part. A
 * caller that numbers a new observation from findLastSequence adds one to it: 3 becomes 4, and 0
 * becomes 1 for the first observation.
 */
public interface DebitoParcelaObservacaoRepository extends CrudRepository<DebitoParcelaObservacao, DebitoParcelaObservacaoId> {

    /**
     * Observations of one parcela, in sequence order.
     */
    @Query("select obs from DebitoParcelaObservacao obs "
            + "where obs.id.entidade = :entidade "
            + "and obs.id.exercicio = :exercicio "
            + "and obs.id.tipoCadastro = :tipoCadastro "
            + "and obs.id.cadastroGeral = :cadastroGeral "
            + "and obs.id.divida = :divida "
            + "and obs.id.subDivida = :subDivida "
            + "and obs.id.parcela = :parcela "
            + "order by obs.id.sequencia")
    List<DebitoParcelaObservacao> findObservacoesParcelas(@Param("entidade") Long entidade,
                                                          @Param("exercicio") Long exercicio,
                                                          @Param("tipoCadastro") Long tipoCadastro,
                                                          @Param("cadastroGeral") Long cadastroGeral,
                                                          @Param("divida") Long divida,
                                                          @Param("subDivida") Long subDivida,
                                                          @Param("parcela") Long parcela);

    /**
     * Highest sequence stored for the parcela, 0 when it has no observation.
     */
    @Query("select coalesce(max(obs.id.sequencia), 0) from DebitoParcelaObservacao obs "
            + "where obs.id.entidade = :entidade "
            + "and obs.id.exercicio = :exercicio "
            + "and obs.id.tipoCadastro = :tipoCadastro "
            + "and obs.id.cadastroGeral = :cadastroGeral "
            + "and obs.id.divida = :divida "
            + "and obs.id.subDivida = :subDivida "
            + "and obs.id.parcela = :parcela")
    Long findLastSequence(@Param("entidade") Long entidade,
                          @Param("exercicio") Long exercicio,
                          @Param("tipoCadastro") Long tipoCadastro,
                          @Param("cadastroGeral") Long cadastroGeral,
                          @Param("divida") Long divida,
                          @Param("subDivida") Long subDivida,
                          @Param("parcela") Long parcela);
}
