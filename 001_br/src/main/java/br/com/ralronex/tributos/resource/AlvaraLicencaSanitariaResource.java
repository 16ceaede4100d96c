/*
 * Generates the sanitary license document in two steps. DocumentoService first builds the document
 * with its type fixed to ALVARA_LICENCA_SANITARIA. AisePdfService then fetches a URL for the
 * printable file. The client gets only the document id and that URL. The initial-values endpoint
 * uses the same fixed type, so its defaults match what generation expects.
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
@RequestMapping("/api/alvara-licenca-sanitaria")
public class AlvaraLicencaSanitariaResource {

    private final AisePdfService aisePdfService;
    private final DocumentoService documentoService;

    public AlvaraLicencaSanitariaResource(AisePdfService aisePdfService, DocumentoService documentoService) {
        this.aisePdfService = aisePdfService;
        this.documentoService = documentoService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        // The request body carries only the search criteria; the document type is always supplied
        // here rather than by the client.
        return ResponseEntity.ok(documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.ALVARA_LICENCA_SANITARIA));
    }

    @PostMapping
    public ResponseEntity<ImpressaoDTO> gerar(@RequestBody @Valid DocumentoGenericoDTO documentoGenericoDTO) {

        // The fetch must come after gerar, because it needs the documento, tipoDocumento and
        // exercicio values that gerar fills in.
        final DocumentoDTO dto = documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.ALVARA_LICENCA_SANITARIA);
        // The URL is stored on the DTO and then read back, so the id and URL in the response both
        // come from the same object.
        dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));

        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }
}
