/*
 * Reads and updates document type settings through DocumentoTipoService. Its queries cover RSQL
 * search, the types allowed for a cadastro type, and the cadastro types that can issue a given
 * document type. The unpaged RSQL search returns DocumentoTipo entities and the tipos-cadastro
 * lookup returns TipoCadastro objects; the other endpoints answer with DocumentoTipoDTO.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.DocumentoTipoDTO;
import br.com.ralronex.tributos.service.DocumentoTipoService;

import java.util.List;
import java.util.Optional;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/documentos-tipos")
public class DocumentoTipoResource {

	private final DocumentoTipoService documentoTipoService;

	public DocumentoTipoResource(DocumentoTipoService documentoTipoService) {
		this.documentoTipoService = documentoTipoService;
	}

	/**
	 * search is optional and handed to the service still wrapped in Optional.
	 */
	@GetMapping
	public ResponseEntity<List<DocumentoTipo>> findByRsql(@RequestParam Optional<String> search) {

		return ResponseEntity.ok(this.documentoTipoService.findByRsql(search));
	}

	/**
	 * Here search is required; each entity on the page is converted with DocumentoTipoDTO::of, and
	 * the paging metadata is kept.
	 */
	@GetMapping("/search")
	public ResponseEntity<Page<DocumentoTipoDTO>> findByRsqlPaged(@RequestParam String search, Pageable pageable) {

		return ResponseEntity.ok(this.documentoTipoService.findByRsqlPaged(search, pageable).map(DocumentoTipoDTO::of));
	}

	/**
	 * The query parameter is spelled with a hyphen, tipo-cadastro, and clients must use that exact
	 * name.
	 */
	@GetMapping("/permitidos")
	public ResponseEntity<List<DocumentoTipoDTO>> findPermitidos(@RequestParam("tipo-cadastro") Long tipoCadastro) {

		return ResponseEntity.ok(this.documentoTipoService.findPermitidos(tipoCadastro));
	}

	@GetMapping("/{tipoDocumento}/tipos-cadastro")
	public ResponseEntity<List<TipoCadastro>> findTiposCadastroDisponiveisEmissao(@PathVariable("tipoDocumento") Long tipoDocumento) {

		return ResponseEntity.ok(this.documentoTipoService.findTiposCadastroDisponiveisEmissao(tipoDocumento));
	}

	@GetMapping("/{id}")
	public ResponseEntity<DocumentoTipoDTO> findById(@PathVariable Long id) {

		return ResponseEntity.ok(this.documentoTipoService.findByTipoDocumento(id));
	}

	/**
	 * The body is bean-validated, and the path id and body go separately to update, whose returned
	 * entity is converted back to a DTO.
	 */
	@PutMapping("/{id}")
	public ResponseEntity<DocumentoTipoDTO> atualizar(@PathVariable Long id, @RequestBody @Valid DocumentoTipoDTO documentoTipo) {

		return ResponseEntity.ok(DocumentoTipoDTO.of(this.documentoTipoService.update(id, documentoTipo)));
	}
}
