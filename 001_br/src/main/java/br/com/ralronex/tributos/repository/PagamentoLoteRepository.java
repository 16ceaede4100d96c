package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteIntegracaoDTO;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PagamentoLoteRepository extends CrudRepository<PagamentoLote, PagamentoLoteId> {

    Boolean existsByArquivoHash(String arquivoHash);

    /**
     * Lots of the entidade whose movement date is one of the given days, each read through the
     * DTO constructor that takes the lot.
     */
    @Query("select new br.com.ralronex.tributos.dto.pagamento.PagamentoLoteIntegracaoDTO(pl) "
            + "from PagamentoLote pl "
            + "where pl.id.entidade = :entidade "
            + "and pl.dataMovimento in :dias "
            + "order by pl.dataMovimento, pl.id.exercicio, pl.id.lote")
    List<PagamentoLoteIntegracaoDTO> findPagamentoLoteToPagamentoLoteIntegracaoDTO(@Param("entidade") Long entidade,
                                                                                    @Param("dias") List<LocalDate> dias);

    /**
     * Lots of the movement date that have no accounting batch yet, or whose batch is in the given
     * situação (a reversed batch may be sent again).
     */
    @Query("select pl from PagamentoLote pl "
            + "left join pl.loteIntegracaoContabil lic "
            + "where pl.dataMovimento = :data "
            + "and (lic.id is null or lic.situacaoIntegracaoContabil = :situacao) "
            + "order by pl.id.exercicio, pl.id.lote")
    List<PagamentoLote> findAllNotIntegradoByDataMovimentoAndSituacao(@Param("data") LocalDate data,
                                                                      @Param("situacao") SituacaoIntegracaoContabil situacao);

    Optional<PagamentoLote> findFirstByConvenioAndDataMovimentoAndSituacaoOrderByIdLoteDesc(Convenio convenio,
                                                                                          LocalDate dataMovimento,
                                                                                          SituacaoPagamentoLote situacao);

    /**
     * The open lot of the convênio for the movement date, the newest one when there are several.
     */
    default Optional<PagamentoLote> findAbertoByConvenioAndData(Convenio convenio, LocalDate dataMovimento) {
        return findFirstByConvenioAndDataMovimentoAndSituacaoOrderByIdLoteDesc(convenio, dataMovimento,
                SituacaoPagamentoLote.ABERTO);
    }
}
