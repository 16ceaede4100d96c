/*
 * Generates the taxi permit through the shared DocumentoService, with the type fixed to
 * ALVARA_TAXI for both initial values and generation. Generation fills a DocumentoDTO, then
 * AisePdfService resolves the URL of the printable file from that DTO's documento, tipoDocumento
 * and exercicio. The client receives only the id and URL.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/alvara-taxi")
public class AlvaraTaxiResource {

    private final AisePdfService aisePdfService;
    private final DocumentoService documentoService;

    public AlvaraTaxiResource(AisePdfService aisePdfService, DocumentoService documentoService) {
        this.aisePdfService = aisePdfService;
        this.documentoService = documentoService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        // The type constant decides which defaults DocumentoService returns for the given search
        // criteria.
        return ResponseEntity.ok(documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.ALVARA_TAXI));
    }

    @PostMapping
    public ResponseEntity<ImpressaoDTO> gerar(@RequestBody @Valid DocumentoGenericoDTO documentoGenericoDTO) {

        // The fetch depends on the fields that gerar sets on this DTO, so the two calls cannot be
        // reordered.
        final DocumentoDTO dto = documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.ALVARA_TAXI);
        dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));

        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }

}
