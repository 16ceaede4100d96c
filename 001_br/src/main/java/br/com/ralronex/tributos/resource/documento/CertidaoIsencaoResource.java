/*
 * Handles the exemption certificate. One POST returns form defaults from CertidaoIsencaoService.
 * The other validates and saves the submitted form, then resolves the PDF address through the PDF
 * service. It returns the record's id with that address as an ImpressaoDTO.
 */
package br.com.ralronex.tributos.resource.documento;

import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.documento.CertidaoIsencaoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/certidao-isencao")
@RestController
public class CertidaoIsencaoResource {

    private final CertidaoIsencaoService certidaoIsencaoService;

    private final AisePdfService aisePdfService;

    public CertidaoIsencaoResource(CertidaoIsencaoService certidaoIsencaoService, AisePdfService aisePdfService) {
        this.certidaoIsencaoService = certidaoIsencaoService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO){
        // No @Valid on this body, unlike the save route, so incomplete search values reach the
        // service unchecked.
        return ResponseEntity.ok(certidaoIsencaoService.getInitialValues(documentoSearchInitialValuesDTO));
    }

    @PostMapping()
    public ResponseEntity<ImpressaoDTO> save(@RequestBody @Valid DocumentoGenericoDTO geracaoDocumentoDto){
        // The PDF lookup depends on identifiers the saved DTO carries, so the service call must
        // precede fetchDocumento.
        DocumentoDTO dto = certidaoIsencaoService.save(geracaoDocumentoDto);
        dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));
        // The response exposes only the id and the freshly set URL, not the full saved document.
        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }
}
