/*
 * Generates the location license through AlvaraLocalizacaoService, which has its own
 * AlvaraLocalizacaoDTO, instead of going through DocumentoService with a type constant. The flow
 * is: validate the DTO, save it to obtain a DocumentoDTO, then ask AisePdfService for that
 * document's URL. The response is reduced to the document id and that URL.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.tributos.dto.AlvaraLocalizacaoDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.service.AlvaraLocalizacaoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/alvara-localizacao")
public class AlvaraLocalizacaoResource {

    private final AlvaraLocalizacaoService alvaraLocalizacaoService;
    private final AisePdfService aisePdfService;

    public AlvaraLocalizacaoResource(AlvaraLocalizacaoService alvaraLocalizacaoService, AisePdfService aisePdfService) {
        this.alvaraLocalizacaoService = alvaraLocalizacaoService;
        this.aisePdfService = aisePdfService;
    }

    @PostMapping("/valores-iniciais")
    public ResponseEntity<AlvaraLocalizacaoDTO> getInitialValues(@RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        // Returns a prefilled AlvaraLocalizacaoDTO that a client can edit and post back to the
        // save endpoint.
        return ResponseEntity.ok(alvaraLocalizacaoService.getInitialValues(documentoSearchInitialValuesDTO));
    }

    @PostMapping
    public ResponseEntity<ImpressaoDTO> save(@RequestBody @Valid AlvaraLocalizacaoDTO geracaoDocumentoDto) {
        // save must run first, because its DocumentoDTO supplies the documento, tipoDocumento and
        // exercicio values used to fetch the PDF location.
        DocumentoDTO documentoDTO = alvaraLocalizacaoService.save(geracaoDocumentoDto);
        documentoDTO.setUrl(aisePdfService.fetchDocumento(documentoDTO.getDocumento(), documentoDTO.getTipoDocumento(), documentoDTO.getExercicio()));

        return ResponseEntity.ok(ImpressaoDTO.from(documentoDTO.getId(), documentoDTO.getUrl()));
    }

}
