package br.com.ralronex.tributos.resource;

import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.resource.support.ReadOnlyResource;
import br.com.ralronex.tributos.audit.AuditService;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.relatorio.RelatorioSistema;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioAlteracaoCadastralDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioRowDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioSituacaoDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.ContratoSocialDTO;
import br.com.ralronex.tributos.dto.ContratoSocialPessoaDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.mobile.CadastroMobiliarioMobileDTO;
import br.com.ralronex.tributos.service.CadastroMobiliarioService;
import br.com.ralronex.tributos.service.ContratoSocialPessoaService;
import br.com.ralronex.tributos.service.ImpressaoEspelhoCadastrosService;
import br.com.ralronex.tributos.util.DateUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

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

/**
 * The class extends ReadOnlyResource typed on CadastroMobiliario with Long ids. Every write
 * declared here goes through CadastroMobiliarioService, and the lookups by date and history go
 * through AuditService.
 */
@RestController
@RequestMapping("/api/cadastro-mobiliario")
public class CadastroMobiliarioResource extends ReadOnlyResource<CadastroMobiliario, Long> {

    private final CadastroMobiliarioService cadastroMobiliarioService;
    private final ContratoSocialPessoaService contratoSocialPessoaService;
    private final RelatorioResource relatorioResource;
    private final ImpressaoEspelhoCadastrosService impressaoEspelhoCadastrosService;
    private final AuditService auditService;

    public CadastroMobiliarioResource(CadastroMobiliarioService cadastroMobiliarioService, ContratoSocialPessoaService contratoSocialPessoaService,
                                      RelatorioResource relatorioResource, ImpressaoEspelhoCadastrosService impressaoEspelhoCadastrosService,
                                      AuditService auditService) {
        this.cadastroMobiliarioService = cadastroMobiliarioService;
        this.contratoSocialPessoaService = contratoSocialPessoaService;
        this.relatorioResource = relatorioResource;
        this.impressaoEspelhoCadastrosService = impressaoEspelhoCadastrosService;
        this.auditService = auditService;
    }

    /**
     * The response is built from the entity the service returns, not echoed from the request body.
     */
    @PostMapping("/alteracao-cadastral")
    public ResponseEntity<CadastroMobiliarioAlteracaoCadastralDTO> alterarCadastroMobiliario(@RequestBody CadastroMobiliarioAlteracaoCadastralDTO cadastroMobiliarioAlteracaoCadastralDTO) {
        CadastroMobiliario cadastroMobiliario = cadastroMobiliarioService.alteracaoCadastral(cadastroMobiliarioAlteracaoCadastralDTO);
        return ResponseEntity.ok().body(CadastroMobiliarioAlteracaoCadastralDTO.from(cadastroMobiliario));
    }

    /**
     * Metodo para criar uma busca por participantes no contrato social do cadastro informado
     *
     * @param cadastroGeral Id do cadastro geral que tera todos os Participantes no contrato Social de id <code>cadastroGeral</code>
     * @return Um objeto <code>ResponseEntity</code> com os Participantes do contrato social de seu cadastro
     */
    @GetMapping("/{cadastroGeral}/contrato-social/participantes")
    public ResponseEntity<List<ContratoSocialPessoaDTO>> findParticipantesUltimoContrato(@PathVariable("cadastroGeral") Long cadastroGeral) {
        return ResponseEntity.ok(contratoSocialPessoaService.findParticipantesUltimoContrato(cadastroGeral));
    }

    /**
     * Metodo para imprimir espelhos de cadastro mobiliario
     *
     * @param cadastroGeral Id do cadastro geral que tera sua impressao do espelho do cadastro mobiliario
     * @param response      de response para manipular o arquivo gerado
     * @throws IOException Em caso de erro ao escrever a resposta
     */
    @GetMapping(path = "/imprimir-espelho", params = {"cadastroGeral"})
    public void imprimirEspelho(@RequestParam("cadastroGeral") Long cadastroGeral,
                                HttpServletResponse response) throws IOException {
        // The report and cadastro type are fixed here: this endpoint always prints
        // CADASTRO_MOBILIARIO_COMPLETO for TipoCadastro.MOBILIARIO. Only the cadastro geral
        // varies.
        ImprimirRelatorioDTO imprimirRelatorioDTO = impressaoEspelhoCadastrosService.buildImpressaoEspelhoDTO(
                RelatorioSistema.CADASTRO_MOBILIARIO_COMPLETO.getId(), TipoCadastro.MOBILIARIO, cadastroGeral);
        // The report is written straight into the servlet response, which is why the method
        // returns void and declares IOException.
        relatorioResource.imprimirRelatorioGenerico(imprimirRelatorioDTO, response);
    }

    /**
     * GET and POST share /search and are told apart only by HTTP method. This one takes optional
     * nome and grupoAtividade, which arrive as null when omitted, and returns a page of mobile
     * DTOs.
     */
    @GetMapping("/search")
    public ResponseEntity<Page<CadastroMobiliarioMobileDTO>> searchCadastrosAtivosByNomeAndGrupoAtividade(
            @RequestParam(value = "nome", required = false) String nome,
            @RequestParam(value = "grupoAtividade", required = false) String grupoAtividade,
            Pageable pageable
    ) {
        return ResponseEntity.ok(cadastroMobiliarioService.searchCadastrosAtivosByNomeAndGrupoAtividade(nome, grupoAtividade, pageable));
    }

    /**
     * The POST variant takes its filters in the body. It answers with a CadastroSearchDTO rather
     * than a Spring Page.
     */
    @PostMapping("/search")
    public ResponseEntity<CadastroSearchDTO> searchCadastrosMobiliarios(@RequestBody CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
        return ResponseEntity.ok(cadastroMobiliarioService.searchCadastrosMobiliarios(searchParams, pageable));
    }

    @PostMapping
    public ResponseEntity<CadastroMobiliarioDTO> save(@Valid @RequestBody CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        return ResponseEntity.ok(cadastroMobiliarioService.save(cadastroMobiliarioDTO));
    }

    /**
     * The id comes from the path and is handed to the service separately from the validated body.
     */
    @PutMapping("/{id}")
    public ResponseEntity<CadastroMobiliarioDTO> update(@PathVariable Long id, @Valid @RequestBody CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        return ResponseEntity.ok(cadastroMobiliarioService.update(id, cadastroMobiliarioDTO));
    }

    /**
     * This is served under /find/{id} and answered by the service's DTO lookup, not by the audited
     * lookup used for dated queries.
     */
    @GetMapping("/find/{id}")
    public ResponseEntity<CadastroMobiliarioDTO> findCadastroMobiliarioById(@PathVariable Long id) {
        return ResponseEntity.ok(cadastroMobiliarioService.findCadastroMobiliarioDTO(id));
    }

    /**
     * Método auxiliar para busca de um cadastro em um momento no passado, idenificado por uma data
     *
     * @param id   ID do cadastro a ser procurado
     * @param date a data no passado na qual a busca está sendo realizada
     * @return Conteúdo do cadastro na data informada
     */
    @GetMapping("/{id}/por-data")
    public ResponseEntity<CadastroMobiliarioDTO> findByIdAtDate(@PathVariable Long id,
                                                                @RequestParam("referenceDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime date) {
        // A null result from getRecordAtDate becomes a 404. Its message shows the requested date
        // in Brazilian format, so the client sees which moment had no data.
        CadastroMobiliario found = auditService.getRecordAtDate(CadastroMobiliario.class, id, date);
        if (Objects.isNull(found))
            throw RestException.notFound(String.format("Não foi possível encontrar dados para o cadastro mobiliário %d na data %s.", id, DateUtils.localDateTimeToStringFormatoBrasileiro(date)));
        // The record found at the date is converted here with fromComRespostaAgrupada, not through
        // findCadastroMobiliarioDTO. The answer therefore comes from the audited record returned
        // above.
        return ResponseEntity.ok(CadastroMobiliarioDTO.fromComRespostaAgrupada(found));
    }

    /**
     * Método para listar todas as revisões de um registro de cadastro
     *
     * @param id       ID do cadastro para a listagem
     * @param search   Filtro opcional aplicado às revisões
     * @param pageable Informações adicionais de paginação
     * @return Lista de revisões do cadastro
     */
    @GetMapping("/{id}/historico")
    public ResponseEntity<Page<ChangeWithRevision>> getLog(@PathVariable("id") Long id, @RequestParam(value = "search", required = false) String search, Pageable pageable) {
        // search is null when the parameter is absent; the filter and paging are both handed to
        // AuditService.
        return ResponseEntity.ok(auditService.getRevisionForEntity(CadastroMobiliario.class, id, search, pageable));
    }

    @GetMapping("/{id}/resumo")
    public ResponseEntity<CadastroMobiliarioRowDTO> getResumo(@PathVariable("id") Long id) {
        // An empty Optional from findById becomes a 404 naming the id.
        return ResponseEntity.ok(cadastroMobiliarioService.findById(id)
                .map(CadastroMobiliarioRowDTO::from)
                .orElseThrow(() -> RestException.notFound(String.format("Não foi possível encontrar o cadastro mobiliário com id %d.", id))));
    }

    @GetMapping("/{id}/situacoes")
    public ResponseEntity<List<CadastroMobiliarioSituacaoDTO>> getSituacoes(@PathVariable Long id) {
        return ResponseEntity.ok(cadastroMobiliarioService.getSituacoes(id));
    }

    /**
     * This answers with a list, as returned by createSituacao, rather than echoing the single item
     * posted.
     */
    @PostMapping("/{id}/situacoes")
    public ResponseEntity<List<CadastroMobiliarioSituacaoDTO>> createSituacao(@PathVariable Long id,
                                                                              @RequestBody @Valid CadastroMobiliarioSituacaoDTO newSituacaoDTO) {
        return ResponseEntity.ok(cadastroMobiliarioService.createSituacao(id, newSituacaoDTO));
    }

    @GetMapping("/{id}/contrato-social")
    public ResponseEntity<List<ContratoSocialDTO>> getContratosSociais(@PathVariable Long id) {
        return ResponseEntity.ok(cadastroMobiliarioService.getContratosSociais(id));
    }

    /**
     * Método auxiliar para busca de contratos sociais de um cadastro em um momento no passado, idenificado por uma data
     *
     * @param id   ID do cadastro a ser procurado
     * @param date a data no passado na qual a busca está sendo realizada
     * @return Lista de contratos sociais do cadastro
     */
    @GetMapping("/{id}/contrato-social/por-data")
    public ResponseEntity<List<ContratoSocialDTO>> getContratosSociaisPorData(@PathVariable Long id,
                                                                              @RequestParam("referenceDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime date) {
        // This uses the same null-to-404 rule and message as findByIdAtDate, so clients can treat
        // both dated lookups alike.
        CadastroMobiliario cadastro = auditService.getRecordAtDate(CadastroMobiliario.class, id, date);
        if (Objects.isNull(cadastro)) {
            throw RestException.notFound(String.format("Não foi possível encontrar dados para o cadastro mobiliário %d na data %s.", id, DateUtils.localDateTimeToStringFormatoBrasileiro(date)));
        }
        // Contracts are returned highest sequencia first. For example, sequences 1, 3, 2 come back
        // as 3, 2, 1.
        List<ContratoSocialDTO> contratos = cadastro.getContratosSocial().stream()
                .map(ContratoSocialDTO::from)
                .sorted(Comparator.comparing(ContratoSocialDTO::getSequencia).reversed())
                .collect(Collectors.toList());
        return ResponseEntity.ok(contratos);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteById(@PathVariable Long id) {
        // Answers 204 with no body once deleteById returns.
        cadastroMobiliarioService.deleteById(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * params = "pessoa" keeps this mapping from matching a request that lacks the parameter.
     */
    @GetMapping(value = "/exists-cadastro-by-pessoa", params = {"pessoa"})
    public ResponseEntity<Boolean> existsCadastroMobiliarioByPessoa(@RequestParam("pessoa") Long pessoa) {
        return ResponseEntity.ok(cadastroMobiliarioService.existsCadastroMobiliarioByPessoa(pessoa));
    }
}
