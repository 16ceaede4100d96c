/*
 * Splits one property record into several new ones and merges several records into one. Each
 * operation also stores a DivisaoUnificacaoLote entry that links the origin record to the affected
 * records, together with the user, the timestamp and a generated note. A split saves the origin
 * from its DTO, clears the ids in each child collection of the new records, renumbers their
 * sequences, replaces their notes, and then saves each one. A merge validates first, adds notes,
 * and adds the merged records' areas to the origin. It then either excludes the merged records
 * logically or gives them an exemption, and it saves the origin record before the lot entry.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CadastroGeralIsencao;
import br.com.ralronex.tributos.domain.CadastroGeralObservacao;
import br.com.ralronex.tributos.domain.Isencao;
import br.com.ralronex.tributos.domain.TipoDivisaoUnificacaoLote;
import br.com.ralronex.tributos.domain.TipoImovel;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.imobiliario.DivisaoUnificacaoLote;
import br.com.ralronex.tributos.dto.DebitosEmAbertoComTotalizadorDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.CadastroImobiliarioUnificacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.DesmembrarCadastroImobiliarioDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.ObservacaoDTO;
import br.com.ralronex.tributos.dto.cadastroimobiliario.UnificarCadastroImobiliarioDTO;
import br.com.ralronex.tributos.repository.imobiliario.CadastroImobiliarioRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.util.ListUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@Service
public class DivisaoUnificacaoLoteService extends CrudService<DivisaoUnificacaoLote, Long> {

    private final CadastroImobiliarioService cadastroImobiliarioService;
    private final CadastroGeralObservacaoService cadastroGeralObservacaoService;
    private final DebitoEmAbertoService debitoEmAbertoService;
    private final IsencaoService isencaoService;
    private final CadastroGeralIsencaoService cadastroGeralIsencaoService;
    private final CadastroGeralService cadastroGeralService;


    public DivisaoUnificacaoLoteService(CadastroImobiliarioService cadastroImobiliarioService,
                                        CadastroGeralObservacaoService cadastroGeralObservacaoService,
                                        DebitoEmAbertoService debitoEmAbertoService,
                                        CadastroImobiliarioRepository cadastroImobiliarioRepository,
                                        IsencaoService isencaoService,
                                        CadastroGeralIsencaoService cadastroGeralIsencaoService,
                                        CadastroGeralService cadastroGeralService) {
        this.cadastroImobiliarioService = cadastroImobiliarioService;
        this.cadastroGeralObservacaoService = cadastroGeralObservacaoService;
        this.debitoEmAbertoService = debitoEmAbertoService;
        this.isencaoService = isencaoService;
        this.cadastroGeralIsencaoService = cadastroGeralIsencaoService;
        this.cadastroGeralService = cadastroGeralService;
    }

    /**
     * Returns the id of the saved lot entry. The origin is saved first, then each new record, then
     * the lot entry.
     */
    public Long desmembrar(DesmembrarCadastroImobiliarioDTO desmembramento) {
        // The origin DTO is saved with flush using the FALSE, FALSE flags. It is then loaded again
        // by the id that saveDTOWithFlush returns, so the lot entry refers to the loaded entity
        // and not to the DTO.
        CadastroImobiliario cadastroImobiliarioOrigem = cadastroImobiliarioService.findOne(cadastroImobiliarioService
                .saveDTOWithFlush(desmembramento.getCadastroOrigem(), FALSE, FALSE).getId());
        String usuario = SecurityUtils.getUserAise();
        // The %d needs getCadastroGeral to return an integer type. For example, origin 100 with
        // new records 101 and 102 gives "Desmembramento do Cadastro 100, gerando o(s) Novo(s)
        // Cadastro(s): 101, 102".
        String observacao = String.format("Desmembramento do Cadastro %d, gerando o(s) Novo(s) Cadastro(s): %s",
                desmembramento.getCadastroOrigem().getCadastroGeral(),
                desmembramento.getNovosCadastros().stream().map(CadastroImobiliarioDTO::getCadastroGeral).map(Object::toString).collect(Collectors.joining(", ")));
        desmembramento.getNovosCadastros().stream()
                .forEach(cadastro -> {
                    // Each profundidade loses its id, and its sequence is set to its counter plus
                    // one. The same step is applied to segmentos and areasVerde below.
                    ListUtils.forEachWithCounter(cadastro.getProfundidades(), ((index, profundidade) -> {
                        profundidade.setId(null);
                        profundidade.setSequencia(index + 1L);
                    }));
                    ListUtils.forEachWithCounter(cadastro.getSegmentos(), ((index, segmento) -> {
                        segmento.setId(null);
                        segmento.setSequencia(index + 1L);
                        // Each segment's answers, and the filled answers inside them, also lose
                        // their ids, so no child of the copied record keeps an id taken from the
                        // DTO it came from.
                        segmento.getRespostasSegmento().forEach(resposta -> {
                            resposta.setId(null);
                            resposta.getRespostasPreenchidas().forEach(respostaPreenchida -> respostaPreenchida.setId(null));
                        });
                    }));
                    cadastro.getProprietarios().forEach(proprietario -> proprietario.setId(null));
                    cadastro.getTestadas().forEach(testada -> testada.setId(null));
                    cadastro.getTestadasGenericas().forEach(testada -> testada.setId(null));
                    cadastro.getRespostasTerreno().forEach(resposta -> {
                        resposta.setId(null);
                        resposta.getRespostasPreenchidas().forEach(respostaPreenchida -> respostaPreenchida.setId(null));
                    });
                    ListUtils.forEachWithCounter(cadastro.getAreasVerde(), ((index, areaVerde) -> {
                        areaVerde.setId(null);
                        areaVerde.setSequencia(index + 1L);
                    }));
                    // Any notes carried in the DTO are dropped. In their place goes a single note
                    // numbered 1, holding the split text, dated today and recorded under the
                    // current user.
                    cadastro.getObservacoes().clear();
                    cadastro.getObservacoes().add(new ObservacaoDTO(1L, observacao, LocalDate.now(), usuario, null, null, null));
                    // A record of type PREDIAL that is left with no segments becomes TERRITORIAL.
                    // Any other type is left as it is.
                    if (cadastro.getSegmentos().isEmpty() && TipoImovel.PREDIAL.equals(cadastro.getTipoImovel())) {
                        cadastro.setTipoImovel(TipoImovel.TERRITORIAL);
                    }
                });
        // New records are saved with the TRUE, FALSE flags, unlike the origin's FALSE, FALSE. Each
        // one is then loaded again by its returned id so the lot entry holds entities.
        List<CadastroImobiliario> cadastrosSalvos = desmembramento.getNovosCadastros().stream()
                .map(cadastro -> cadastroImobiliarioService.saveDTOWithFlush(cadastro, TRUE, FALSE))
                .map(CadastroImobiliarioDTO::getId)
                .map(cadastroImobiliarioService::findOne)
                .collect(Collectors.toList());

        // The lot entry records the split as DIVISAO and is linked to the origin record and to
        // every new record that was saved.
        DivisaoUnificacaoLote divisaoUnificacaoLote = new DivisaoUnificacaoLote();
        divisaoUnificacaoLote.setCadastroImobiliario(cadastroImobiliarioOrigem);
        divisaoUnificacaoLote.setTipo(TipoDivisaoUnificacaoLote.DIVISAO);
        divisaoUnificacaoLote.setData(LocalDateTime.now());
        divisaoUnificacaoLote.setUsuario(usuario);
        divisaoUnificacaoLote.setObservacao(observacao);
        divisaoUnificacaoLote.getCadastrosImobiliarios().addAll(cadastrosSalvos);
        // The entry is saved with a null Authentication, and the id assigned to it is returned.
        return save(divisaoUnificacaoLote, null).getId();

    }

    /**
     * Validation runs before anything is loaded or saved, so a rejected request changes nothing.
     */
    public DivisaoUnificacaoLote unificar(UnificarCadastroImobiliarioDTO unificarCadastroImobiliarioDTO) {
        validateComExclusaoLogica(unificarCadastroImobiliarioDTO);
        CadastroImobiliario cadastroImobiliarioOrigem =
                cadastroImobiliarioService.findOne(unificarCadastroImobiliarioDTO.getIdCadastroOrigem());
        // The cadastroGeral numbers of the selected records are joined with ", ". This text is
        // used in both the origin's note and the lot entry's note.
        String textoCadastroUnificadoObservacao = unificarCadastroImobiliarioDTO.getCadastrosSelecionados().stream()
                .map(CadastroImobiliarioUnificacaoDTO::getCadastroGeral)
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        String observacaoCadastroOrigem = String.format("Unificação do(s) Cadastro(s): %s", textoCadastroUnificadoObservacao);
        String observacaoCadastrosUnificados = String.format("Unificado ao Cadastro: %s",cadastroImobiliarioOrigem.getCadastroGeral());
        String observacaoUnificacao = String.format("Unificação do Cadastro %d, com o(s) Cadastro(s): %s",
                cadastroImobiliarioOrigem.getCadastroGeral(), textoCadastroUnificadoObservacao);
        String usuario = SecurityUtils.getUserAise();
        // Each selected id is loaded, and a note "Unificado ao Cadastro: X" is added to it in
        // memory. These records are written later, in saveCadastroImobiliarios.
        List<CadastroImobiliario> cadastrosUnificados = unificarCadastroImobiliarioDTO.getCadastrosSelecionados().stream()
                .map(CadastroImobiliarioUnificacaoDTO::getId)
                .map(cadastroImobiliarioService::findOne)
                .map(cadastroImobiliario -> addObservacaoAoCadastrosImobiliarios(cadastroImobiliario, observacaoCadastrosUnificados, usuario))
                .collect(Collectors.toList());

        // The areas are added up into the origin before its own note is added. Both changes reach
        // storage only when the origin is saved at the end of saveCadastroImobiliarios.
        unifyValoresAreasCadastrosOrigem(cadastroImobiliarioOrigem, cadastrosUnificados);
        addObservacaoAoCadastrosImobiliarios(cadastroImobiliarioOrigem, observacaoCadastroOrigem, usuario);

        DivisaoUnificacaoLote divisaoUnificacaoLote = new DivisaoUnificacaoLote();
        divisaoUnificacaoLote.setCadastroImobiliario(cadastroImobiliarioOrigem);
        divisaoUnificacaoLote.setTipo(TipoDivisaoUnificacaoLote.UNIFICACAO);
        divisaoUnificacaoLote.setData(LocalDateTime.now());
        divisaoUnificacaoLote.setUsuario(usuario);
        divisaoUnificacaoLote.setObservacao(observacaoUnificacao);
        divisaoUnificacaoLote.getCadastrosImobiliarios().addAll(cadastrosUnificados);
        // The merged records and the origin are saved before the lot entry that refers to them.
        saveCadastroImobiliarios(unificarCadastroImobiliarioDTO, cadastroImobiliarioOrigem, cadastrosUnificados);

        return save(divisaoUnificacaoLote, null);
    }

    /**
     * getExclusaoLogica is unboxed here, which relies on validateComExclusaoLogica having already
     * rejected null. In both branches the origin is saved last.
     */
    private void saveCadastroImobiliarios(UnificarCadastroImobiliarioDTO unificarCadastroImobiliarioDTO, CadastroImobiliario cadastroImobiliarioOrigem, List<CadastroImobiliario> cadastrosUnificados) {
        if (unificarCadastroImobiliarioDTO.getExclusaoLogica()) {
            cadastrosUnificados.stream()
                    .forEach(cadastroImobiliario -> saveUnificacaoComExclusaoLogica(cadastroImobiliario));
        } else {
            // The exemption is looked up once, before the loop, so a missing or unknown exemption
            // fails before any merged record is saved.
            Isencao isencao = findIsencao(unificarCadastroImobiliarioDTO);
            cadastrosUnificados.stream().forEach(cadastroImobiliario ->{
                // The existing link is looked up by the merged record's id. A link is created only
                // when none exists, so repeating a merge does not give the same record the same
                // exemption twice.
                Optional<CadastroGeralIsencao> cadastroGeralIsencao =
                        cadastroGeralIsencaoService.findByCadastroGeralIdAndIsencaoId(cadastroImobiliario.getId(), isencao.getId());

                if (!cadastroGeralIsencao.isPresent()) {
                    CadastroGeralIsencao cadastroGeralIsencaoNovo = new CadastroGeralIsencao();
                    cadastroGeralIsencaoNovo.setCadastroGeral(cadastroImobiliario);
                    cadastroGeralIsencaoNovo.setIsencao(isencao);
                    cadastroGeralIsencaoService.create(cadastroGeralIsencaoNovo);
                    cadastroImobiliario.getCadastroGeralIsencoes().add(cadastroGeralIsencaoNovo);
                }

                cadastroImobiliarioService.save(cadastroImobiliario, null);
            });

        }
        cadastroImobiliarioService.save(cadastroImobiliarioOrigem, null);
    }

    /**
     * The record is saved first so that its new note is written. Only then is it marked as
     * excluded through cadastroGeralService.
     */
    private void saveUnificacaoComExclusaoLogica(CadastroImobiliario cadastroImobiliario) {
        cadastroImobiliarioService.save(cadastroImobiliario, null);
        cadastroGeralService.excludeCadastroLogicamente(cadastroImobiliario.getId());
    }

    /**
     * Fails in two cases: when no exemption id was sent, and when the id matches no exemption. In
     * both cases it throws EloValidationException.
     */
    private Isencao findIsencao(UnificarCadastroImobiliarioDTO unificarCadastroImobiliarioDTO) {
        if (Objects.isNull(unificarCadastroImobiliarioDTO.getIsencaoId())) {
            throw new EloValidationException("Nāo é possível salvar unificação sem isenção.");
        }

        return isencaoService.findById(unificarCadastroImobiliarioDTO.getIsencaoId())
                .orElseThrow(() ->
                        new EloValidationException(String.format("Não foi possível encontrar isenção de id %d.", unificarCadastroImobiliarioDTO.getIsencaoId())));
    }

    /**
     * The checks run in this order: an empty selection, then a null exclusion flag, then open
     * debts. The debt check runs only when logical exclusion is requested and an origin id is
     * present.
     */
    private void validateComExclusaoLogica(UnificarCadastroImobiliarioDTO unificarCadastroImobiliarioDTO) {
        if (unificarCadastroImobiliarioDTO.getCadastrosSelecionados().isEmpty()) {
            throw new EloValidationException("Nenhum cadastro para unificação selecionado.");
        }

        if (Objects.isNull(unificarCadastroImobiliarioDTO.getExclusaoLogica())) {
            throw new EloValidationException("Exclusão lógica é obrigatória");
        }

        if (unificarCadastroImobiliarioDTO.getExclusaoLogica() && Objects.nonNull(unificarCadastroImobiliarioDTO.getIdCadastroOrigem())) {
            validateDebitosEmAberto(unificarCadastroImobiliarioDTO.getIdCadastroOrigem());
            // The origin is checked first and then each selected record in order. The first record
            // with open debts stops the merge.
            unificarCadastroImobiliarioDTO.getCadastrosSelecionados().stream().forEach(cadastro -> validateDebitosEmAberto(cadastro.getId()));
        }
    }

    /**
     * Fails only when the grouped open-debt total is greater than zero, so a total of zero or
     * below passes. The message shows the record's cadastroGeral number, not its id.
     */
    private void validateDebitosEmAberto(Long idCadastro) {
        DebitosEmAbertoComTotalizadorDTO debitosEmAbertoComTotalizadorDTO =
                debitoEmAbertoService.loadDebitosAbertosAgrupados(createStringFilter(idCadastro), true);

        if (debitosEmAbertoComTotalizadorDTO.getValorTotal().compareTo(BigDecimal.ZERO) > 0) {
            CadastroGeral cadastroGeral = cadastroGeralService.findOne(idCadastro);
            throw new EloValidationException(String.format("O cadastro %d possui débitos pendentes. Não será possível unifica-lo.", cadastroGeral.getCadastroGeral()));
        }
    }

    /**
     * Builds the filter text for the debt query. For example, id 42 gives "
     * TRIBCADASTROGERAL.IDKEY = 42 ".
     */
    private String createStringFilter(Long id) {
        return String.format(" TRIBCADASTROGERAL.IDKEY = %d ", id);
    }

    /**
     * Each area of the origin becomes its own value plus the sum over the merged records. For
     * example, an origin lot of 200 with merged lots of 150 and 50 becomes 400. A null area on any
     * of these records makes BigDecimal::add throw NullPointerException.
     */
    private void unifyValoresAreasCadastrosOrigem(CadastroImobiliario cadastroImobiliarioOrigem,
                                                  List<CadastroImobiliario> cadastrosUnificados) {
        cadastroImobiliarioOrigem.setAreaLote(cadastrosUnificados.stream()
                .map(CadastroImobiliario::getAreaLote)
                .reduce(cadastroImobiliarioOrigem.getAreaLote(), BigDecimal::add));

        cadastroImobiliarioOrigem.setAreaUtilLote(cadastrosUnificados.stream()
                .map(CadastroImobiliario::getAreaUtilLote)
                .reduce(cadastroImobiliarioOrigem.getAreaUtilLote(), BigDecimal::add));

        cadastroImobiliarioOrigem.setAreaPrivativa(cadastrosUnificados.stream()
                .map(CadastroImobiliario::getAreaPrivativa)
                .reduce(cadastroImobiliarioOrigem.getAreaPrivativa(), BigDecimal::add));

        cadastroImobiliarioOrigem.setAreaComum(cadastrosUnificados.stream()
                .map(CadastroImobiliario::getAreaComum)
                .reduce(cadastroImobiliarioOrigem.getAreaComum(), BigDecimal::add));

        cadastroImobiliarioOrigem.setAreaTotalConstruida(cadastrosUnificados.stream()
                .map(CadastroImobiliario::getAreaTotalConstruida)
                .reduce(cadastroImobiliarioOrigem.getAreaTotalConstruida(), BigDecimal::add));

    }

    /**
     * Creates the note through cadastroGeralObservacaoService and appends it to the record. It
     * returns the same record, so it can be used inside a stream map and also as a plain call.
     */
    private CadastroImobiliario addObservacaoAoCadastrosImobiliarios(CadastroImobiliario cadastroImobiliarioOrigem,
                                                                     String observacaoCadastroOrigem,
                                                                     String usuario) {
        CadastroGeralObservacao cadastroGeralObservacao = cadastroGeralObservacaoService.geraObservacao(cadastroImobiliarioOrigem,
                observacaoCadastroOrigem, usuario);
        cadastroImobiliarioOrigem.addObservacoes(Arrays.asList(cadastroGeralObservacao));
        return cadastroImobiliarioOrigem;
    }
}
