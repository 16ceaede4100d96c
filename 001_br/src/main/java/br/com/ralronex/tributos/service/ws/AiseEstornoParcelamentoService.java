/*
 * Declares the reversal of parcelamentos in the AISE: a simulation returning a
 * SimulacaoEstornoParcelamentoDTO, a single reversal, a batch form that takes and returns lists,
 * and an undo by the reversal's id.
 */
package br.com.ralronex.tributos.service.ws;

import br.com.ralronex.tributos.dto.parcelamento.AiseEstornoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoEstornoParcelamentoDTO;

import java.util.List;

/**
 * Reversal (estorno) of parcelamentos in the AISE.
 */
public interface AiseEstornoParcelamentoService {

	SimulacaoEstornoParcelamentoDTO simularEstornoParcelamento(AiseEstornoParcelamentoDTO request);

	AiseEstornoParcelamentoDTO estornarParcelamento(AiseEstornoParcelamentoDTO request);

	List<AiseEstornoParcelamentoDTO> estornarParcelamentoEmLote(List<AiseEstornoParcelamentoDTO> requests);

	void desfazerEstornoParcelamento(Long idEstornoParcelamento);
}
