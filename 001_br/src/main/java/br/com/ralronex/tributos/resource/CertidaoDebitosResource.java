/*
 * Exposes REST endpoints that issue debt certificates either for a taxpayer (contribuinte) or for
 * a municipal register (cadastro). Each kind has one call that asks DocumentoService for initial
 * form values under its own TipoDocumentoEnum, and one that generates the certificate. Generation
 * takes two steps: CertidaoDebitosService builds the DocumentoDTO, then AisePdfService resolves
 * the URL of its PDF. Only the document id and that URL go back to the caller.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.CertidaoDebitosService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/certidao-debitos")
public class CertidaoDebitosResource {

    private final CertidaoDebitosService certidaoDebitosService;
    private final AisePdfService aisePdfService;
    private final DocumentoService documentoService;

    public CertidaoDebitosResource(CertidaoDebitosService certidaoDebitosService, AisePdfService aisePdfService, DocumentoService documentoService) {
        this.certidaoDebitosService = certidaoDebitosService;
        this.aisePdfService = aisePdfService;
        this.documentoService = documentoService;
    }

    @PostMapping("/contribuinte/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValuesContribuinte(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return ResponseEntity.ok(documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.CERTIDAO_CONTRIBUINTE));
    }

    /**
     * Same lookup as the contribuinte variant; only the document type passed here tells the two
     * apart.
     */
    @PostMapping("/cadastro/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValuesCadastro(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return ResponseEntity.ok(documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.CERTIDAO_CADASTRO_MUNICIPAL));
    }

    @PostMapping("/contribuinte")
    public ResponseEntity<ImpressaoDTO> geraCertidaoPorContribuinte(@RequestBody @Valid DocumentoGenericoDTO documentoGenericoDTO) {
        final DocumentoDTO dto = certidaoDebitosService.geraCertidaoPorContribuinte(documentoGenericoDTO);

        // The URL can only be fetched after generation, because it is looked up from the number,
        // type and exercício that the service has just filled into the DTO.
        final var urlDocumentoGerado = aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio());
        // Storing the URL on the DTO matters because the response below reads it back through
        // getUrl rather than from the local variable.
        dto.setUrl(urlDocumentoGerado);

        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }

    @PostMapping("/cadastro")
    public ResponseEntity<ImpressaoDTO> geraCertidaoPorCadastro(@RequestBody @Valid DocumentoGenericoDTO documentoGenericoDTO) {
        // Same two-step flow as the contribuinte endpoint, with the certificate built for a
        // cadastro instead.
        final DocumentoDTO dto = certidaoDebitosService.geraCertidaoPorCadastro(documentoGenericoDTO);

        final var urlDocumentoGerado = aisePdfService.fetchDocumento(dto.getDocumento(), dto.getTipoDocumento(), dto.getExercicio());
        dto.setUrl(urlDocumentoGerado);

        return ResponseEntity.ok(ImpressaoDTO.from(dto.getId(), dto.getUrl()));
    }

}
