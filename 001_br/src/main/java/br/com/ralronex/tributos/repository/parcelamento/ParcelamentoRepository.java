package br.com.ralronex.tributos.repository.parcelamento;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.dto.ValueBlockDashDTO;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.TipoSituacaoParcela;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Agreements. The DTO queries come from ParcelamentoRepositoryCustom (ParcelamentoRepositoryImpl).
 * Situação 1 of a parcelamento is ABERTO and 4 is QUITADO.
 */
public interface ParcelamentoRepository extends CrudRepository<Parcelamento, Long>, ParcelamentoRepositoryCustom {

    @Query("select p.idParametroParcelamento from Parcelamento p where p.id = :idParcelamento")
    Optional<Long> findIdParametroParcelamentoByIdParcelamento(@Param("idParcelamento") Long idParcelamento);

    long countByDataParcelamento(LocalDate dataParcelamento);

    /**
     * Number of agreement contracts made on the date.
     */
    default ValueBlockDashDTO getQuantidadeContratosGerados(LocalDate data) {
        return new ValueBlockDashDTO(countByDataParcelamento(data));
    }

    Parcelamento findByCodigoValidacao(String codigoValidacao);

    @Query("select p from Parcelamento p where p.id = :idParcelamento and p.situacao.id = 4")
    Optional<Parcelamento> findQuitadoById(@Param("idParcelamento") Long idParcelamento);

    /**
     * The not reversed, not yet settled agreement none of whose generated parcels is still open.
     */
    @Query("select p from Parcelamento p "
            + "where p.id = :idParcelamento "
            + "and (p.situacao is null or p.situacao.id <> 4) "
            + "and (p.estornado is null or p.estornado = false) "
            + "and not exists (select dp from DebitoParcela dp "
            + "                 join dp.debito d "
            + "                 join dp.situacaoDebito sit "
            + "                where d.idParcelamento = p.id "
            + "                  and sit.tipoSituacaoParcela in :tiposAbertos)")
    Optional<Parcelamento> findSemParcelaAbertaById(@Param("idParcelamento") Long idParcelamento,
                                                    @Param("tiposAbertos") List<TipoSituacaoParcela> tiposAbertos);

    /**
     * The settled agreement that generated the debt of the parcela.
     */
    default Optional<Parcelamento> findParcelamentoQuitadoByParcela(DebitoParcela debitoParcela) {
        return Optional.ofNullable(debitoParcela.getDebito().getIdParcelamento())
                .flatMap(this::findQuitadoById);
    }

    /**
     * The agreement that generated the debt of the parcela, when it can now be settled: no parcel
     * of its debts is left open.
     */
    default Optional<Parcelamento> findParcelamentoDisponivelParaQuitacao(DebitoParcela debitoParcela) {
        List<TipoSituacaoParcela> tiposAbertos = Arrays.stream(TipoSituacaoParcela.values())
                .filter(TipoSituacaoParcela::isAberto)
                .collect(Collectors.toList());
        return Optional.ofNullable(debitoParcela.getDebito().getIdParcelamento())
                .flatMap(idParcelamento -> findSemParcelaAbertaById(idParcelamento, tiposAbertos));
    }
}
