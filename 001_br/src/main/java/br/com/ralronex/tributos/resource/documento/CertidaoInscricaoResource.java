/*
 * Generates the registration certificate. The valores-iniciais POST returns starting values from
 * CertidaoInscricaoService, and the root POST persists the validated form, then asks the PDF
 * service for the document's address. The reply is an ImpressaoDTO holding the new record's id and
 * that address.
 */
package br.com.ralronex.tributos.resource.documento;

import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.documento.CertidaoInscricaoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/certidao-inscricao")
@RestController
public class CertidaoInscricaoResource {

    private final CertidaoInscricaoService certidaoInscricaoService;

    private final AisePdfService aisePdfService;

    public CertidaoInscricaoResource(CertidaoInscricaoService certidaoInscricaoService, AisePdfService aisePdfService) {
        this.certidaoInscricaoService = certidaoInscricaoService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return ResponseEntity.ok(certidaoInscricaoService.getInitialValues(documentoSearchInitialValuesDTO));
    }

    @PostMapping()
    public ResponseEntity<ImpressaoDTO> buildCertidaoEncerramento(@RequestBody @Valid DocumentoGenericoDTO geracaoDocumentoDto) {
        // The save result is the only source of documento, tipoDocumento and exercicio for
        // fetchDocumento, so this order cannot be swapped.
        DocumentoDTO dto = certidaoInscricaoService.save(geracaoDocumentoDto);
        dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));
        // ImpressaoDTO.from gets the id and the URL set just above; if setUrl were skipped, the
        // response would carry whatever url the saved DTO already held.
        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }

}
