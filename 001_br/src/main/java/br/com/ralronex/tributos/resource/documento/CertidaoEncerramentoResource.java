/*
 * Produces the closure certificate in two steps. The valores-iniciais POST returns a pre-filled
 * DocumentoGenericoDTO from CertidaoEncerramentoService. The root POST saves the validated form,
 * fetches the PDF address and answers with an ImpressaoDTO. Only the two injected services are
 * held, so requests share no state.
 */
package br.com.ralronex.tributos.resource.documento;

import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.documento.CertidaoEncerramentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/certidao-encerramento")
@RestController
public class CertidaoEncerramentoResource {

    private final CertidaoEncerramentoService certidaoEncerramentoService;

    private final AisePdfService aisePdfService;

    public CertidaoEncerramentoResource(CertidaoEncerramentoService certidaoEncerramentoService, AisePdfService aisePdfService) {
        this.certidaoEncerramentoService = certidaoEncerramentoService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO){
        return ResponseEntity.ok(certidaoEncerramentoService.getInitialValues(documentoSearchInitialValuesDTO));
    }
    
    @PostMapping()
    public ResponseEntity<ImpressaoDTO> buildCertidaoEncerramento(@RequestBody @Valid DocumentoGenericoDTO geracaoDocumentoDto){
    	// Saving has to come first: fetchDocumento reads documento, tipoDocumento and exercicio
    	// from the DTO the service returns.
    	DocumentoDTO dto = certidaoEncerramentoService.save(geracaoDocumentoDto);
    	dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));
        // Only the saved id and the URL just stored on the DTO are sent back; its other fields
        // stay on the server.
        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }
    
    
}
