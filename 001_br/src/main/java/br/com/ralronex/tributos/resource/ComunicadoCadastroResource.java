/*
 * REST endpoints under /api/comunicados-cadastros that find records by entity, exercise and notice
 * id, and add a sequence number for single-record actions. Each handler passes the path values
 * unchanged to ComunicadoCadastroService and wraps the result in a 200 response. Listing also
 * takes an optional search string and Spring paging. Printing writes PDF bytes to the response
 * instead of returning JSON.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.utils.web.ResponseUtils;
import br.com.ralronex.tributos.dto.ComunicadoCadastroDto;
import br.com.ralronex.tributos.service.comunicado.ComunicadoCadastroService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/comunicados-cadastros")
@AllArgsConstructor
public class ComunicadoCadastroResource {

	private final ComunicadoCadastroService comunicadoCadastroService;

	/**
	 * search is optional, so a request without it passes null to the service. Spring builds the
	 * Pageable from the page, size and sort query parameters.
	 */
	@GetMapping("/{entidade}/{exercicio}/{idComunicado}")
	public ResponseEntity<Page<ComunicadoCadastroDto>> searchComunicadoCadastro(@PathVariable Long entidade,
			@PathVariable Long exercicio, @PathVariable Long idComunicado,
			@RequestParam(value = "search", required = false) String search, Pageable pageable) {
		return ResponseEntity.ok(comunicadoCadastroService.findByRsqlComunicadoCadastro(entidade, exercicio,
				idComunicado, search, pageable));
	}

	/**
	 * A PUT with no request body; the DTO the service returns becomes the response body.
	 */
	@PutMapping(value = "/{entidade}/{exercicio}/{idComunicado}/{sequencia}/cancelar")
	public ResponseEntity<ComunicadoCadastroDto> cancelaComunicadoCadastro(@PathVariable Long entidade,
			@PathVariable Long exercicio, @PathVariable Long idComunicado, @PathVariable Long sequencia) {
		return ResponseEntity
				.ok(comunicadoCadastroService.cancelaComunicadoCadastro(entidade, exercicio, idComunicado, sequencia));
	}

	@PutMapping(value = "/{entidade}/{exercicio}/{idComunicado}/{sequencia}/valida-endereco")
	public ResponseEntity<ComunicadoCadastroDto> validateEnderecoNotificacao(@PathVariable Long entidade,
			@PathVariable Long exercicio, @PathVariable Long idComunicado, @PathVariable Long sequencia) {
		return ResponseEntity
				.ok(comunicadoCadastroService.validateEnderecoNotificacao(entidade, exercicio, idComunicado, sequencia));
	}

	/**
	 * The method returns void because it writes the PDF bytes straight into the servlet response
	 * as comunicado.pdf. An IOException raised while writing propagates to Spring.
	 */
	@GetMapping(value = "/{entidade}/{exercicio}/{idComunicado}/{sequencia}/imprimir")
	public void print(@PathVariable Long entidade, @PathVariable Long exercicio, @PathVariable Long idComunicado,
			@PathVariable Long sequencia, HttpServletResponse response) throws IOException {
		byte[] file = comunicadoCadastroService.print(entidade, exercicio, idComunicado, sequencia);
		ResponseUtils.writePdfToResponse(response, file, "comunicado.pdf");
	}
}
