/*
 * Handles document endpoints: authenticity check by validation code, listing and search, printing,
 * cancellation, generation, and initial values for a generation form. Generation chains three
 * steps. DocumentoService creates the document, AisePdfService resolves its print URL from number,
 * type and exercise, and HistoricoAtendimentoService records the action. The response then pairs
 * the new id with that URL. Printing an existing document skips DocumentoService and calls
 * AisePdfService with the caller's three values.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;
import br.com.ralronex.tributos.dto.DocumentoAutenticadoDTO;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.enums.TipoAcaoAtendimento;
import br.com.ralronex.tributos.params.CadastroGeralParams;
import br.com.ralronex.tributos.repository.BoletoRepository;
import br.com.ralronex.tributos.repository.projections.DocumentoProjection;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.HistoricoAtendimentoService;
import br.com.ralronex.tributos.service.ParcelamentoService;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;

import org.apache.commons.lang3.RegExUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/documentos")
public class DocumentoResource extends ReadOnlyResource<Documento, Long> {

    private final DocumentoService documentoService;
    /**
     * Repository queried from the controller itself, used only for the bloqueto branch of the
     * authenticity check.
     */
    private final BoletoRepository bloquetoRepository;
    private final ParcelamentoService parcelamentoService;
    private final AisePdfService aisePdfService;
    private final HistoricoAtendimentoService historicoAtendimentoService;

    public DocumentoResource(DocumentoService documentoService, BoletoRepository bloquetoRepository,
                             ParcelamentoService parcelamentoService, AisePdfService aisePdfService,
                             HistoricoAtendimentoService historicoAtendimentoService) {
        this.documentoService = documentoService;
        this.bloquetoRepository = bloquetoRepository;
        this.parcelamentoService = parcelamentoService;
        this.aisePdfService = aisePdfService;
        this.historicoAtendimentoService = historicoAtendimentoService;
    }

    /**
     * Tries three sources in a fixed order: documents, then bloquetos, then parcelamentos. It
     * returns the first match converted to DocumentoAutenticadoDTO, so a code found in an earlier
     * source hides any later one. If none matches, it throws RestException.notFound().
     */
    @GetMapping("/autenticidade/{codigovalidacao}")
    public ResponseEntity<DocumentoAutenticadoDTO> getAutenticidade(@PathVariable("codigovalidacao") String payload) {

        // Every dot is removed before lookup, so a code typed with separators such as "AB.12.C" is
        // searched as "AB12C".
        String codigo = RegExUtils.replaceAll(payload, "\\.", "");

        Documento documento = this.documentoService.getDocumentoByCodigoValidacao(codigo);
        if (Objects.nonNull(documento)) {
            return ResponseEntity.ok().body(documento.toDocumentoAutenticadoDTO());
        }

        Bloqueto bloqueto = this.bloquetoRepository.findByCodigoValidacao(codigo);
        if (Objects.nonNull(bloqueto)) {
            return ResponseEntity.ok().body(bloqueto.toDocumentoAutenticadoDTO());
        }

        Parcelamento parcelamento = this.parcelamentoService.findByCodigoValidacao(codigo);
        if (Objects.nonNull(parcelamento)) {
            return ResponseEntity.ok().body(parcelamento.toDocumentoAutenticadoDTO());
        }

        throw RestException.notFound();
    }

    /**
     * This mapping is chosen only when both the tipoCadastro and cadastroGeral query parameters
     * are present; both are bound into CadastroGeralParams.
     */
    @GetMapping(params = {"tipoCadastro", "cadastroGeral"})
    public ResponseEntity<List<DocumentoProjection>> getListDocumentos(CadastroGeralParams params) {
        final var listDto = this.loadListDocumentoDTO(params.getTipoCadastro(), params.getCadastroGeral());
        return ResponseEntity.ok().body(listDto);
    }

    /**
     * A null list from the service becomes 404, while an empty list is still returned as 200 with
     * [].
     */
    private List<DocumentoProjection> loadListDocumentoDTO(TipoCadastro tipoCadastro, final Long cadastroGeral) {
        final var listDto = this.documentoService.getListDocumentoDTO(tipoCadastro, cadastroGeral);
        return Optional.ofNullable(listDto)
                .orElseThrow(RestException::notFound);
    }

    /**
     * search is optional and passed on unchanged; unlike the petition listing, no type filter is
     * added here.
     */
    @GetMapping("/search")
    public ResponseEntity<Page<DocumentoDTO>> findAllDocumentos(@RequestParam Optional<String> search, final Pageable page) {
        return ResponseEntity.ok(this.documentoService.getDocumentos(search, page));
    }

    @GetMapping("/cpf-cnpj/{cpfCnpj}")
    public ResponseEntity<Page<DocumentoDTO>> findDocumentosValidosByCpfCnpj(@PathVariable("cpfCnpj") String cpfCnpj,
                                                                             @RequestParam Optional<String> search, Pageable pageable) {
        // Validity is judged against today's date on the server, taken in the JVM default time
        // zone.
        return ResponseEntity.ok(documentoService.findAllDocumentoByCpfCnpj(cpfCnpj, LocalDate.now(), search, pageable));
    }

    /**
     * All three parameters are required, and the response wraps whatever AisePdfService returns
     * for that document.
     */
    @GetMapping("/imprimir")
    public ResponseEntity<ImpressaoDTO> imprimirDocumento(@RequestParam("numeroDocumento") Long numeroDocumento,
                                                          @RequestParam("tipoDocumento") Long tipoDocumento,
                                                          @RequestParam("exercicio") Long exercicio) {
        var result = ImpressaoDTO.from(this.aisePdfService.fetchDocumento(numeroDocumento, tipoDocumento, exercicio));
        return ResponseEntity.ok(result);
    }

    @GetMapping("/documento-resumo/{id}")
    public ResponseEntity<DocumentoDTO> findDocumentoById(@PathVariable("id") Long id) {
        return ResponseEntity.ok(this.documentoService.findDocumentoById(id));
    }

    /**
     * The service returns the cancelled entity, which is converted to a DTO here.
     */
    @PutMapping("/{id}/cancelar")
    public ResponseEntity<DocumentoDTO> cancelarDocumento(@PathVariable("id") Long id,
                                                          @RequestBody CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {

        Documento documento = this.documentoService.cancelarDocumento(id, cancelamentoDocumentoDTO);
        return ResponseEntity.ok(DocumentoDTO.from(documento));
    }

    /**
     * The path value is mapped to TipoDocumentoEnum, and the body is bean-validated before the
     * service runs.
     */
    @PostMapping("/{tipoDocumento}/gerar")
    public ResponseEntity<ImpressaoDTO> gerar(@PathVariable("tipoDocumento") Long tipoDocumento,
                                              @RequestBody @Valid DocumentoGenericoDTO documentoGenericoDTO) {

        final var documentoDTO = this.documentoService.gerar(documentoGenericoDTO, TipoDocumentoEnum.fromValue(tipoDocumento));

        // The print URL uses the number, type and exercise of the document just generated, not
        // values from the request.
        final var urlImpressao = this.aisePdfService.fetchDocumento(
                documentoDTO.getDocumento(),
                documentoDTO.getTipoDocumento(),
                documentoDTO.getExercicio());

        // History is written only after generation and URL lookup return normally; if either
        // throws, this call is never reached.
        this.historicoAtendimentoService.createHistoricoAtendimento(
                String.format("Documento tipo %s numero %s/%s gerado.",
                        documentoDTO.getTipoDocumento(),
                        documentoDTO.getDocumento(),
                        documentoDTO.getExercicio()),
                TipoAcaoAtendimento.GERACAO_DOCUMENTO);

        return ResponseEntity.ok(ImpressaoDTO.from(documentoDTO.getId(), urlImpressao));
    }

    /**
     * Takes its criteria as a JSON body and returns a DocumentoGenericoDTO filled by the service,
     * the same type that /gerar accepts.
     */
    @PostMapping("/{tipoDocumento}/valores-iniciais")
    public ResponseEntity<DocumentoGenericoDTO> getInitialValuesCadastro(@PathVariable("tipoDocumento") Long tipoDocumento,
                                                                         @RequestBody DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO) {
        return ResponseEntity.ok(this.documentoService.getInitialValues(documentoSearchInitialValuesDTO, TipoDocumentoEnum.fromValue(tipoDocumento)));
    }
}
