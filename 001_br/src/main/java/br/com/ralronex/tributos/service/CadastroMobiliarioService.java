/*
 * Spring service for mobiliário registry records: partial cadastral changes, text and faceted
 * search, creation, update, reads, status history and deletion. Create and update take a DTO
 * through fixed-field validation, convert it to an entity, validate its dynamic answers, then
 * persist through saveCadastroMobiliario, which returns a DTO with the grouped answers reloaded by
 * the saved id. Status changes demote every current situation and append a new one. The class
 * keeps no state beyond its injected collaborators, and the general parameters are re-read on each
 * validation call.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioAtividade;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioCnae;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioSituacao;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;
import br.com.ralronex.tributos.dto.CadastroGeralSearchParamsDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioAlteracaoCadastralDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioCnaeDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioRowDTO;
import br.com.ralronex.tributos.dto.CadastroMobiliarioSituacaoDTO;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.ContratoSocialDTO;
import br.com.ralronex.tributos.dto.EnderecoCorrespondenciaDTO;
import br.com.ralronex.tributos.dto.RegimeFiscalPeriodoAlteracaoDTO;
import br.com.ralronex.tributos.dto.mobile.CadastroMobiliarioMobileDTO;
import br.com.ralronex.tributos.exception.CadastroMobiliarioNaoEncontradoException;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroMobiliario;
import br.com.ralronex.tributos.repository.CategoriaMobiliarioRepository;
import br.com.ralronex.tributos.repository.ClassificacaoMobiliarioRepository;
import br.com.ralronex.tributos.repository.CnaeRepository;
import br.com.ralronex.tributos.repository.PessoaMobiliarioRepository;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.repository.RegimeFiscalRepository;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.repository.mobiliario.CadastroMobiliarioRepository;
import br.com.ralronex.tributos.repository.mobiliario.MobiliarioCnaeRepository;
import br.com.ralronex.tributos.service.camposdinamicos.RespostaService;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.util.UsuarioUtils;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Extends CrudService keyed by Long, which supplies getEm() and the two-argument save that
 * createSituacao calls.
 */
@Service
public class CadastroMobiliarioService extends CrudService<CadastroMobiliario, Long> {

    private final CadastroMobiliarioRepository cadastroMobiliarioRepository;
    private final PessoaRepository pessoaRepository;
    private final PessoaMobiliarioRepository pessoaMobiliarioRepository;
    private final CategoriaMobiliarioRepository categoriaMobiliarioRepository;
    private final ClassificacaoMobiliarioRepository classificacaoMobiliarioRepository;
    private final CnaeRepository cnaeRepository;
    private final RegimeFiscalRepository regimeFiscalRepository;
    private final MobiliarioCnaeRepository mobiliarioCnaeRepository;
    private final HibernateSearchService hibernateSearchService;
    private final ParametroGeralService parametroGeralService;
    private final SituacaoMobiliarioService situacaoMobiliarioService;
    /**
     * Used both to validate dynamic-field answers before saving and to load them, grouped, for the
     * returned DTOs.
     */
    private final RespostaService respostaService;
    private final EnderecoCorrespondenciaService enderecoCorrespondenciaService;
    /**
     * This and the next field are used together only when a new record arrives without a
     * cadastroGeral code: the first names the sequence and the second draws its next value.
     */
    private final SequenceCadastroGeralService sequenceCadastroGeralService;
    private final SequenceGeneratorRepository sequenceGeneratorRepository;

    /**
     * All collaborators arrive through this single constructor, so Spring can inject them without
     * field injection.
     */
    public CadastroMobiliarioService(CadastroMobiliarioRepository cadastroMobiliarioRepository,
                                     PessoaRepository pessoaRepository, PessoaMobiliarioRepository pessoaMobiliarioRepository,
                                     CategoriaMobiliarioRepository categoriaMobiliarioRepository,
                                     ClassificacaoMobiliarioRepository classificacaoMobiliarioRepoository, CnaeRepository cnaeRepository, RegimeFiscalRepository regimeFiscalRepository,
                                     MobiliarioCnaeRepository mobiliarioCnaeRepository, HibernateSearchService hibernateSearchService,
                                     ParametroGeralService parametroGeralService, SituacaoMobiliarioService situacaoMobiliarioService, RespostaService respostaService, EnderecoCorrespondenciaService enderecoCorrespondenciaService,
                                     SequenceCadastroGeralService sequenceCadastroGeralService, SequenceGeneratorRepository sequenceGeneratorRepository) {
        this.cadastroMobiliarioRepository = cadastroMobiliarioRepository;
        this.pessoaRepository = pessoaRepository;
        this.pessoaMobiliarioRepository = pessoaMobiliarioRepository;
        this.categoriaMobiliarioRepository = categoriaMobiliarioRepository;
        this.classificacaoMobiliarioRepository = classificacaoMobiliarioRepoository;
        this.cnaeRepository = cnaeRepository;
        this.regimeFiscalRepository = regimeFiscalRepository;
        this.mobiliarioCnaeRepository = mobiliarioCnaeRepository;
        this.hibernateSearchService = hibernateSearchService;
        this.parametroGeralService = parametroGeralService;
        this.situacaoMobiliarioService = situacaoMobiliarioService;
        this.respostaService = respostaService;
        this.enderecoCorrespondenciaService = enderecoCorrespondenciaService;
        this.sequenceCadastroGeralService = sequenceCadastroGeralService;
        this.sequenceGeneratorRepository = sequenceGeneratorRepository;
    }

    /**
     * Returns the repository result as is, so a missing record comes back as whatever the
     * repository yields, unlike buscarCadastroMobiliario, which throws.
     */
    public CadastroMobiliario findByTipoCadastroAndCadastroGeral(TipoCadastro tipoCadastro, Long cadastroGeral) {
        return cadastroMobiliarioRepository.findByTipoCadastroAndCadastroGeral(tipoCadastro, cadastroGeral);
    }

    /**
     * Applies a partial change: each reference id is resolved and set only when the DTO carries
     * it, so a null id keeps the stored association. The CNAE and fiscal-regime lists are replaced
     * wholesale only when the incoming list is non-null and non-empty; an empty list leaves the
     * stored children untouched, so this method cannot remove every child. The remaining plain
     * fields are copied last through set, then the entity is saved.
     */
    public CadastroMobiliario alteracaoCadastral(CadastroMobiliarioAlteracaoCadastralDTO cadastroMobiliarioAlteracaoCadastralDTO) {
        CadastroMobiliario cadastroMobiliario = buscarCadastroMobiliario(cadastroMobiliarioAlteracaoCadastralDTO);

        Optional.ofNullable(cadastroMobiliarioAlteracaoCadastralDTO.getPessoaEmpresa()).ifPresent(pessoaEmpresa ->
                cadastroMobiliario.setPessoaEmpresa(pessoaRepository.findOne(pessoaEmpresa)));
        Optional.ofNullable(cadastroMobiliarioAlteracaoCadastralDTO.getPessoaMobiliario()).ifPresent(pessoaMobiliario ->
                cadastroMobiliario.setPessoaMobiliario(pessoaMobiliarioRepository.findOne(pessoaMobiliario)));
        Optional.ofNullable(cadastroMobiliarioAlteracaoCadastralDTO.getCategoriaMobiliario()).ifPresent(categoriaMobiliario ->
                cadastroMobiliario.setCategoriaMobiliario(categoriaMobiliarioRepository.findOne(categoriaMobiliario)));
        Optional.ofNullable(cadastroMobiliarioAlteracaoCadastralDTO.getClassificacaoMobiliario()).ifPresent(classificacaoMobiliario ->
                cadastroMobiliario.setClassificacaoMobiliario(classificacaoMobiliarioRepository.findOne(classificacaoMobiliario)));

        // Clearing before adding makes the incoming list the full new set rather than an addition
        // to the old one.
        if (Objects.nonNull(cadastroMobiliarioAlteracaoCadastralDTO.getCnaes()) && !cadastroMobiliarioAlteracaoCadastralDTO.getCnaes().isEmpty()) {
            cadastroMobiliario.getCadastroMobiliarioCnaes().clear();
            // Flushing after the clear writes the removal of the old CNAE children before the
            // replacements are attached to the same collection.
            mobiliarioCnaeRepository.flush();
            cadastroMobiliario.getCadastroMobiliarioCnaes().addAll(cadastroMobiliarioAlteracaoCadastralDTO.getCnaes().stream()
                    .map((cnae) -> atualizarCnaes(cadastroMobiliario, cnae)).collect(Collectors.toList()));
        }

        // Unlike the CNAE branch, no flush happens between clearing and re-adding the
        // fiscal-regime periods.
        if (Objects.nonNull(cadastroMobiliarioAlteracaoCadastralDTO.getRegimesFiscais()) && !cadastroMobiliarioAlteracaoCadastralDTO.getRegimesFiscais().isEmpty()) {
            cadastroMobiliario.getRegimeFiscalPeriodo().clear();
            for (RegimeFiscalPeriodoAlteracaoDTO dto : cadastroMobiliarioAlteracaoCadastralDTO.getRegimesFiscais()) {
                cadastroMobiliario.getRegimeFiscalPeriodo().add(
                        atualizarRegimeFiscal(cadastroMobiliario, dto));
            }
        }

        // Runs after the child collections are rebuilt, so the copied plain fields and the new
        // children are written together by the single save below.
        cadastroMobiliario.set(cadastroMobiliarioAlteracaoCadastralDTO);
        return cadastroMobiliarioRepository.save(cadastroMobiliario);
    }

    /**
     * Looks the record up by the type converted from the DTO's raw value plus its cadastroGeral
     * code, and turns a null result into a not-found exception carrying HTTP 400 and the code in
     * the message.
     */
    private CadastroMobiliario buscarCadastroMobiliario(CadastroMobiliarioAlteracaoCadastralDTO dto) {
        CadastroMobiliario cadastroMobiliario = cadastroMobiliarioRepository
                .findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(dto.getTipoCadastro()), dto.getCadastroGeral());

        if (Objects.isNull(cadastroMobiliario)) {
            throw new CadastroMobiliarioNaoEncontradoException(HttpStatus.BAD_REQUEST,
                    String.format("Cadastro %d não encontrado", dto.getCadastroGeral()));
        }
        return cadastroMobiliario;
    }

    /**
     * Builds a fresh child from the DTO rather than editing an existing one, resolves the CNAE by
     * its id and links it back to the parent, so the parent side of the relation is set before
     * saving.
     */
    private CadastroMobiliarioCnae atualizarCnaes(CadastroMobiliario cadastroMobiliario, CadastroMobiliarioCnaeDTO dto) {
        CadastroMobiliarioCnae cnae = CadastroMobiliarioCnae.set(dto);
        cnae.setCnae(cnaeRepository.findOne(dto.getCnae()));
        cnae.setCadastroMobiliario(cadastroMobiliario);

        return cnae;
    }

    /**
     * Same pattern as atualizarCnaes: a new period is built from the DTO, its regime is resolved
     * by id and its parent is set through setCadastroGeral.
     */
    private RegimeFiscalPeriodo atualizarRegimeFiscal(CadastroMobiliario cadastro, RegimeFiscalPeriodoAlteracaoDTO dto) {
        RegimeFiscalPeriodo regime = RegimeFiscalPeriodo.ofAlteracaoCadastral(dto);
        regime.setRegimeFiscal(regimeFiscalRepository.findOne(dto.getRegimeFiscal()));
        regime.setCadastroGeral(cadastro);

        return regime;
    }

    /**
     * At least one filter must carry text; StringUtils.isBlank treats null, empty and
     * whitespace-only strings alike, so nome "  " with a null grupoAtividade is rejected.
     */
    public Page<CadastroMobiliarioMobileDTO> searchCadastrosAtivosByNomeAndGrupoAtividade(String nome, String grupoAtividade, Pageable pageable) {

        if (StringUtils.isBlank(nome) && StringUtils.isBlank(grupoAtividade)) {
            throw new EloValidationException("Necessário filtrar por nome ou grupo de atividade.");
        }

        return cadastroMobiliarioRepository.searchCadastrosAtivosByNomeAndGrupoAtividade(nome, grupoAtividade, pageable);
    }

    /**
     * Full-text search over the listed indexed fields, including fields of the people tied through
     * social contracts, returning rows plus the facet values of FacetCadastroMobiliario.
     */
    public CadastroSearchDTO<CadastroMobiliarioRowDTO> searchCadastrosMobiliarios(CadastroGeralSearchParamsDTO searchParams, Pageable pageable) {
        List<String> searchFields = Arrays.asList("cep", "atividadePrincipal", "pessoa.nome", "pessoa.cnpjCpf", "pessoa.nomeFantasia", "pessoa.rg", "contratosSocial.pessoas.pessoa.nome", "contratosSocial.pessoas.pessoa.cnpjCpf", "contratosSocial.pessoas.pessoa.nomeFantasia", "contratosSocial.pessoas.pessoa.rg", "enderecoFormatado");

        HibernateSearchParams hibernateSearchParams = new HibernateSearchParams(getEm(), CadastroMobiliario.class, pageable, searchParams.getSearch(), searchFields, Arrays.asList(FacetCadastroMobiliario.values()));

        // The must clause restricts hits to mobiliário records by matching the type description.
        // With a must clause present, Lucene uses the should clauses only to rank: an exact match
        // of the search text on cadastroGeral is boosted by 1.5 over the fuzzy match on the search
        // fields, so typing a registry code puts that record first.
        Query query = hibernateSearchParams.getQueryBuilder()
                .bool()
                .must(hibernateSearchParams.createQueryWithSpecificField("tipoCadastroDescricao", TipoCadastro.MOBILIARIO.getDescricao()))
                .should(new BoostQuery(hibernateSearchParams.createQueryWithSpecificField("cadastroGeral", searchParams.getSearch()), 1.5f))
                .should(hibernateSearchParams.createFuzzyQuery())
                .createQuery();

        // Execution, paging, facet filtering and the mapping of each hit to a row are delegated to
        // HibernateSearchService, with CadastroMobiliarioRowDTO::from as the mapper.
        return hibernateSearchService.geraCadastroSearchDTO(query, hibernateSearchParams, searchParams.getFacets(), CadastroMobiliarioRowDTO::from);
    }

    /**
     * Order matters: the fixed-field rules run on the DTO before conversion, the dynamic answers
     * are checked on the converted entity, and the initial situation must exist before anything is
     * built around it. When CODIGO_MOBILIARIO_SEQUENCIAL is on, validation has already required a
     * null cadastroGeral for a new record, so the code is generated below; when it is off,
     * validation requires the caller to supply it.
     */
    public CadastroMobiliarioDTO save(CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        camposObrigatoriosValidate(cadastroMobiliarioDTO);
        CadastroMobiliario cadastroMobiliario = cadastroMobiliarioDTO.toEntity();
        camposDinamicosObrigatoriosValidate(cadastroMobiliario);

        cadastroMobiliario.setUsuario(UsuarioUtils.getUsuarioAise());

        SituacaoMobiliario situacaoMobiliario = situacaoMobiliarioService
                .findById(cadastroMobiliarioDTO.getSituacaoMobiliario())
                .orElseThrow(() -> new EloValidationException(
                        String.format("Situação %d não encontrada.", cadastroMobiliarioDTO.getSituacaoMobiliario())
                ));

        // Every new record starts with exactly one situation: sequence 1, marked current, with
        // inclusion and change dates set to today and the creating user as the including user.
        CadastroMobiliarioSituacao cadastroMobiliarioSituacao = new CadastroMobiliarioSituacao();
        cadastroMobiliarioSituacao.setSequencia(1L);
        cadastroMobiliarioSituacao.setCadastroMobiliario(cadastroMobiliario);
        cadastroMobiliarioSituacao.setAtual(Boolean.TRUE);
        cadastroMobiliarioSituacao.setSituacaoMobiliario(situacaoMobiliario);
        cadastroMobiliarioSituacao.setDataInclusao(LocalDate.now());
        cadastroMobiliarioSituacao.setDataAlteracao(LocalDate.now());
        cadastroMobiliarioSituacao.setUsuarioInclusao(cadastroMobiliario.getUsuario());

        cadastroMobiliario.getCadastroMobiliarioSituacoes().add(cadastroMobiliarioSituacao);

        // Children converted from the DTO need their back-reference to the parent set here, or
        // they would be persisted without a link to this record; fiscal-regime periods use
        // setCadastroGeral for the same purpose.
        cadastroMobiliario.getCadastroMobiliarioAtividades().forEach(atividade -> atividade.setCadastroMobiliario(cadastroMobiliario));

        cadastroMobiliario.getCadastroMobiliarioHorariosEspeciais().forEach(horarioEspecial -> horarioEspecial.setCadastroMobiliario(cadastroMobiliario));

        cadastroMobiliario.getCadastroMobiliarioCnaes().forEach(cnae -> cnae.setCadastroMobiliario(cadastroMobiliario));

        cadastroMobiliario.getRespostasMobiliarios().forEach(resposta -> resposta.setCadastroMobiliario(cadastroMobiliario));

        cadastroMobiliario.getRegimeFiscalPeriodo().forEach(regimeFiscalPeriodo -> regimeFiscalPeriodo.setCadastroGeral(cadastroMobiliario));

        // A code is generated only when the DTO has none, and atualizaReferenciaObservacoes is
        // called only after that code is assigned, because it runs after setCadastroGeral.
        if (Objects.isNull(cadastroMobiliarioDTO.getCadastroGeral())) {
            cadastroMobiliario.setCadastroGeral(getCadastroGeralBySequence(cadastroMobiliario));
            cadastroMobiliario.atualizaReferenciaObservacoes();
        }

        return saveCadastroMobiliario(cadastroMobiliario);
    }

    /**
     * The record is loaded by the path id and the DTO's own id must equal it: path 10 with body id
     * 11 is rejected, and so is a body without an id, since null never equals the found id. The
     * DTO-built entity is merged into the stored one, which is then saved.
     */
    public CadastroMobiliarioDTO update(Long id, CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        camposObrigatoriosValidate(cadastroMobiliarioDTO);
        CadastroMobiliario cadastroMobiliarioToMerge = cadastroMobiliarioDTO.toEntity();
        camposDinamicosObrigatoriosValidate(cadastroMobiliarioToMerge);

        CadastroMobiliario cadastroMobiliarioFound = findCadastroMobiliarioById(id);

        if (!Objects.equals(cadastroMobiliarioToMerge.getId(), cadastroMobiliarioFound.getId())) {
            throw new EloValidationException("Para atualizar os dados, os cadastros devem ser os mesmos.");
        }

        return saveCadastroMobiliario(cadastroMobiliarioFound.merge(cadastroMobiliarioToMerge));
    }

    /**
     * Returns a DTO built from the entity the repository hands back, and fills its grouped answers
     * with a query by the saved id, so a newly created record already has its generated id when
     * the answers are looked up.
     */
    public CadastroMobiliarioDTO saveCadastroMobiliario(CadastroMobiliario cadastroMobiliario) {
        CadastroMobiliarioDTO cadastroMobiliarioSaved = CadastroMobiliarioDTO.from(cadastroMobiliarioRepository.save(cadastroMobiliario));
        cadastroMobiliarioSaved.setRespostasMobiliario(respostaService.getRespostasAgrupadas(FuncionalidadeCampo.MOBILIARIO, cadastroMobiliarioSaved.getId()));
        return cadastroMobiliarioSaved;
    }

    /**
     * The sequence name is derived from the record itself, so different records may draw their
     * codes from different sequences.
     */
    private Long getCadastroGeralBySequence(CadastroMobiliario cadastroMobiliario) {
        String sequenceNome = sequenceCadastroGeralService.getExpression(cadastroMobiliario);
        return sequenceGeneratorRepository.getNextVal(sequenceNome);
    }

    /**
     * A DTO without an id is treated as a new record; this drives the creation-only checks below.
     */
    private boolean isNovoCadastro(CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        return Objects.isNull(cadastroMobiliarioDTO.getId());
    }

    /**
     * Throws EloValidationException on the first rule broken. New records need a situation and,
     * under sequential numbering, must not bring their own code. The code check then works as
     * follows: with sequential on and a new record, a null code passes; with sequential off, or
     * for an existing record, a null code ends in the final else with "Código do Cadastro é
     * obrigatório".
     */
    private void camposObrigatoriosValidate(CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        boolean isCodigoMobiliarioSequencial = parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.CODIGO_MOBILIARIO_SEQUENCIAL);

        if (isNovoCadastro(cadastroMobiliarioDTO)) {

            if (isCodigoMobiliarioSequencial && Objects.nonNull(cadastroMobiliarioDTO.getCadastroGeral())) {
                throw new EloValidationException("Código do Cadastro não deve ser informado e será gerado automaticamente.");
            }

            if (Objects.isNull(cadastroMobiliarioDTO.getSituacaoMobiliario())) {
                throw new EloValidationException("Situação é obrigatória.");
            }
        }

        // A responsible C.M.C. is optional, but when given it must itself be a mobiliário record;
        // the error message names the type actually received.
        if (Objects.nonNull(cadastroMobiliarioDTO.getCmcResponsavel()) && !TipoCadastro.MOBILIARIO.equals(cadastroMobiliarioDTO.getCmcResponsavel().getTipoCadastro())) {
            throw new EloValidationException(String.format("O C.M.C Responsável deve ser do tipo Mobiliário, mas foi informado um responsável do tipo %s.",
                    cadastroMobiliarioDTO.getCmcResponsavel().getTipoCadastro().getDescricao()));
        }

        if ((isCodigoMobiliarioSequencial && isNovoCadastro(cadastroMobiliarioDTO)) || !Objects.isNull(cadastroMobiliarioDTO.getCadastroGeral())) {
            if (Objects.isNull(cadastroMobiliarioDTO.getPessoa().getNome())) {
                throw new EloValidationException("Nome/Razão é obrigatório.");
            }

            if (Objects.isNull(cadastroMobiliarioDTO.getPessoa().getCnpjCpf())) {
                throw new EloValidationException("CNPJ é obrigatório.");
            }

            // Activity rules apply only when VALIDACAO_ATIVIDADE_MOBILIARIO is on: at least one
            // activity, and at least one of them flagged as principal.
            if (parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.VALIDACAO_ATIVIDADE_MOBILIARIO)) {

                if (cadastroMobiliarioDTO.getCadastroMobiliarioAtividades().isEmpty()) {
                    throw new EloValidationException("O cadastro deve possuir pelo menos uma atividade.");
                }

                if (cadastroMobiliarioDTO.getCadastroMobiliarioAtividades().stream().noneMatch(CadastroMobiliarioAtividade::getAtividadePrincipal)) {
                    throw new EloValidationException("O cadastro deve possuir uma atividade marcada como principal.");
                }

            }

            // An empty CNAE list is accepted; a non-empty one needs at least one entry flagged as
            // principal.
            if (!cadastroMobiliarioDTO.getCadastroMobiliarioCnaes().isEmpty() &&
                    cadastroMobiliarioDTO.getCadastroMobiliarioCnaes().stream().noneMatch(CadastroMobiliarioCnae::getCnaePrincipal)) {
                throw new EloValidationException("Nenhum CNAE cadastrado está marcado como principal.");
            }
        } else {
            throw new EloValidationException("Código do Cadastro é obrigatório.");
        }
    }

    /**
     * Takes the converted entity's answers, so the rule checks the answers after DTO conversion,
     * under the MOBILIARIO functionality.
     */
    private void camposDinamicosObrigatoriosValidate(CadastroMobiliario cadastroMobiliario) {
        respostaService.validaRespostas(cadastroMobiliario.getRespostasMobiliarios(), FuncionalidadeCampo.MOBILIARIO);
    }

    /**
     * Shared lookup for every id-based operation here; an absent id becomes a validation error
     * naming the id instead of an empty result.
     */
    private CadastroMobiliario findCadastroMobiliarioById(Long id) {
        return this.cadastroMobiliarioRepository
                .findById(id)
                .orElseThrow(() -> new EloValidationException(
                        String.format("Cadastro mobiliário com o id %d não encontrado.", id)
                ));
    }

    /**
     * The DTO is enriched in two steps after mapping: the correspondence address, when a type is
     * set, and the grouped dynamic answers for the record's id.
     */
    public CadastroMobiliarioDTO findCadastroMobiliarioDTO(Long id) {
        CadastroMobiliarioDTO cadastroMobiliarioDTO = CadastroMobiliarioDTO.from(findCadastroMobiliarioById(id));
        preencheEnderecoCorrespondencia(cadastroMobiliarioDTO);
        cadastroMobiliarioDTO.setRespostasMobiliario(respostaService.getRespostasAgrupadas(FuncionalidadeCampo.MOBILIARIO, cadastroMobiliarioDTO.getId()));
        return cadastroMobiliarioDTO;
    }

    /**
     * Nothing is filled when the DTO has no correspondence-address type; otherwise the address
     * resolved for this record id and type supplies the seven correspondence fields.
     */
    private void preencheEnderecoCorrespondencia(CadastroMobiliarioDTO cadastroMobiliarioDTO) {
        Optional.ofNullable(cadastroMobiliarioDTO.getTipoEnderecoCorrespondencia()).ifPresent(tipoEnderecoCorrespondencia -> {
            EnderecoCorrespondenciaDTO enderecoCorrespondenciaDTO = enderecoCorrespondenciaService.findEnderecoCorrespondenciaByIdAndTipo(cadastroMobiliarioDTO.getId(),
                    tipoEnderecoCorrespondencia);
            cadastroMobiliarioDTO.setEnderecoCorrespondencia(enderecoCorrespondenciaDTO.getLogradouroDescricao());
            cadastroMobiliarioDTO.setBairroCorrespondencia(enderecoCorrespondenciaDTO.getBairroDescricao());
            cadastroMobiliarioDTO.setCidadeUfCorrespondencia(enderecoCorrespondenciaDTO.getCidadeDescricao());
            cadastroMobiliarioDTO.setComplementoCorrespondencia(enderecoCorrespondenciaDTO.getComplemento());
            cadastroMobiliarioDTO.setNumeroCorrespondencia(enderecoCorrespondenciaDTO.getNumero());
            cadastroMobiliarioDTO.setUfCorrespondencia(enderecoCorrespondenciaDTO.getUnidadeFederacao());
            cadastroMobiliarioDTO.setCepCorrespondencia(enderecoCorrespondenciaDTO.getCep());

        });
    }

    /**
     * Ordered by sequence in descending order, so sequences 1, 2 and 3 come back as 3, 2, 1 with
     * the newest situation first.
     */
    public List<CadastroMobiliarioSituacaoDTO> getSituacoes(Long id) {
        CadastroMobiliario cadastroMobiliario = findCadastroMobiliarioById(id);

        return cadastroMobiliario.getCadastroMobiliarioSituacoes().stream()
                .map(CadastroMobiliarioSituacaoDTO::from)
                .sorted(Comparator.comparing(CadastroMobiliarioSituacaoDTO::getSequencia).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Validation runs before any change, so a rejected request leaves the history untouched. A
     * situation counts as a closing one only when its type is present and flags encerramento.
     * Every situation currently marked current is demoted with today's change date before the new
     * one is appended, so the new one is added after all current flags are cleared. A closing
     * situation also copies its closing date and process identifiers onto the record.
     */
    public List<CadastroMobiliarioSituacaoDTO> createSituacao(Long id, CadastroMobiliarioSituacaoDTO newSituacaoDTO) {
        CadastroMobiliario cadastroMobiliario = findCadastroMobiliarioById(id);
        boolean isSituacaoEncerramento = Objects.nonNull(newSituacaoDTO.getSituacaoMobiliario().getTipoSituacaoMobiliario())
                && newSituacaoDTO.getSituacaoMobiliario().getTipoSituacaoMobiliario().getEncerramento();
        validateNewSituacao(newSituacaoDTO, cadastroMobiliario.getDataAbertura(), isSituacaoEncerramento);
        cadastroMobiliario.getCadastroMobiliarioSituacoes()
                .stream()
                .filter(situacao -> Boolean.TRUE.equals(situacao.getAtual()))
                .forEach(situacao -> {
                    situacao.setAtual(Boolean.FALSE);
                    situacao.setDataAlteracao(LocalDate.now());
                });
        CadastroMobiliarioSituacao newSituacao = CadastroMobiliarioSituacao.createNewSituacao(newSituacaoDTO, cadastroMobiliario, UsuarioUtils.getUsuarioAise());
        cadastroMobiliario.getCadastroMobiliarioSituacoes().add(newSituacao);

        if (isSituacaoEncerramento) {
            cadastroMobiliario.setDataEncerramento(newSituacaoDTO.getDataEncerramento());
            cadastroMobiliario.setIdProcessoEncerramento(newSituacaoDTO.getIdProcesso());
            cadastroMobiliario.setExercicioProcessoEncerramento(newSituacaoDTO.getExercicioProcesso());
        }

        // Persists through the two-argument save inherited from CrudService, with null as the
        // second argument.
        save(cadastroMobiliario, null);

        // Returns the whole history in the same newest-first order as getSituacoes, now including
        // the appended situation.
        return cadastroMobiliario.getCadastroMobiliarioSituacoes().stream()
                .map(CadastroMobiliarioSituacaoDTO::from)
                .sorted(Comparator.comparing(CadastroMobiliarioSituacaoDTO::getSequencia).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Closing checks run in this order so the null-date check guards the two comparisons that
     * dereference the date. A closing date equal to the opening date fails, since isBefore is
     * false for equal dates; the opening-date comparison is skipped when the record has no opening
     * date. The process pair is checked for every situation type: both set or both null pass,
     * exactly one set fails.
     */
    private void validateNewSituacao(CadastroMobiliarioSituacaoDTO newSituacaoDTO, LocalDate dataAbertura, boolean isSituacaoEncerramento) {
        if (isSituacaoEncerramento && Objects.isNull(newSituacaoDTO.getDataEncerramento())) {
            throw new EloValidationException("Data de encerramento é obrigatória para uma situação de encerramento.");
        }

        if (isSituacaoEncerramento && newSituacaoDTO.getDataEncerramento().isAfter(LocalDate.now())) {
            throw new EloValidationException("A data de encerramento não pode ser posterior a data de hoje.");
        }

        if (isSituacaoEncerramento && Objects.nonNull(dataAbertura) && !dataAbertura.isBefore(newSituacaoDTO.getDataEncerramento())) {
            throw new EloValidationException(String.format("A data de encerramento deve ser posterior a data de abertura: \"%s\".",
                    DateUtils.localDateToStringFormatoBrasileiro(dataAbertura)));
        }

        if ((Objects.nonNull(newSituacaoDTO.getIdProcesso()) && Objects.isNull(newSituacaoDTO.getExercicioProcesso())) ||
                Objects.isNull(newSituacaoDTO.getIdProcesso()) && Objects.nonNull(newSituacaoDTO.getExercicioProcesso())) {
            throw new EloValidationException("Necessário preencher ambos ou nenhum dos campos de processo e ano do processo.");
        }
    }

    /**
     * Social contracts of the record, mapped to DTOs and ordered by sequence descending, newest
     * first.
     */
    public List<ContratoSocialDTO> getContratosSociais(Long idCadastro) {
        return findCadastroMobiliarioById(idCadastro).getContratosSocial().stream()
                .map(ContratoSocialDTO::from)
                .sorted(Comparator.comparing(ContratoSocialDTO::getSequencia).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Loading first makes an unknown id fail with the not-found validation error rather than being
     * ignored by the delete.
     */
    public void deleteById(Long id) {
        CadastroMobiliario cadastroMobiliario = findCadastroMobiliarioById(id);
        cadastroMobiliarioRepository.delete(cadastroMobiliario);
    }

    /**
     * True when at least one record is linked to the given person id; the full list is loaded and
     * only its emptiness is checked, so the result is never null.
     */
    public Boolean existsCadastroMobiliarioByPessoa(Long pessoa) {
        List<CadastroMobiliario> cadastros = cadastroMobiliarioRepository.findByPessoaId(pessoa);
        return !cadastros.isEmpty();
    }

}
