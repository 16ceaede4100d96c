/*
 * Exposes property registrations over REST under /api/cadastro-imobiliario and passes most
 * requests to CadastroImobiliarioService. Reads of past states and change history go to
 * AuditService, which takes the entity class and id. The printable summary is built by
 * ImpressaoEspelhoCadastrosService and handed to RelatorioResource, which writes it to the servlet
 * response. The controller keeps no state of its own besides these four injected collaborators.
 */
package br.com.ralronex.tributos.resource;

import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.audit.AuditService;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSituacao;
import br.com.ralronex.tributos.domain.relatorio.RelatorioSistema;
import br.com.ralronex.tributos.dto.AdvancedSearchItemDTO;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioCopiaDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioEnderecoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioRowDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioUnificacaoDTO;
import br.com.ralronex.tributos.service.CadastroImobiliarioService;
import br.com.ralronex.tributos.service.ImpressaoEspelhoCadastrosService;
import br.com.ralronex.tributos.util.DateUtils;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cadastro-imobiliario")
public class CadastroImobiliarioResource {

    private final CadastroImobiliarioService cadastroImobiliarioService;
    /**
     * Another controller, used here only so its generic report printing can write the summary into
     * this request's response.
     */
    private final RelatorioResource relatorioResource;
    private final ImpressaoEspelhoCadastrosService impressaoEspelhoCadastrosService;
    private final AuditService auditService;

    public CadastroImobiliarioResource(CadastroImobiliarioService cadastroImobiliarioService, RelatorioResource relatorioResource, ImpressaoEspelhoCadastrosService impressaoEspelhoCadastrosService, AuditService auditService) {
        this.cadastroImobiliarioService = cadastroImobiliarioService;
        this.relatorioResource = relatorioResource;
        this.impressaoEspelhoCadastrosService = impressaoEspelhoCadastrosService;
        this.auditService = auditService;
    }

    @GetMapping(
            path = "/imprimir-espelho",
            params = {"cadastroGeral"}
    )
    public void imprimirEspelho(@RequestParam("cadastroGeral") Long cadastroGeral, HttpServletResponse response) throws IOException {
        // The report is fixed to the full property registration layout and to type IMOBILIARIO;
        // only the registration number varies between calls.
        ImprimirRelatorioDTO imprimirRelatorioDTO = impressaoEspelhoCadastrosService.buildImpressaoEspelhoDTO(RelatorioSistema.CADASTRO_IMOBILIARIO_COMPLETO.getId(), TipoCadastro.IMOBILIARIO, cadastroGeral) ;
        // The method returns void, so the report bytes reach the client only through what
        // imprimirRelatorioGenerico writes to the response.
        relatorioResource.imprimirRelatorioGenerico(imprimirRelatorioDTO, response);
    }

    @PostMapping("/search")
    public ResponseEntity<CadastroSearchDTO<CadastroImobiliarioRowDTO>> searchCadastrosImobiliarios(@RequestBody CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
        return ResponseEntity.ok(cadastroImobiliarioService.searchCadastrosImobiliarios(searchParams, pageable));
    }

    @PostMapping("/advanced-search")
    public ResponseEntity<CadastroSearchDTO<CadastroImobiliarioRowDTO>> advancedSearchCadastrosImobiliarios(Pageable pageable,
                                                                                                            @RequestBody List<AdvancedSearchItemDTO> searchParams) {
        // The body is a list of search criteria, and paging comes from the query string.
        return ResponseEntity.ok(cadastroImobiliarioService.advancedSearchCadastros(searchParams, pageable));
    }

    @PostMapping
    public ResponseEntity<CadastroImobiliarioDTO> save(@RequestBody CadastroImobiliarioDTO cadastroImobiliarioDTO) {
        // The flag TRUE marks a new record, while update passes FALSE to the same saveDTO; the
        // Location header is built from an empty URI.
        return ResponseEntity.created(URI.create("")).body(cadastroImobiliarioService.saveDTO(cadastroImobiliarioDTO, Boolean.TRUE));
    }

    @PutMapping("/{id}")
    public ResponseEntity<CadastroImobiliarioDTO> update(@RequestBody CadastroImobiliarioDTO cadastroImobiliarioDTO) {
        return ResponseEntity.ok(cadastroImobiliarioService.saveDTO(cadastroImobiliarioDTO, Boolean.FALSE));
    }

    @GetMapping("/{id}")
    public ResponseEntity<CadastroImobiliarioDTO> findById(@PathVariable Long id) {
        // A missing record raises EloValidationException, not RestException.notFound, so the
        // status returned depends on how that exception is handled.
        CadastroImobiliario found = cadastroImobiliarioService.findById(id).orElseThrow(() -> new EloValidationException("Cadastro imobiliário não encontrado"));
        return ResponseEntity.ok(cadastroImobiliarioService.loadDTO(found));
    }

    @GetMapping("/sequence")
    public ResponseEntity<Long> getSequence() {
        // Passes null to the service, which returns the registration number from its sequence.
        return ResponseEntity.ok(cadastroImobiliarioService.validateAndGetCadastroGeralSequence(null));
    }

    @GetMapping("/findall")
    public ResponseEntity<Page<CadastroImobiliario>> findAll(@RequestParam(value = "search", required = false) String search, Pageable pageable) {
        Page<CadastroImobiliario> found = cadastroImobiliarioService.findByRsql(search, pageable);
        return ResponseEntity.ok(found);
    }

    @GetMapping("/{id}/por-data")
    public ResponseEntity<CadastroImobiliarioDTO> findByIdAtDate(@PathVariable Long id,
                                                                 @RequestParam("referenceDate")
                                                                 @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime date) {
        CadastroImobiliario found = auditService.getRecordAtDate(CadastroImobiliario.class, id, date);
        // A null from the audit lookup means no recorded state at that moment, so the 404 message
        // names the id and the date in Brazilian format.
        if(Objects.isNull(found)) {
            throw RestException.notFound(String.format("Não foi possível encontrar dados para o cadastro imobiliário %d na data %s.", id, DateUtils.localDateTimeToStringFormatoBrasileiro(date)));
        }
        // The historical entity is turned into a DTO with fromComRespostaAgrupada, unlike
        // findById, which uses the service's loadDTO.
        return ResponseEntity.ok(CadastroImobiliarioDTO.fromComRespostaAgrupada(found));
    }

    @GetMapping("/{id}/historico")
    public ResponseEntity<Page<ChangeWithRevision>> getLog(@PathVariable("id") Long id,
                                                           @RequestParam(value = "search", required = false) String search,
                                                                Pageable pageable) {
        // Returns one page of audit revisions for this entity id, optionally filtered by search.
        return ResponseEntity.ok(auditService.getRevisionForEntity(CadastroImobiliario.class, id, search, pageable));
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<CadastroImobiliarioRowDTO> getResumo(@PathVariable("id") Long id) {
        // The entity is mapped to its summary row, and a missing id becomes a 404 with the id in
        // the message.
        return ResponseEntity.ok(cadastroImobiliarioService.findById(id)
                .map(CadastroImobiliarioRowDTO::from)
                .orElseThrow(() -> RestException.notFound(String.format("Não foi possível encontrar o cadastro imobiliário com id %d.", id))));
    }

    @GetMapping("/dados-endereco/{cadastroGeralImobiliario}")
    public ResponseEntity<CadastroImobiliarioEnderecoDTO> getEnderecoByCadastroImobiliario(@PathVariable Long cadastroGeralImobiliario) {
        return ResponseEntity.ok(cadastroImobiliarioService.getEnderecoByCadastroImobiliario(cadastroGeralImobiliario));
    }

    @GetMapping("/{id}/situacoes")
    public ResponseEntity<List<CadastroImobiliarioSituacao>> getSituacoes(@PathVariable Long id) {
        return ResponseEntity.ok(cadastroImobiliarioService.getSituacoes(id));
    }

    @PostMapping("/{id}/situacoes")
    public ResponseEntity<List<CadastroImobiliarioSituacao>> createSituacao(@RequestBody CadastroImobiliarioSituacao situacao,
                                                                            @PathVariable Long id) {
        // The path id and the situation from the body are passed to createSituacao, and the list
        // it returns goes back with 200.
        return ResponseEntity.ok(cadastroImobiliarioService.createSituacao(id, situacao));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteEntityById(@PathVariable Long id) {
        cadastroImobiliarioService.deleteById(id);
        // On success the answer is 204 No Content.
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/copiar")
    public ResponseEntity<CadastroImobiliarioDTO> copiar(@PathVariable Long id,
                                                         @RequestBody CadastroImobiliarioCopiaDTO cadastroCopia) {
        // The body describes the copy; the id names the source record, and the resulting DTO is
        // returned with 200.
        return ResponseEntity.ok(cadastroImobiliarioService.copiar(id, cadastroCopia));
    }

    @GetMapping("/{idCadastro}/imoveis-para-unificacao")
    public ResponseEntity<List<CadastroImobiliarioUnificacaoDTO>> findCadastrosAptosUnificacao(@PathVariable Long idCadastro) {
        // Lists the property registrations the service finds eligible for unification with the
        // given one.
        return ResponseEntity.ok(cadastroImobiliarioService.findImobiliariosElegiveisUnificacao(idCadastro));
    }
}
