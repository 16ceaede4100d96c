/*
 * Exposes REST endpoints under /api/lotes-cda for CDA batches: creating a simulation batch and
 * starting its job, redoing a simulation from an earlier job execution, generating certificates,
 * reading a summary and paged items, revalidating taxpayer data, printing grouped CDAs
 * asynchronously, returning a file URL, and starting a protest job. Most handlers delegate
 * straight to one service. The two simulation handlers keep a fixed order: they create the batch
 * row first, so its id can be handed to the job starter together with the request DTO.
 */
package br.com.ralronex.tributos.resource.documento.cda;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.domain.documento.cda.ValidacaoDadosContribuintesDTO;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.documento.cda.GeracaoLoteCdaDTO;
import br.com.ralronex.tributos.dto.documento.cda.LoteCdaResumoDTO;
import br.com.ralronex.tributos.service.BatchService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.batch.cda.GeracaoProtestoLoteCdaJobStarter;
import br.com.ralronex.tributos.service.batch.cda.SimulacaoLoteCdaJobStarter;
import br.com.ralronex.tributos.service.documento.cda.GeraLoteCertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaItemPessoaService;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Callable;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/lotes-cda")
@RequiredArgsConstructor
public class LoteCdaResource extends CrudResource<LoteCda, Long> {

	private final LoteCdaService loteCdaService;
	private final GeraLoteCertidaoDividaAtivaService geraLoteCertidaoDividaAtivaService;
	private final LoteCdaItemPessoaService loteCdaItemPessoaService;
	private final TarefaAssincronaService tarefaAssincronaService;
	private final SimulacaoLoteCdaJobStarter simulacaoLoteCdaJobStarter;
	private final BatchService batchService;
	/**
	 * Used only to turn the JSON stored under the geracaoLoteCdaDto job parameter back into a
	 * GeracaoLoteCdaDTO.
	 */
	private final ObjectMapper objectMapper;
	private final GeracaoProtestoLoteCdaJobStarter geracaoProtestoLoteCdaJobStarter;

	/**
	 * Creates the batch from the result of filterWithValues, while the job receives the whole
	 * geracaoDTO. The job must start after the batch exists, because startJob needs its id. The
	 * reply is 201 with no body and no Location header.
	 */
	@PostMapping("/gerar-simulacao")
	public ResponseEntity<Void> gerarSimulacao(@RequestBody @Valid GeracaoLoteCdaDTO geracaoDTO)
			throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
			JobParametersInvalidException, JobRestartException, JsonProcessingException {
		Long idLote = this.loteCdaService.gerarLoteSimulacao(geracaoDTO.filterWithValues()).getId();
		this.simulacaoLoteCdaJobStarter.startJob(idLote, geracaoDTO);
		return ResponseEntity.status(HttpStatus.CREATED).build();
	}

	@PostMapping("/refazer-simulacao/{jobExecutionId}")
	public ResponseEntity<Void> refazerSimulacao(@PathVariable Long jobExecutionId)
			throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
			JobParametersInvalidException, JobRestartException, JsonProcessingException {
		// Reads the parameters of an earlier job execution. A JsonProcessingException from parsing
		// the stored JSON propagates before any batch is created.
		JobParameters jobParameters = this.batchService.getJobParametersById(jobExecutionId);
		GeracaoLoteCdaDTO geracaoDTO = objectMapper.readValue(jobParameters.getString("geracaoLoteCdaDto"),
				GeracaoLoteCdaDTO.class);
		// Redoing a simulation never reuses the old batch. It creates a new one from the same
		// filters and starts a fresh job with the new id.
		Long idLote = this.loteCdaService.gerarLoteSimulacao(geracaoDTO.filterWithValues()).getId();
		this.simulacaoLoteCdaJobStarter.startJob(idLote, geracaoDTO);
		return ResponseEntity.status(HttpStatus.CREATED).build();
	}

	@PostMapping("/{id}/gerar-certidoes")
	public ResponseEntity<LoteCdaResumoDTO> gerarCertidoes(@PathVariable Long id) {
		return ResponseEntity.ok(this.geraLoteCertidaoDividaAtivaService.gerarCertidoes(id));
	}

	@GetMapping("/{id}/resumo")
	public ResponseEntity<LoteCdaResumoDTO> getResumo(@PathVariable Long id) {
		return ResponseEntity.ok(this.loteCdaService.getResumo(id));
	}

	/**
	 * An absent search arrives as an empty string rather than null. Paging and sorting come from
	 * the standard page, size and sort query parameters.
	 */
	@GetMapping("/{id}/itens")
	public ResponseEntity<Page<LoteCdaItem>> searchItens(@PathVariable Long id,
			@RequestParam(required = false, defaultValue = "") String search, Pageable pageable) {
		return ResponseEntity.ok(this.loteCdaService.searchItens(id, search, pageable));
	}

	@PostMapping("/{idLote}/revalidar-dados-contribuintes")
	public ResponseEntity<ValidacaoDadosContribuintesDTO> revalidarDadosContribuintes(@PathVariable Long idLote) {
		return ResponseEntity.ok(this.loteCdaItemPessoaService.revalidarDadosContribuintes(idLote));
	}

	@GetMapping("/{id}/imprimirCdaLote")
	public Callable<Void> printLoteCda(@PathVariable Long id,
			@RequestParam(required = false, defaultValue = "") String search, @RequestParam("totalCdas") Integer totalCdas,
			Sort sort) {
		// Returns a Callable, so Spring MVC runs this body on its async executor and frees the
		// request thread. Both the duplicate check and the printing happen there, not while the
		// request is being mapped.
		return () -> {
			// Looks for an IMPRESSAO_CDA_LOTE task whose ID_LOTE_CDA parameter equals this batch
			// id. Boolean.TRUE.equals treats a null answer the same as false.
			Boolean tarefaEmExcucao = tarefaAssincronaService.existsProcessoEmExecucao(
					TipoTarefaAssincrona.IMPRESSAO_CDA_LOTE, "ID_LOTE_CDA", id.toString());
			if (Boolean.TRUE.equals(tarefaEmExcucao)) {
				// The validation exception escapes the Callable, so the async request completes
				// with the error instead of a result.
				throw new EloValidationException("Já existe uma tarefa com este parâmetro informado em execução.");
			}
			this.loteCdaService.printCDALoteAgrupado(id, search, sort, totalCdas);
			// For a Callable<Void>, null is the only possible value. The response finishes with no
			// body once printCDALoteAgrupado returns.
			return null;
		};
	}

	/**
	 * idArquivo is taken as a String, not a Long. The body is the URL text returned by the
	 * service, not the file content.
	 */
	@GetMapping(value = "/{idArquivo}/download")
	public ResponseEntity<String> downloadLoteCDAAgrupado(@PathVariable(value = "idArquivo") String idArquivo) {
		return ResponseEntity.ok(this.loteCdaService.getUrlArquivoLoteCDA(idArquivo));
	}

	@PostMapping("/protestar-lote/{idLote}")
	public ResponseEntity<String> protestarLote(@PathVariable Long idLote) {
		// Only starts the protest job for the batch. The reply is 200 with an empty body, since no
		// String is ever set.
		this.geracaoProtestoLoteCdaJobStarter.startJob(idLote);
		return ResponseEntity.ok().build();
	}
}
