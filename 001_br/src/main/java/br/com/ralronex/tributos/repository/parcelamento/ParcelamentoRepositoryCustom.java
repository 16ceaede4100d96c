/*
 * Declares the parcelamento queries that ParcelamentoRepositoryImpl answers with SQL read from
 * classpath resources. They cover origin and new debit listings, parcels for one or many ids, a
 * settled check, and the candidates for batch estorno under a filter.
 */
package br.com.ralronex.tributos.repository.parcelamento;

import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.FiltroEstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;

import java.util.List;

public interface ParcelamentoRepositoryCustom {
    
    List<ParcelamentoDebitoDTO> findParcelamentoDebitoOrigem(Long idParcelamento);
    
    List<ParcelamentoDebitoDTO> findParcelamentoDebitoNovo(Long idParcelamento);

    List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(Long idParcelamento);
    
    List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(List<Long> idsParcelamento);

    /**
     * Yields true whenever the settled-check query returns any row.
     */
    Boolean parcelamentoComDebitosQuitados(Long parcelamentoId);

    List<EstornoParcelamentoEmLoteDTO> findParcelamentosParaEstornoEmLote(FiltroEstornoParcelamentoEmLoteDTO filtroEstornoParcelamentoEmLoteDTO, Long entidade, Long exercicio);
}
