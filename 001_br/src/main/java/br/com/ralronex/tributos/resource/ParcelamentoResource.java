/*
 * Exposes REST endpoints under /api/parcelamentos for installment agreements: listing their debts
 * and installments, simulating and generating agreements, settling contracts, printing slips,
 * booklets and contracts as PDF, and reversing agreements singly or in batch. Most endpoints
 * delegate to ParcelamentoService, AiseParcelamentoService or AiseEstornoParcelamentoService and
 * wrap the result in a 200 response. The tax-module general parameter
 * GERACAO_CARNEPARCELAMENTO_OXY is looked up on every call of findParcelas, imprimirBoleto and
 * imprimirCarne, and it switches those endpoints between a booklet path and a plain service path.
 * The print endpoints write PDF bytes straight to the servlet response and answer 400 when the
 * service returns null.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.core.utils.web.ResponseUtils;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.ImpressaoCarneParcelamentoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseDebitoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.AiseEstornoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.BuscarNumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoRowDTO;
import br.com.ralronex.tributos.dto.parcelamento.FiltroEstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.NumeroParcelasImpressaoBoletoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.dto.parcelamento.RequestSimularQuitarContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ResumoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoEstornoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimulacaoParcelamentoRequestDTO;
import br.com.ralronex.tributos.dto.parcelamento.SimularQuitarContratoDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.ParcelamentoCarneService;
import br.com.ralronex.tributos.service.ParcelamentoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.exception.UserNotFoundException;
import br.com.ralronex.tributos.service.ws.AiseEstornoParcelamentoService;
import br.com.ralronex.tributos.service.ws.AiseParcelamentoService;
import br.com.ralronex.tributos.ws.rest.dto.ParamDebitosPassiveisParcelamentoDTO;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/parcelamentos")
@RequiredArgsConstructor
public class ParcelamentoResource extends CrudResource<Parcelamento, Long> {
	
	/**
	 * File names passed to ResponseUtils.writePdfToResponse; the booklet endpoints reuse the slip
	 * name.
	 */
	private static final String ARQUIVO_IMPRESSAO_BOLETO = "BoletoParcelamento.pdf"; 
	private static final String ARQUIVO_SIMULACAO_QUITACAO = "SimulacaoQuitacao.pdf";
	private static final String ARQUIVO_CONTRATO_PARCELAMENTO = "ContratoParcelamento.pdf";
	/**
	 * imprimirBoleto takes the booklet path only when more than this many installments are
	 * requested, so a single-installment request always gets a plain slip.
	 */
	private static final Integer PARCELA_UNICA = 1;
	
	private final ParcelamentoService parcelamentoService;
	private final ParcelamentoCarneService parcelamentoCarneService;
	private final AiseParcelamentoService aiseParcelamentoService;
	/**
	 * Another controller, used here as a plain bean: the two contract report endpoints hand it
	 * their report DTO and the servlet response to write into.
	 */
	private final RelatorioResource relatorioResource; 
	private final ParametroGeralService parametroGeralService;
	private final TarefaAssincronaService tarefaAssincronaService;
	private final HistoricoAtendimentoService historicoAtendimentoService;
	private final AiseEstornoParcelamentoService aiseEstornoParcelamentoService;
	
	@GetMapping("/{idParcelamento}/novo")
	public ResponseEntity<List<ParcelamentoDebitoDTO>> findParcelamentoDebitoNovo(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(parcelamentoService.findParcelamentoDebitoNovo(idParcelamento));
	}

	/**
	 * Counterpart of /novo: both take the agreement id and return ParcelamentoDebitoDTO rows, and
	 * they differ only in which ParcelamentoService query they call.
	 */
	@GetMapping("/{idParcelamento}/origem")
	public ResponseEntity<List<ParcelamentoDebitoDTO>> findParcelamentoDebitoOrigem(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(parcelamentoService.findParcelamentoDebitoOrigem(idParcelamento));
	}
	
	/**
	 * The params attribute makes this mapping match only when all four query parameters are
	 * present, so a request missing any of them never reaches this method; the values are bound by
	 * name into ParamDebitosPassiveisParcelamentoDTO.
	 */
	@GetMapping(value = "/debitos-passiveis-parcelamento", params = { "tipoCadastro", "cadastroGeral", "dataCorrecao", "idParametroParcelamento" })
	public ResponseEntity<List<AiseDebitoParcelamentoDTO>> findDebitosPassiveisParcelamento(ParamDebitosPassiveisParcelamentoDTO param) {
		return ResponseEntity.ok(aiseParcelamentoService.findDebitosPassiveisParcelamento(param));
	}
	
	@PostMapping("/simular-cidadao")
	public ResponseEntity<SimulacaoParcelamentoDTO> simularParcelamentoCidadao(@RequestBody SimulacaoParcelamentoRequestDTO simulacaoParcelamentoRequestDTO) {
		return ResponseEntity.ok(aiseParcelamentoService.getSimulacoesCidadao(simulacaoParcelamentoRequestDTO));
	}
	
	@PostMapping("/simular")
	public ResponseEntity<SimulacaoParcelamentoDTO> simularParcelamento(@Valid @RequestBody SimulacaoParcelamentoDTO param) {
		return ResponseEntity.ok(aiseParcelamentoService.simularParcelamento(param));
	}
	
	@PostMapping("/gerar")
	public ResponseEntity<ResumoParcelamentoDTO> gerarParcelamento(@Valid @RequestBody SimulacaoParcelamentoDTO param) throws JsonProcessingException {		
		// The header from historicoAtendimentoService is stored on the DTO before generation, so
		// the service receives it together with the current user taken from SecurityUtils.
		param.setHeaderAtendimento(historicoAtendimentoService.getHeaderAtendimento());
		return ResponseEntity.ok(aiseParcelamentoService.gerarParcelamento(param, SecurityUtils.getUserSecurityDTO()));
	}
		
	@GetMapping("/{idParcelamento}/parcelas")
	public ResponseEntity<List<ParcelamentoDebitoParcelasDTO>> findParcelamentoDebitoParcelas(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(parcelamentoService.findParcelamentoDebitoParcelas(idParcelamento));
	}
	
	@PostMapping("/parcelas")
	public ResponseEntity<List<ParcelamentoDebitoParcelasDTO>> findParcelas(@RequestBody List<Long> idParcelamentos) {
		ParametroGeral parametroGeracaoCarneParcelamentoOxy = parametroGeralService.findByParametroAndModulo(ParametroGeralEnum.GERACAO_CARNEPARCELAMENTO_OXY, 
				ModuloEnum.MODULO_TRIBUTARIO.getValue());
		// Calling equals on the SIM sigla means that a null parameter value counts as disabled.
		// When the parameter is disabled, the endpoint still answers 200 but with an empty list,
		// not an error.
		if(SimNao.SIM.getSigla().equals(parametroGeracaoCarneParcelamentoOxy.getValor())) 
			return ResponseEntity.ok(parcelamentoService.findParcelamentoDebitoParcelas(idParcelamentos));
		else
			return ResponseEntity.ok(Collections.emptyList());
	}
	
	@GetMapping("/{idParcelamento}/parcelamentos-compativeis")
	public ResponseEntity<List<ParcelamentoPassivelQuitacaoDTO>> findParcelamentosCompativeis(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(aiseParcelamentoService.findParcelamentosCompativeis(idParcelamento));
	}

	@PostMapping("/simular-quitar-contrato")
	public ResponseEntity<SimularQuitarContratoDTO> simularQuitarContrato(@RequestBody RequestSimularQuitarContratoDTO request) {
		return ResponseEntity.ok(aiseParcelamentoService.simularQuitarContrato(request));
	}

	@PostMapping("/imprimir-simulacao-quitar-contrato")
	public void imprimirSimulacaoQuitarContrato(@RequestBody SimularQuitarContratoDTO request, HttpServletResponse response) throws IOException {
		// A null result from the service is answered with 400 before anything is written to the
		// response.
		byte[] arquivo = aiseParcelamentoService.imprimirSimulacaoQuitarContrato(request);
		if(arquivo == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "O relatório está inválido");
		ResponseUtils.writePdfToResponse(response, arquivo, ARQUIVO_SIMULACAO_QUITACAO);
	}
	
	@PostMapping("/quitar-contrato")
	public ResponseEntity<BloquetoDTO> quitarContrato(@RequestBody RequestSimularQuitarContratoDTO request) {
		return ResponseEntity.ok(aiseParcelamentoService.quitarContrato(request));
	}

	@PostMapping("/imprimir-boleto")
	public ResponseEntity<Object> imprimirBoleto(@Valid @RequestBody ImpressaoBoletoParcelamentoDTO request, HttpServletResponse response) throws IOException {
				
		byte[] arquivo = null;
		ParametroGeral parametroGeracaoCarneparcelamentoOxy = parametroGeralService.findByParametroAndModulo(
				ParametroGeralEnum.GERACAO_CARNEPARCELAMENTO_OXY, ModuloEnum.MODULO_TRIBUTARIO.getValue());
		
		// For example, with the parameter at SIM and 3 installments the booklet path runs. With
		// the parameter at SIM and 1 installment, or with any count when the parameter is not SIM,
		// imprimirBoleto prints a plain slip.
		if (SimNao.SIM.getSigla().equals(parametroGeracaoCarneparcelamentoOxy.getValor())
				&& request.getQuantidadeParcelas() > PARCELA_UNICA ) {
			// The same service method is called with true here and with false in imprimirCarne;
			// what the flag changes is decided inside ParcelamentoService.
			ImpressaoCarneParcelamentoDTO impressaoCarneParcelamentoDTO = parcelamentoService.gerarOuImprimirBoleto(request, true);
			
			// Boolean.TRUE.equals treats a null flag as not processing. While the booklet is still
			// being processed, the endpoint returns 204 with no PDF instead of printing.
			if (Boolean.TRUE.equals(impressaoCarneParcelamentoDTO.getTarefaEmProcessamento())) {
				return ResponseEntity.noContent().build();
			}
			
			arquivo = aiseParcelamentoService.imprimirCarneParcelamentoAise(ImpressaoBoletoParcelamentoDTO.of(impressaoCarneParcelamentoDTO));
		} else {
			arquivo = aiseParcelamentoService.imprimirBoleto(request);
		}
				
		if(arquivo == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível gerar o boleto.");
		
		// The PDF bytes are the payload; the ResponseEntity returned afterwards carries no body of
		// its own.
		ResponseUtils.writePdfToResponse(response, arquivo, ARQUIVO_IMPRESSAO_BOLETO);
		return ResponseEntity.ok().build();
	}
	
	@PostMapping("/numero-parcelas-boleto")
	public ResponseEntity<NumeroParcelasImpressaoBoletoDTO> getNumeroParcelasImpressaoBoleto(@Valid @RequestBody BuscarNumeroParcelasImpressaoBoletoDTO request) {
		return ResponseEntity.ok(aiseParcelamentoService.buscarNumeroParcelasImpressaoBoleto(request));
	}
	
	@GetMapping("{idParcelamento}/imprimir-contrato")
	public void imprimirContrato(@PathVariable Long idParcelamento, HttpServletResponse response) throws IOException {
		ImprimirRelatorioDTO dto = parcelamentoService.getImprimirContratoDTO(idParcelamento);
		relatorioResource.imprimirRelatorioGenerico(dto, response);
	}
	
	/**
	 * The extra tenant segment keeps this mapping distinct from imprimirContrato. Here the PDF
	 * comes back as bytes and is written directly rather than through relatorioResource, so a null
	 * result can be turned into 400.
	 */
	@GetMapping("/{tenant}/{idParcelamento}/imprimir-contrato")
	public void imprimirContratoParcelamento(@PathVariable String tenant, @PathVariable Long idParcelamento, HttpServletResponse response) throws IOException {
		byte[] arquivo = parcelamentoService.imprimirContratoParcelamentoFromTenant(tenant, idParcelamento);				
		if(arquivo == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível gerar o contrato de parcelamento.");
		ResponseUtils.writePdfToResponse(response, arquivo, ARQUIVO_CONTRATO_PARCELAMENTO);
	}	
	
	@GetMapping("{idParcelamento}/imprimir-situacao-contrato")
	public void imprimirSituacaoContrato(@PathVariable Long idParcelamento, HttpServletResponse response) throws IOException {
		// Same flow as imprimirContrato but with the situation report DTO; relatorioResource
		// writes the output, so this method has no null check.
		ImprimirRelatorioDTO dto = parcelamentoService.getImprimirSituacaoContratoDTO(idParcelamento);
		relatorioResource.imprimirRelatorioGenerico(dto, response);
	}
	
	@GetMapping("{idParcelamento}/estornos")
	public ResponseEntity<List<EstornoParcelamentoRowDTO>> getEstornos(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(parcelamentoService.getEstornos(idParcelamento));
	}
	
	@PostMapping("/simular-estorno")
	public ResponseEntity<SimulacaoEstornoParcelamentoDTO> simularEstorno(@RequestBody AiseEstornoParcelamentoDTO request) {
		return ResponseEntity.ok(aiseEstornoParcelamentoService.simularEstornoParcelamento(request));
	}

	@PostMapping("/estornar")
	public ResponseEntity<AiseEstornoParcelamentoDTO> estornar(@RequestBody AiseEstornoParcelamentoDTO request) {
		return ResponseEntity.ok(aiseEstornoParcelamentoService.estornarParcelamento(request));
	}

	@PostMapping("/estornar-em-lote")
	public ResponseEntity<List<AiseEstornoParcelamentoDTO>> estornarEmLote(@RequestBody List<AiseEstornoParcelamentoDTO> requests) {
		// The whole list goes to the service in a single call, and the list it returns is sent
		// back unchanged.
		return ResponseEntity.ok(aiseEstornoParcelamentoService.estornarParcelamentoEmLote(requests));
	}

	@PostMapping("/estornos/{idEstornoParcelamento}/desfazer")
	public ResponseEntity<Void> desfazerEstorno(@PathVariable Long idEstornoParcelamento) {
		// The endpoint answers 200 with an empty body once the service returns; any failure
		// reaches the client only as an exception thrown by the service.
		aiseEstornoParcelamentoService.desfazerEstornoParcelamento(idEstornoParcelamento);
		return ResponseEntity.ok().build();
	}

	@GetMapping("/{idParcelamento}/resumo")
	public ResponseEntity<ParcelamentoDTO> getResumo(@PathVariable Long idParcelamento) {
		return ResponseEntity.ok(parcelamentoService.getResumo(idParcelamento));
	}	
	
	@GetMapping("/{idParcelamento}/imprimir-carne")
	public void imprimirCarne(@PathVariable Long idParcelamento, HttpServletResponse response) throws IOException {
		byte[] arquivo = null;
		ParametroGeral parametroGeracaoCarneparcelamentoOxy = parametroGeralService.findByParametroAndModulo(
				ParametroGeralEnum.GERACAO_CARNEPARCELAMENTO_OXY,
				ModuloEnum.MODULO_TRIBUTARIO.getValue());
		// When the parameter is SIM, the booklet data comes from gerarOuImprimirBoleto with false
		// and is printed through imprimirCarneParcelamentoAise. Unlike imprimirBoleto, this path
		// has no installment-count test and no 204 for a booklet still in processing.
		if (SimNao.SIM.getSigla().equals(parametroGeracaoCarneparcelamentoOxy.getValor())) {
			ImpressaoCarneParcelamentoDTO impressaoCarneParcelamentoDTO = parcelamentoService.gerarOuImprimirBoleto(idParcelamento, false);
			arquivo = aiseParcelamentoService.imprimirCarneParcelamentoAise(ImpressaoBoletoParcelamentoDTO.of(impressaoCarneParcelamentoDTO));
		} else {
			arquivo = aiseParcelamentoService.imprimirCarne(idParcelamento);
		}

		if (arquivo == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível gerar o boleto.");
		ResponseUtils.writePdfToResponse(response, arquivo, ARQUIVO_IMPRESSAO_BOLETO);
	}
	
	@GetMapping("/{chave}/{parcelaInicial}/{parcelaFinal}/imprimir-carne")
	public void imprimirCarneByChave(
			@PathVariable String chave, 
			@PathVariable Long parcelaInicial,
			@PathVariable Long parcelaFinal, 
			HttpServletResponse response) throws IOException {
		
		List<ParcelamentoCarne> parcelamentoCarne = parcelamentoCarneService.getByChaveAndParcela(chave, parcelaInicial, parcelaFinal);
		
		// A null list and an empty list both become 400 with the key and range in the message. For
		// example, key ABC with parcels 2 to 5 reads "parcela 2 até 5".
		if(Objects.isNull(parcelamentoCarne) || parcelamentoCarne.size() == 0)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, 
					String.format("Nenhum carne de parcelamento gerado para o carnê %s e parcela %d até %d.", chave, parcelaInicial, parcelaFinal));
		
		// Only the first record found is used, combined with the requested range; any further
		// records returned for the same key are ignored here.
		ImpressaoCarneParcelamentoDTO impressaoCarneDto = 
				ImpressaoCarneParcelamentoDTO.from(parcelamentoCarne.get(0), parcelaInicial, parcelaFinal);
		
		byte[] arquivo = aiseParcelamentoService.imprimirCarneParcelamentoAise(ImpressaoBoletoParcelamentoDTO.of(impressaoCarneDto));
		
		if (arquivo == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não foi possível gerar o boleto.");
		
		ResponseUtils.writePdfToResponse(response, arquivo, ARQUIVO_IMPRESSAO_BOLETO);
	}
	
	@PostMapping("/filtro-estorno-parcelamento-em-lote")
	public ResponseEntity<Page<EstornoParcelamentoEmLoteDTO>> findListaEstornoEmLote(@RequestBody FiltroEstornoParcelamentoEmLoteDTO filtroEstornoParcelamentoEmLoteDTO, Pageable pageable) {
		// Spring resolves the Pageable from the page, size and sort query parameters, while the
		// filter arrives in the JSON body.
		return ResponseEntity.ok(parcelamentoService.filtroEstornoParcelamentoEmLote(filtroEstornoParcelamentoEmLoteDTO, pageable));
	}
	
	@PostMapping("/geracao-parcelamento")
	public Callable<Void> generateParcelamentoAssincrono(@Valid @RequestBody SimulacaoParcelamentoDTO param) {
		// Returning a Callable makes Spring MVC run this lambda asynchronously after the request
		// thread is released. The HTTP response completes when the lambda returns or throws, so
		// the checks below also run at that point.
		return () -> {			
			param.setHeaderAtendimento(historicoAtendimentoService.getHeaderAtendimento());

			// Rejects a second generation for the same key: getChaveParcelamentoAssincrono builds
			// the key from the DTO, and a running GERACAO_PARCELAMENTO task with that key raises
			// EloValidationException.
			Boolean tarefaEmExecucao =
					tarefaAssincronaService.existsProcessoEmExecucao(
							TipoTarefaAssincrona.GERACAO_PARCELAMENTO, "ID_PARCELAMENTO_ASSINCRONO",
							SimulacaoParcelamentoDTO.getChaveParcelamentoAssincrono(param));
			
			if(Boolean.TRUE.equals(tarefaEmExecucao) ) {
				throw new EloValidationException("Já existe uma tarefa em execução para parcelamento do cadastro informado.");
			}

			UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();
			// A security DTO without a user id is rejected before any task is created.
			if(Objects.isNull(userSecurityDTO.getUserId()))
				throw new UserNotFoundException("Usuário logado não encontrado.");
			
			// The lambda only starts the asynchronous generation and then yields null, so the
			// response has no body and the generated agreement is not returned from this endpoint.
			aiseParcelamentoService.createGeracaoParcelamentoAssincrono(param, userSecurityDTO);
			return null;		
		};
	}	
}
