/*
 * Adds one DELETE endpoint under /api/documentos-itens-divida-ativa, next to the CRUD operations
 * inherited from CrudResource, that unlinks a debt-certificate item through
 * DocumentoItemDividaAtivaService. The request values are bound into DeleteCDAItemDTO and
 * validated. The DTO is then passed unchanged to removerVinculo, and the reply is 204 with no
 * body.
 */
package br.com.ralronex.tributos.resource.documento.cda;

import br.com.ralronex.core.resource.support.CrudResource;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.dto.documento.cda.DeleteCDAItemDTO;
import br.com.ralronex.tributos.service.DocumentoItemDividaAtivaService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * {@link RestController} para expor as operações de consumo do
 * {@link DocumentoItemDividaAtivaService}.
 */
@RestController
@RequestMapping(value = "/api/documentos-itens-divida-ativa")
public class DocumentoItemDividaAtivaResource extends CrudResource<DocumentoItemDividaAtiva, DocumentoItemDividaAtivaId> {
		
	private final DocumentoItemDividaAtivaService documentoItemDividaAtivaService;
	
	public DocumentoItemDividaAtivaResource(DocumentoItemDividaAtivaService documentoItemDividaAtivaService) {
		this.documentoItemDividaAtivaService = documentoItemDividaAtivaService;
	}

	@DeleteMapping
	public ResponseEntity<Void> deleteDetalheByParcelaAndIdItem(@Valid DeleteCDAItemDTO dto) {
		documentoItemDividaAtivaService.removerVinculo(dto);
		return ResponseEntity.noContent().build();
	}

}
