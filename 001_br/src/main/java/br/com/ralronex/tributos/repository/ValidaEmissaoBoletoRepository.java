/*
 * Takes a list of parcela-tributo ids and returns those whose parcela is linked to a contencioso
 * in a given situação with a débito link in a given situação. The results come back as
 * DebitoParcelaTributoDTO. The read-only JPQL query joins four entities through where-clause
 * equalities and returns raw Object[] rows. The default method fixes the two situações to
 * AGUARDANDOPARECER and ABERTO, skips the query for an empty list and copies the columns by
 * position.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.tributos.domain.ContenciosoSituacaoEnum;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.SituacaoContenciosoDebito;
import br.com.ralronex.tributos.dto.DebitoParcelaTributoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Checks made before a boleto is issued. A debt under an open contencioso (administrative appeal)
 * whose ruling is still awaited has an approval process pending.
 */
public interface ValidaEmissaoBoletoRepository extends ReadOnlyRepository<DebitoParcelaTributo, Long> {

    /**
     * Theta joins: the contencioso-parcela row must share all seven parcela key parts with the
     * parcela-tributo. The contencioso-débito row must share six of them, without parcela, and
     * point to the same contencioso id. The contencioso must have that id and be in the given
     * situação. Distinct removes repeats when a parcela matches several contenciosos. The columns
     * come back in select order.
     */
    @Query("select distinct dpt.entidade, dpt.exercicio, dpt.tipoCadastro, dpt.cadastroGeral, dpt.divida, "
            + "       dpt.subDivida, dpt.parcela, dpt.id, dpt.tributo "
            + "from DebitoParcelaTributo dpt, ContenciosoDebitoParcela cdp, ContenciosoDebito cd, Contencioso c "
            + "where dpt.id in :idsDebitoParcelaReceita "
            + "and cdp.id.entidade = dpt.entidade "
            + "and cdp.id.exercicio = dpt.exercicio "
            + "and cdp.id.tipoCadastro = dpt.tipoCadastro "
            + "and cdp.id.cadastroGeral = dpt.cadastroGeral "
            + "and cdp.id.divida = dpt.divida "
            + "and cdp.id.subDivida = dpt.subDivida "
            + "and cdp.id.parcela = dpt.parcela "
            + "and cd.id.idContencioso = cdp.id.id "
            + "and cd.id.entidade = dpt.entidade "
            + "and cd.id.exercicio = dpt.exercicio "
            + "and cd.id.tipoCadastro = dpt.tipoCadastro "
            + "and cd.id.cadastroGeral = dpt.cadastroGeral "
            + "and cd.id.divida = dpt.divida "
            + "and cd.id.subDivida = dpt.subDivida "
            + "and cd.situacao = :situacaoDebito "
            + "and c.id = cdp.id.id "
            + "and c.situacao = :situacaoContencioso")
    List<Object[]> findParcelaReceitaEmContencioso(@Param("idsDebitoParcelaReceita") List<Long> idsDebitoParcelaReceita,
                                                   @Param("situacaoDebito") SituacaoContenciosoDebito situacaoDebito,
                                                   @Param("situacaoContencioso") ContenciosoSituacaoEnum situacaoContencioso);

    /**
     * The given parcela-tributos whose parcela is under an open contencioso still awaiting its
     * ruling.
     */
    default List<DebitoParcelaTributoDTO> findDebitoComProcessoAprovacaoEmAberto(List<Long> idsDebitoParcelaReceita) {
        // No ids means no parcela can match, so the database is not queried; a null list throws
        // NullPointerException here instead.
        if (idsDebitoParcelaReceita.isEmpty()) {
            // A new list is returned on this path rather than a shared empty one.
            return new ArrayList<>();
        }
        // The two situações passed here decide what counts as an approval still pending; other
        // states of either the débito link or the contencioso are not reported.
        return findParcelaReceitaEmContencioso(idsDebitoParcelaReceita, SituacaoContenciosoDebito.AGUARDANDOPARECER,
                ContenciosoSituacaoEnum.ABERTO)
                .stream()
                .map(linha -> {
                    // The indexes follow the select list: 0 to 6 are the parcela key, 7 is the
                    // parcela-tributo id and 8 is the tributo code, read as a String. Reordering
                    // the select without changing these casts would raise ClassCastException or
                    // swap fields.
                    DebitoParcelaTributoDTO dto = new DebitoParcelaTributoDTO();
                    dto.setEntidade((Long) linha[0]);
                    dto.setExercicio((Long) linha[1]);
                    dto.setTipoCadastro((Long) linha[2]);
                    dto.setCadastroGeral((Long) linha[3]);
                    dto.setDivida((Long) linha[4]);
                    dto.setSubDivida((Long) linha[5]);
                    dto.setParcela((Long) linha[6]);
                    dto.setIdDebitoParcelaReceita((Long) linha[7]);
                    dto.setTributo((String) linha[8]);
                    return dto;
                })
                .collect(Collectors.toList());
    }
}
