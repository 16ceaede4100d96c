/*
 * Endpoints under /api/comunicados for notices keyed by ComunicadoId(entidade, exercicio,
 * idComunicado), on a CrudResource typed for Comunicado and ComunicadoId. Lookups and search
 * return DTOs built by ComunicadoService; cancel converts the returned entity with
 * ComunicadoDto.from. Address validation and batch printing start longer work. Validation checks
 * synchronously and then launches a batch job. Printing runs inside a Callable after
 * TarefaAssincronaService confirms no matching task is running. Manual generation passes the whole
 * request body to GerarComunicadoManualService.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.ComunicadoDto;
import br.com.ralronex.tributos.dto.comunicado.GerarComunicadoRequest;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.batch.comunicado.ValidacaoEnderecoJobStarter;
import br.com.ralronex.tributos.service.comunicado.ComunicadoService;
import br.com.ralronex.tributos.service.comunicado.GerarComunicadoManualService;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/comunicados")
@AllArgsConstructor
public class ComunicadoResource extends CrudResource<Comunicado, ComunicadoId> {

	private final ComunicadoService comunicadoService;

	private final GerarComunicadoManualService gerarComunicadoManualService;

	private final ValidacaoEnderecoJobStarter validacaoEnderecoJobStarter;
	
	private final TarefaAssincronaService tarefaAssincronaService;

	@GetMapping(value = "/id/{entidade}/{exercicio}/{idComunicado}")
	public ResponseEntity<ComunicadoDto> findOne(@PathVariable Long entidade, @PathVariable Long exercicio,
			@PathVariable Long idComunicado) {
		ComunicadoDto comunicadoDTO = comunicadoService.findComunicadoDTOById(
				ComunicadoId.of(entidade, exercicio, idComunicado));

		return ResponseEntity.ok(comunicadoDTO);
	}

	@GetMapping(value = "/search")
	public ResponseEntity<Page<ComunicadoDto>> searchCampos(
			@RequestParam(value = "search", required = false) String search, Pageable pageable) {
		return ResponseEntity.ok(comunicadoService.search(search, pageable));
	}

	/**
	 * The service check runs first, so if it throws, the job never starts. The job receives the
	 * same three values plus the current time. The reply is an empty 200 whatever the job does
	 * later.
	 */
	@PostMapping(value = "/{entidade}/{exercicio}/{idComunicado}/valida-enderecos")
	public ResponseEntity<ComunicadoDto> validateEnderecoComunicadoGlobal(@PathVariable Long entidade,
			@PathVariable Long exercicio, @PathVariable Long idComunicado) throws Exception {
		comunicadoService.validateEnderecosGlobais(entidade, exercicio, idComunicado);
		validacaoEnderecoJobStarter.startjob(entidade, exercicio, idComunicado, LocalDateTime.now());
		return ResponseEntity.ok().build();
	}

	@PutMapping(value = "/{entidade}/{exercicio}/{idComunicado}/cancelar")
	public ResponseEntity<ComunicadoDto> cancelarComunicado(@PathVariable Long entidade, @PathVariable Long exercicio,
			@PathVariable Long idComunicado) {
		Comunicado comunicado = comunicadoService.cancelComunicado(entidade, exercicio, idComunicado);
		return ResponseEntity.ok(ComunicadoDto.from(comunicado));
	}

	/**
	 * Spring MVC runs the returned Callable on a separate thread, so the duplicate-task check and
	 * the print both run after the request thread is released. The empty default for search keeps
	 * null from reaching the service.
	 */
	@GetMapping(value = "/{entidade}/{exercicio}/{idComunicado}/imprimir-lote")
	public Callable<Void> printLoteComunicado(@PathVariable Long entidade, @PathVariable Long exercicio,
			@PathVariable Long idComunicado, @RequestParam(required = false, defaultValue = "") String search,
			Sort sort) {
		return () -> {
			// The lookup uses the task type IMPRESSAO_COMUNICADO_LOTE, the parameter name
			// ID_LOTE_COMUNICADO and the string form of the ComunicadoId. Two requests for the
			// same notice therefore produce the same key.
			Boolean existsProcessoEmExecucao = tarefaAssincronaService
					.existsProcessoEmExecucao(TipoTarefaAssincrona.IMPRESSAO_COMUNICADO_LOTE, "ID_LOTE_COMUNICADO",
							ComunicadoId.of(entidade, exercicio, idComunicado).toString());
			// The exception is thrown inside the Callable, so it reaches Spring through async
			// request handling and printLoteComunicado is never called.
			if (existsProcessoEmExecucao) {
				throw new EloValidationException("Já existe uma tarefa com o parâmetro informado em execução.");
			}
			comunicadoService.printLoteComunicado(entidade, exercicio, idComunicado, search, sort);
			// A Callable<Void> can only return null, so a finished print gives the client an empty
			// response.
			return null;
		};

	}

	@GetMapping(value = "/{entidade}/{exercicio}/{idComunicado}/download")
	public ResponseEntity<String> downloadLoteComunicado(@PathVariable Long entidade, @PathVariable Long exercicio,
			@PathVariable Long idComunicado) {
		// The body is only the string the service returns for the notice's batch file, sent as
		// plain text in a 200 response.
		return ResponseEntity.ok(comunicadoService.getUrlArquivoLoteComunicado(entidade, exercicio, idComunicado));
	}

	@PostMapping("/gerar")
	public ResponseEntity<Void> gerarComunicados(@RequestBody GerarComunicadoRequest request) {
		// The 200 with no body is sent only after the service call returns; any exception it
		// throws replaces the 200.
		gerarComunicadoManualService.gerarComunicadoManual(request);
		return ResponseEntity.ok().build();
	}

}
