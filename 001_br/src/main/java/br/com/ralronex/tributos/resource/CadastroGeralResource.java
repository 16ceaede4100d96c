/*
 * Exposes the general registration records over REST under /api/cadastro-geral and passes each
 * request to CadastroGeralService, or to CadastroGeralImagemService for attached files. Several
 * GET endpoints share one path and are told apart only by which query parameters are present.
 * Lookups by the pair of registration type and number turn an empty result into a not-found
 * RestException through a shared helper. Search-index population runs either as one blocking call
 * or as a Server-Sent Events stream that the service feeds through the emitter it is handed.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.CadastroGeralAcessoWebDTO;
import br.com.ralronex.tributos.dto.CadastroGeralDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroPossuiDebitoVencidoDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.cadastrogeralimagem.ArquivoCadastroGeralDTO;
import br.com.ralronex.tributos.dto.mobile.CadastroGeralMobileDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoCadastroDTO;
import br.com.ralronex.tributos.enums.hibernatesearch.StatusHibernateSearchIndexed;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;
import br.com.ralronex.tributos.hibernatesearch.dto.IndexacaoHibernateSearchDTO;
import br.com.ralronex.tributos.params.CadastroGeralParams;
import br.com.ralronex.tributos.service.CadastroGeralImagemService;
import br.com.ralronex.tributos.service.CadastroGeralService;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping(value = "/api/cadastro-geral")
public class CadastroGeralResource extends CrudResource<CadastroGeral, Long> {

	private final CadastroGeralService cadastroGeralService;

	/**
	 * Timeout for the SSE emitter, in milliseconds; Long.MAX_VALUE keeps the stream from expiring
	 * on its own, so it closes only when the service or the error path below completes it.
	 */
	private final Long TIMEOUTEMITTER = Long.MAX_VALUE;

	private final CadastroGeralImagemService cadastroGeralImagemService;

	public CadastroGeralResource(CadastroGeralService cadastroGeralService,
			CadastroGeralImagemService cadastroGeralImagemService) {
		this.cadastroGeralService = cadastroGeralService;
		this.cadastroGeralImagemService = cadastroGeralImagemService;
	}

	/**
	 * Spring picks this GET on the root path only when cnpjCpf is in the query; requests carrying
	 * tipoCadastro and cadastroGeral go to getByTipoCadastroAndCadastroGeral instead.
	 */
	@GetMapping(params = "cnpjCpf")
	public ResponseEntity<List<CadastroGeral>> getByCnpjCpf(@RequestParam("cnpjCpf") String cnpjCpf) {
		return ResponseEntity.ok().body(loadByCnpjCpf(cnpjCpf));
	}

	/**
	 * The query parameter is named cpf, but its value is passed on as a CNPJ-or-CPF string.
	 */
	@GetMapping(path = "/getCadastros", params = "cpf")
	public ResponseEntity<List<CadastroGeralAcessoWebDTO>> getCadastrosByCnpjCpf(
			@RequestParam("cpf") String cnpjCpf) {
		return ResponseEntity.ok().body(cadastroGeralService.getCadastrosByCnpjCpf(cnpjCpf));
	}

	/**
	 * Returns void, so a successful restore answers 200 with an empty body.
	 */
	@PutMapping(path = "/{id}/restore")
	public void restoreCadastroGeral(@PathVariable("id") Long id) {
		cadastroGeralService.restoreCadastroGeral(id);
	}

	@GetMapping(path = "/cadastros-com-carnes", params = "cpf")
	public ResponseEntity<List<CadastroGeralAcessoWebDTO>> getCadastrosComCarneByCnpjCpf(
			@RequestParam("cpf") String cnpjCpf) {
		return ResponseEntity.ok().body(cadastroGeralService.getCadastrosComCarneByCnpjCpf(cnpjCpf));
	}

	@GetMapping(path = "/getCadastro", params = { "tipoCadastro", "cadastroGeral" })
	public ResponseEntity<CadastroGeralAcessoWebDTO> getCadastro(CadastroGeralParams params) {
		Optional<CadastroGeralAcessoWebDTO> cadastroAcessoWebDto =
				cadastroGeralService.getCadastro(params.getTipoCadastro(), params.getCadastroGeral());

		if (!cadastroAcessoWebDto.isPresent()) {
			// The helper always throws, so the get() below runs only when the Optional has a
			// value.
			throwCadastroGeralNaoEncontrado(params);
		}

		return ResponseEntity.ok().body(cadastroAcessoWebDto.get());
	}

	/**
	 * Same root path as getByCnpjCpf; the params condition routes here only when both tipoCadastro
	 * and cadastroGeral are sent.
	 */
	@GetMapping(params = { "tipoCadastro", "cadastroGeral" })
	public ResponseEntity<CadastroGeral> getByTipoCadastroAndCadastroGeral(CadastroGeralParams params) {

		Optional<CadastroGeral> cadastroGeral =
				cadastroGeralService.findByTipoCadastroAndCadastroGeral(params.getTipoCadastro(), params.getCadastroGeral());

		if (!cadastroGeral.isPresent()) {
			throwCadastroGeralNaoEncontrado(params);
		}

		return ResponseEntity.ok().body(cadastroGeral.get());
	}

	private List<CadastroGeral> loadByCnpjCpf(String cnpjCpf) {
		return cadastroGeralService.findByPessoaCnpjCpf(cnpjCpf);
	}

	private void throwCadastroGeralNaoEncontrado(CadastroGeralParams params) {
		// The registration number is put into the 404 message, and the domain exception carrying
		// both type and number is attached as the cause.
		throw RestException.notFound(String.format("Cadastro %d não encontrado", params.getCadastroGeral()),
				new CadastroNaoEncontradoException(params.getTipoCadastro(), params.getCadastroGeral()));
	}

	@GetMapping(path = "/by-cpf-cnpj/{cpfCnpj}")
	public ResponseEntity<Page<ParcelamentoCadastroDTO>> getCadastrosByCpfCnpj(@PathVariable String cpfCnpj,
			@RequestParam Optional<String> search, Pageable page) {
		return ResponseEntity.ok().body(cadastroGeralService.getCadastrosByCpfCnpj(cpfCnpj, search, page));
	}

	@PostMapping("/populate-index")
	public ResponseEntity<Void> indexCadastrosGerais() throws InterruptedException {

		// Runs synchronously, so the HTTP response waits until the whole indexing call returns or
		// throws.
		cadastroGeralService.indexCadastrosGerais();

		return ResponseEntity.ok().build();

	}

	@GetMapping("/populate-index-by-tipo-cadastro")
	public SseEmitter indexCadastrosPorTipoCadastro(@RequestHeader("tipoCadastro") Long tipoCadastro) throws IOException {

		TipoCadastroIndexacao tipoCadastroIndexacao = TipoCadastroIndexacao.fromValue(tipoCadastro);

		final SseEmitter emitter = new SseEmitter(TIMEOUTEMITTER);

		try {
			// If the service throws here, the catch sends one final DTO with status ERRO, the
			// exception message and completed set to TRUE, then closes the stream, so the client
			// reads the failure as an event instead of an HTTP error.
			cadastroGeralService.indexCadastrosPorTipoCadastro(tipoCadastroIndexacao, emitter);
		} catch (Exception ex) {
			IndexacaoHibernateSearchDTO indexedHibernateSearch = new IndexacaoHibernateSearchDTO();
			indexedHibernateSearch.setTipoCadastro(tipoCadastroIndexacao);
			indexedHibernateSearch.setStatus(StatusHibernateSearchIndexed.ERRO);
			indexedHibernateSearch.setMessageError(ex.getMessage());
			indexedHibernateSearch.setCompleted(Boolean.TRUE);

			// send can throw IOException, which the method declares, so a failed error report
			// escapes the handler.
			emitter.send(indexedHibernateSearch);
			emitter.complete();
		}

		return emitter;
	}

	@PostMapping("/populate-index/{id}")
	public ResponseEntity<Void> indexCadastroGeralById(@PathVariable Long id) {
		cadastroGeralService.indexCadastroGeralById(id);
		return ResponseEntity.ok().build();
	}

	@GetMapping(
			path = "/resumo-mobile",
			params = { "tipoCadastro", "cadastroGeral" }
	)
	public ResponseEntity<CadastroGeralMobileDTO> getCadastroGeralResumidoMobile(CadastroGeralParams params) {
		return ResponseEntity.ok()
				.body(cadastroGeralService.getCadastroGeralResumidoMobile(params.getTipoCadastro(), params.getCadastroGeral()));
	}

	@GetMapping(
			path = "/{id}/resumo"
	)
	public ResponseEntity<CadastroGeralDTO> getCadastroGeralResumo(@PathVariable Long id) {
		// An id with no match, or a mapper that returns null, ends in the orElseThrow 404;
		// otherwise the DTO is non-null and ResponseEntity.of answers 200.
		CadastroGeralDTO cadastroGeralDTO = cadastroGeralService.findById(id)
				.map(CadastroGeral::toCadastroGeralDTOWithPessoa)
				.orElseThrow(() -> RestException.notFound(String.format("Nāo foi possível encontrar cadastro com o id %d", id)));
		return ResponseEntity.of(Optional.of(cadastroGeralDTO));
	}

	@PostMapping("/search")
	public ResponseEntity<CadastroSearchDTO> searchCadastros(@RequestBody CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
		return ResponseEntity.ok(cadastroGeralService.searchCadastros(searchParams, pageable));
	}

	@GetMapping("/{id}/arquivos")
	public ResponseEntity<Page<ArquivoCadastroGeralDTO>> findArquivos(@PathVariable Long id, Pageable page) {
		return ResponseEntity.ok(cadastroGeralImagemService.findArquivos(id, page));		
	}

	@PostMapping("/{id}/arquivo")
	public ResponseEntity<Void> uploadArquivo(@PathVariable Long id, 
											  @RequestParam("files") MultipartFile file) {
		// The value returned by uploadArquivo is wrapped and dropped, so the client gets only 201
		// Created with no body.
		ResponseEntity.ok(cadastroGeralImagemService.uploadArquivo(id, file));
		return new ResponseEntity(HttpStatus.CREATED);
	}

	@DeleteMapping(
		path =   "/{tipoCadastro}/{cadastroGeral}"
	)
	public ResponseEntity<CadastroGeral> excludeCadastroLogicamente(@PathVariable TipoCadastro tipoCadastro,
																	@PathVariable Long cadastroGeral) {
		return ResponseEntity.ok(cadastroGeralService.excludeCadastroLogicamente(tipoCadastro, cadastroGeral));
	}

	@GetMapping(path = "/{id}/verifica-possui-debito-vencido")
	public ResponseEntity<CadastroPossuiDebitoVencidoDTO> possuiDebitoVencido(@PathVariable("id") Long id) {
		// The boolean from the service is wrapped in a DTO, so the client receives an object
		// rather than a bare true or false.
		return ResponseEntity.ok(new CadastroPossuiDebitoVencidoDTO(cadastroGeralService.hasDebitoVencido(id)));
	}

	/**
	 * The path order here is number first and type second, the reverse of the delete mapping, and
	 * the type stays a raw Long.
	 */
	@GetMapping(path = "/{cadastroGeral}/{tipoCadastro}/is-inadimplente")
	public ResponseEntity<Boolean> isInadimplente(@PathVariable("cadastroGeral") Long cadastroGeral,
	                                              @PathVariable("tipoCadastro") Long tipoCadastro) {
		return ResponseEntity.ok(cadastroGeralService.isInadimplente(cadastroGeral, tipoCadastro));
	}
}
