/*
 * Issues a certificate through two POST calls. One returns pre-filled form values from
 * CertidaoCadastroDesatualizadoService. The other saves the completed form and returns where its
 * PDF can be fetched. The save path must run in order, because the PDF lookup needs values that
 * exist only after the service has saved the record.
 */
package br.com.ralronex.tributos.resource.documento;

import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.documento.CertidaoCadastroDesatualizadoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/certidao-cadastro-desatualizado")
@RestController
public class CertidaoCadastroDesatualizadoResource {

    private final CertidaoCadastroDesatualizadoService certidaoCadastroDesatualizadoService;

    private final AisePdfService aisePdfService;

    public CertidaoCadastroDesatualizadoResource(CertidaoCadastroDesatualizadoService certidaoCadastroDesatualizadoService, AisePdfService aisePdfService) {
        this.certidaoCadastroDesatualizadoService = certidaoCadastroDesatualizadoService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO){
        // The body carries no @Valid here, so any checks on the search values are left to the
        // service.
        return ResponseEntity.ok(certidaoCadastroDesatualizadoService.getInitialValues(documentoSearchInitialValuesDTO));
    }

    @PostMapping()
    public ResponseEntity<ImpressaoDTO> buildCertidaoEncerramento(@RequestBody @Valid DocumentoGenericoDTO geracaoDocumentoDto){
        // By this point @Valid has already turned away a form that breaks its constraints. The
        // returned DTO supplies documento, tipoDocumento and exercicio for fetchDocumento. setUrl
        // stores the fetched address so the response can be built from the id and url.
        DocumentoDTO dto = certidaoCadastroDesatualizadoService.save(geracaoDocumentoDto);
        dto.setUrl(aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio()));
        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }


}
