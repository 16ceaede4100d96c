/*
 * Custom query methods for batch items, returning DTO lists rather than entities;
 * LoteItemIntegracaoContabilRepositoryImpl answers them with plain SQL.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemIntegracaoContabilAgrupadoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemPagamentoIntegracaoContabilDTO;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.repository.query.Param;

public interface LoteItemIntegracaoContabilCustomRepository {

    List<LoteItemPagamentoIntegracaoContabilDTO> findItensLotePagamento(Long entidade, Long exercicio, Long lote);

    List<LoteItemIntegracaoContabilAgrupadoDTO> findItensAgrupados(@Param("idLote") Long idLote);

    /**
     * The date-based lookups take only a date; the implementation derives the fiscal year from it.
     */
    List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoPagamento(LocalDate dataEstorno);

    List<LoteItemPagamentoIntegracaoContabilDTO> findItensReabilitacaoPagamento(LocalDate dataReabilitacao);

    List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoCredito(LocalDate dataEstorno);
}
