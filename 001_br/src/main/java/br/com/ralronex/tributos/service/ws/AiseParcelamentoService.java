/*
 * Declares the parcelamento flow on the AISE. Debts open to parcelling are listed from a parameter
 * DTO, and a SimulacaoParcelamentoDTO is simulated and then handed to generation, either
 * synchronously with a summary returned or asynchronously with nothing returned, both with the
 * user's security data. Existing contracts can be matched to compatible ones, simulated for
 * settlement, printed and settled into a boleto. The print methods return raw bytes.
 */
package br.com.ralronex.tributos.service.ws;

import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseDebitoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.BuscarNumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.NumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.dto.parcelamento.RequestSimularQuitarContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ResumoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoRequestDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimularQuitarContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ValorEntradaDTO;
import br.com.ralronex.tributos.ws.rest.dto.ParamDebitosPassiveisParcelamentoDTO;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * Parcelamento (installment agreements) through the AISE: debts that may be parcelled, simulation,
 * generation, settlement of contracts and printing of their boletos and carnês.
 */
public interface AiseParcelamentoService {

	List<AiseDebitoParcelamentoDTO> findDebitosPassiveisParcelamento(ParamDebitosPassiveisParcelamentoDTO param);

	SimulacaoParcelamentoDTO simularParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO);

	/**
	 * Unlike the asynchronous variant below, returns the summary and can fail with the checked
	 * JsonProcessingException, which callers must catch or declare.
	 */
	ResumoParcelamentoDTO gerarParcelamento(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO, UserSecurityDTO userSecurityDTO) throws JsonProcessingException;

	/**
	 * Returns nothing, so this call gives the caller no outcome of the generation.
	 */
	void createGeracaoParcelamentoAssincrono(SimulacaoParcelamentoDTO param, UserSecurityDTO userSecurityDTO);

	ValorEntradaDTO buscarValorEntrada(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO);

	List<ParcelamentoPassivelQuitacaoDTO> findParcelamentosCompativeis(Long idParcelamento);

	SimularQuitarContratoDTO simularQuitarContrato(RequestSimularQuitarContratoDTO request);

	/**
	 * Its input is the type that simularQuitarContrato returns, not that method's request.
	 */
	byte[] imprimirSimulacaoQuitarContrato(SimularQuitarContratoDTO request);

	/**
	 * Settlement takes the same request type as its simulation and yields the boleto to pay it.
	 */
	BloquetoDTO quitarContrato(RequestSimularQuitarContratoDTO request);

	byte[] imprimirBoleto(ImpressaoBoletoParcelamentoDTO request);

	NumeroParcelasImpressaoBoletoDTO buscarNumeroParcelasImpressaoBoleto(BuscarNumeroParcelasImpressaoBoletoDTO request);

	byte[] imprimirCarne(Long idParcelamento);

	SimulacaoParcelamentoDTO getSimulacoesCidadao(SimulacaoParcelamentoRequestDTO request);

	byte[] imprimirCarneParcelamentoAise(ImpressaoBoletoParcelamentoDTO request);
}
