/*
 * Looks up and maintains document types (DocumentoTipo) through the repository, either unfiltered
 * or filtered by an RSQL string that RsqlUtils turns into a JPA Specification. Reads by id, and
 * lookups scoped to the main entity and current year taken from ContextService, return DTOs.
 * update loads the taxation parameters for that entity and year and validates the incoming DTO
 * before touching the entity. It then copies the scalar fields and merges purposes and signatures
 * with what is stored. Finally it replaces the remaining collections and saves, so the validation
 * and merge helpers below run only inside that one call.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.tributos.domain.DocumentoFinalidade;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.DocumentoTipoAssinatura;
import br.com.ralronex.tributos.domain.EntidadeTributacao;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoValidadeDocumento;
import br.com.ralronex.tributos.dto.DocumentoFinalidadeDTO;
import br.com.ralronex.tributos.dto.DocumentoFinalidadeTributosDTO;
import br.com.ralronex.tributos.dto.DocumentoTipoAssinaturaDTO;
import br.com.ralronex.tributos.dto.DocumentoTipoDTO;
import br.com.ralronex.tributos.repository.DocumentoTipoRepository;
import br.com.ralronex.tributos.util.ListUtils;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import static br.com.ralronex.tributos.domain.TipoCadastro.fromValue;
import static br.com.ralronex.tributos.security.SecurityUtils.getUserAise;
import static br.com.ralronex.tributos.util.DateUtils.localDateToStringFormatoBrasileiro;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

@Service
public class DocumentoTipoService {

    /**
     * Collaborators are all injected through the constructor; the EntityManager is used only to
     * build RSQL specifications.
     */
    private final DocumentoTipoRepository documentoTipoRepository;
    private final EntityManager em;
    private final ContextService contextService;
    private final DocumentoFinalidadeService documentoFinalidadeService;
    private final EntidadeTributacaoService entidadeTributacaoService;


    public DocumentoTipoService(DocumentoTipoRepository documentoTipoRepository,
                                EntityManager em,
                                ContextService contextService,
                                DocumentoFinalidadeService documentoFinalidadeService,
                                EntidadeTributacaoService entidadeTributacaoService) {
        this.documentoTipoRepository = documentoTipoRepository;
        this.em = em;
        this.contextService = contextService;
        this.documentoFinalidadeService = documentoFinalidadeService;
        this.entidadeTributacaoService = entidadeTributacaoService;
    }

    /**
     * An empty Optional returns every row unfiltered; a present string, even an empty one, is
     * handed to the RSQL parser.
     */
    public List<DocumentoTipo> findByRsql(Optional<String> search) {
        if (search.isPresent()) {
            Specification<DocumentoTipo> specification = Specification.where(
                RsqlUtils.createSpecFrom(em, DocumentoTipo.class, search.get(), empty()));
            return documentoTipoRepository.findAll(specification);
        }
        return documentoTipoRepository.findAll();
    }

    /**
     * Unlike findByRsql, a null, empty or whitespace-only search falls back to an unfiltered page
     * instead of being parsed.
     */
    public Page<DocumentoTipo> findByRsqlPaged(String search, Pageable pageable){
        if(StringUtils.isBlank(search)){
            return documentoTipoRepository.findAll(pageable);
        }
        Specification<DocumentoTipo> specification = Specification.where(
                RsqlUtils.createSpecFrom(em, DocumentoTipo.class, search, empty()));
        return documentoTipoRepository.findAll(specification, pageable);
    }

    /**
     * A missing id raises EloValidationException with the id in the message, so callers never
     * receive null.
     */
    public DocumentoTipo findById(Long id) {
        return documentoTipoRepository.findById(id)
            .orElseThrow(() -> new EloValidationException(
                String.format("Não foi encontrado o tipo documento %d", id)));
    }

    public DocumentoTipoDTO findByTipoDocumento(Long id) {
        // The entity's own purposes are replaced in the DTO by those of the main entity and
        // current year only, sorted by description.
        DocumentoTipoDTO documentoTipoDTO = DocumentoTipoDTO.of(findById(id));
        documentoTipoDTO.setFinalidades(documentoFinalidadeService
                .findByEntidadeAndExercicioAndTipoDocumentoId(contextService.getEntidadePrincipal(),
                        contextService.getExercicioAtual(), id)
                .stream().map(DocumentoFinalidadeTributosDTO::from)
                .sorted(Comparator.comparing(DocumentoFinalidadeDTO::getDescricao))
                .collect(Collectors.toList()));
        return documentoTipoDTO;
    }

    public List<DocumentoTipoDTO> findPermitidos(Long tipoCadastro) {
        // Without a linked AISE user the request fails with 403 before any query runs; the numeric
        // cadastro type is converted through TipoCadastro.fromValue.
        String usuario = Optional.ofNullable(getUserAise()).orElseThrow(() ->
                new RestException(HttpStatus.FORBIDDEN, "Necessário vincular um usuário aise ao usuário logado."));
        return documentoTipoRepository.findPermitidos(contextService.getEntidadePrincipal(), usuario, fromValue(tipoCadastro))
                .stream().map(DocumentoTipoDTO::of).collect(Collectors.toList());
    }

    public List<TipoCadastro> findTiposCadastroDisponiveisEmissao(Long tipoDocumento) {
        DocumentoTipo documentoTipo = findById(tipoDocumento);
        return documentoTipo.getTiposCadastro();
    }

    public DocumentoTipo update(Long id, DocumentoTipoDTO dto) {

        // The taxation parameters are loaded first because their exercicio drives both validation
        // and the purpose merge; no parameters or no exercicio aborts the update.
        EntidadeTributacao entidadeTributacao = entidadeTributacaoService
            .findByEntidadeIdAndExercicio(contextService.getEntidadePrincipal(), contextService.getExercicioAtual());

        if (isNull(entidadeTributacao) || isNull(entidadeTributacao.getExercicio())) {
            throw new EloValidationException("Não foi possível carregar os parâmetros da " +
                "entidade/tributação para o exercício atual.");
        }

        if (isNull(dto)) {
            throw new EloValidationException("A atualização do tipo do documento requer que seja " +
                "informado as novas informações.");
        }

        // The lookup is done here rather than through findById so a missing id gets the
        // update-specific message.
        DocumentoTipo entity = documentoTipoRepository.findById(id)
            .orElseThrow(() ->
                new EloValidationException(String.format("Não foi possível localizar o tipo do documento %d.", id))
            );


        // Validation runs before any setter, so a rejected DTO leaves the loaded entity unchanged.
        validaTipoDocumento(entidadeTributacao.getExercicio(), dto);

        // Description, subject and report are overwritten even when null in the DTO, whereas each
        // Boolean flag below keeps its stored value when the DTO sends null.
        entity.setDescricao(dto.getDescricao());
        ofNullable(dto.getImpressaoWeb()).ifPresent(entity::setImpressaoWeb);
        ofNullable(dto.getPorCadastroGeral()).ifPresent(entity::setPorCadastroGeral);
        // The DTO's ativo is inverted into the entity's inativo, so ativo=true stores
        // inativo=false.
        ofNullable(dto.getAtivo()).ifPresent(ativo -> entity.setInativo(!ativo));
        ofNullable(dto.getExigeProcesso()).ifPresent(entity::setExigeProcesso);
        ofNullable(dto.getPossuiCabecalho()).ifPresent(entity::setPossuiCabecalho);
        ofNullable(dto.getPossuiRodape()).ifPresent(entity::setPossuiRodape);
        ofNullable(dto.getPossuiObservacao()).ifPresent(entity::setPossuiObservacao);
        ofNullable(dto.getPossuiHistorico()).ifPresent(entity::setPossuiHistorico);
        ofNullable(dto.getArmazenarComoPdf()).ifPresent(entity::setArmazenarComoPdf);
        ofNullable(dto.getMaisDeUmLayout()).ifPresent(entity::setMaisDeUmLayout);
        ofNullable(dto.getVerificaDebitoPendente()).ifPresent(entity::setVerificaDebitoPendente);
        ofNullable(dto.getVerificaAssinaturaDigital()).ifPresent(entity::setVerificaAssinaturaDigital);
        ofNullable(dto.getExigeProjeto()).ifPresent(entity::setExigeProjeto);
        entity.setAssunto(dto.getAssunto());
        ofNullable(dto.getGeraDocumentoCentral()).ifPresent(entity::setGeraDocumentoCentral);
        // A null validity type in the DTO is stored as NAO_POSSUI.
        entity.setValidade(ofNullable(dto.getValidade()).map(TipoValidadeDocumento::fromValue)
            .orElse(TipoValidadeDocumento.NAO_POSSUI));

        // Days arrive as Long and are narrowed to int with intValue; null stays null.
        entity.setValidadeDia(ofNullable(dto.getValidadeDia()).map(Long::intValue).orElse(null));
        entity.setValidadeData(ofNullable(dto.getValidadeData()).orElse(null));

        entity.setRelatorio(dto.getRelatorio());

        // The merged list must be built before the entity's collection is cleared, because the
        // merge reads the stored purposes for their ids, their sequences and the purposes of other
        // years.
        List<DocumentoFinalidade> finalidades = mergeFinalidades(entidadeTributacao, entity, dto.getFinalidades());

        // The existing collection instance is emptied and refilled rather than replaced by a new
        // list.
        entity.getFinalidades().clear();
        entity.getFinalidades().addAll(finalidades);

        // As with purposes, mergeAssinaturas reads the stored signatures, so it runs before the
        // clear.
        List<DocumentoTipoAssinatura> assinaturas = entity.mergeAssinaturas(dto.getAssinaturas());

        entity.getAssinaturas().clear();
        entity.getAssinaturas().addAll(assinaturas);

        // These three collections take the DTO lists as their complete new contents, with no merge
        // against stored items.
        entity.getTiposCadastro().clear();
        entity.getTiposCadastro().addAll(dto.getTiposCadastro());

        entity.getRelatorios().clear();
        entity.getRelatorios().addAll(dto.getRelatorios());

        entity.getGruposDocumento().clear();
        entity.getGruposDocumento().addAll(dto.getGruposDocumento());

        return documentoTipoRepository.save(entity);
    }

    /**
     * Checks the validity fields against the chosen validity type, then checks purposes and
     * signature dates; each failure throws EloValidationException.
     */
    private void validaTipoDocumento(Long exercicioAtual, DocumentoTipoDTO dto) {

        switch (TipoValidadeDocumento.fromValue(dto.getValidade())) {
            // Exactly one of date or positive days is required. Date null with days 0 fails the
            // first check; date set with days 30 fails the second; date null with days 30, or date
            // set with days 0 or null, passes.
            case POR_TIPO_DOCUMENTO:
                if (this.checkPorTipoDocumentoCamposNulos(dto)) {
                    throw new EloValidationException("Para tipo de validade 'Por Tipo Documento', o campo " +
                            "'Validade na Data' ou 'Validade em Dias' deve ser configurado.");
                }
                if (this.checkPorTipoDocumentoAmbosCamposPreenchidos(dto)) {
                    throw new EloValidationException("Para tipo de validade 'Por Tipo Documento', apenas um dos" +
                            " campos 'Validade na Data' e 'Validade em Dias' podem estar preenchidos.");
                }
                break;
            // Neither validity field may be filled, and at least one purpose must be sent.
            case POR_FINALIDADE:
                if (this.checkPeloMenosUmCampoValidadePreenchido(dto)) {
                    throw new EloValidationException("Para o tipo de validade diferente de 'Por Tipo Documento', " +
                            "os campos referente a validade (Validade na Data e Validade em Dias) " +
                            "não devem estar preenchidos.");
                }
                if (dto.getFinalidades().isEmpty()) {
                    throw new EloValidationException("Para o tipo de validade 'Por Finalidade' " +
                            "é necessário cadastrar ao menos uma finalidade.");
                }
                break;
            // Same rule on the validity fields as POR_FINALIDADE, but purposes are not required.
            case NAO_POSSUI:
                if (this.checkPeloMenosUmCampoValidadePreenchido(dto)) {
                    throw new EloValidationException("Para o tipo de validade diferente de 'Por Tipo Documento', " +
                            "os campos referente a validade (Validade na Data e Validade em Dias) " +
                            "não devem estar preenchidos.");
                }
                break;
            default:
                break;
        }

        // These purpose checks apply whatever the validity type. Ids must be unique, every purpose
        // needs an exercicio, and it must equal the current one, so purposes of other years cannot
        // be edited through this DTO.
        if (Objects.nonNull(dto.getFinalidades())) {
            this.validaFinalidadesIdsDuplicados(dto.getFinalidades());
            // The null check comes first so a missing exercicio gets its own message rather than
            // the mismatch one.
            if (dto.getFinalidades().stream().anyMatch(finalidade -> Objects.isNull(finalidade.getExercicio()))) {
                throw new EloValidationException("Existe finalidade sem exercício configurado.");
            }
            if (dto.getFinalidades().stream().anyMatch(finalidade -> !exercicioAtual.equals(finalidade.getExercicio()))) {
                throw new EloValidationException("Somente será possível atualizar as finalidades do mesmo exercício.");
            }
        }

        // Signature dates are checked last, after all validity and purpose rules have passed.
        this.verifyDatasAssinaturas(dto.getAssinaturas());
    }

    /**
     * Only a signature without sequence is held to a start date of today or later; one that
     * already has a sequence may keep a past start. A final date equal to the initial date is
     * accepted, because isBefore is strict.
     */
    private void verifyDatasAssinaturas(List<DocumentoTipoAssinaturaDTO> assinaturas) {
        assinaturas.forEach(assinatura -> {
            if (isNull(assinatura.getSequencia()) && assinatura.getPeriodoInicial().isBefore(LocalDate.now())) {
                throw new EloValidationException("A Data Inicial não pode ser anterior à data de hoje.");
            }
            if (nonNull(assinatura.getPeriodoFinal()) && assinatura.getPeriodoFinal().isBefore(assinatura.getPeriodoInicial())) {
                throw new EloValidationException(String.format("A Data Final não pode ser anterior à Data Inicial: \"%s\".", localDateToStringFormatoBrasileiro(assinatura.getPeriodoInicial())));
            }
        });
    }

    /**
     * Days count as empty when null or not positive, so -5 behaves like no days at all.
     */
    private boolean checkPorTipoDocumentoCamposNulos(DocumentoTipoDTO dto) {
        return isNull(dto.getValidadeData())
                && ObjectUtils.defaultIfNull(dto.getValidadeDia(), 0L).compareTo(0L) <= 0;
    }

    private boolean checkPorTipoDocumentoAmbosCamposPreenchidos(DocumentoTipoDTO dto) {
        return nonNull(dto.getValidadeData())
                && ObjectUtils.defaultIfNull(dto.getValidadeDia(), 0L).compareTo(0L) > 0;
    }

    /**
     * True when a date is set or days are above zero; days of 0 with no date returns false.
     */
    private boolean checkPeloMenosUmCampoValidadePreenchido(DocumentoTipoDTO dto) {
        return nonNull(dto.getValidadeData())
                || ObjectUtils.defaultIfNull(dto.getValidadeDia(), 0L).compareTo(0L) > 0;
    }

    /**
     * Combines the current-year purposes built from the DTO with the stored purposes of other
     * years, then orders everything by exercicio and then by sequence.
     */
    private List<DocumentoFinalidade> mergeFinalidades(EntidadeTributacao entidadeTributacao,
                                                       DocumentoTipo documentoTipo,
                                                       List<DocumentoFinalidadeDTO> finalidadesDTO) {
        List<DocumentoFinalidade> finalidades =
            mergeFinalidadesExercicioAtual(entidadeTributacao, documentoTipo, finalidadesDTO);

        // Other years are re-added from the stored entity, since validation only lets the DTO
        // carry current-year purposes.
        finalidades.addAll(documentoTipo
            .getFinalidadesForaDoExercicio(entidadeTributacao.getExercicio()));

        return finalidades.stream()
            .sorted(Comparator.comparing(DocumentoFinalidade::getExercicio)
                .thenComparing(DocumentoFinalidade::getSequencia))
            .collect(Collectors.toList());
    }

    private List<DocumentoFinalidade> mergeFinalidadesExercicioAtual(EntidadeTributacao entidadeTributacao,
                                                                     DocumentoTipo documentoTipo,
                                                                     List<DocumentoFinalidadeDTO> finalidadesDTO) {

        // Each DTO becomes a DocumentoFinalidade bound to the taxation parameters and to this
        // document type.
        List<DocumentoFinalidade> finalidadesFromDTO = finalidadesDTO.stream()
            .map(finalidadeDTO -> DocumentoFinalidade.from(finalidadeDTO, entidadeTributacao, documentoTipo))
            .collect(Collectors.toList());

        // Stored and incoming purposes are matched by id, and DocumentoFinalidade.merge is applied
        // when ids match.
        List<DocumentoFinalidade> documentoFinalidades =
            ListUtils.merge(documentoTipo.getFinalidades(),
                finalidadesFromDTO,
                DocumentoFinalidade::getId,
                DocumentoFinalidade::merge);

        // The counter starts from the stored purposes of the current year, read before the
        // entity's collection is replaced.
        AtomicLong sequencia = new AtomicLong(
            getNextFinalidadeSequencia(documentoTipo.getFinalidades(), entidadeTributacao.getExercicio()));

        // Finalidades sem sequência recebem a próxima disponível no exercício
        documentoFinalidades.forEach(finalidade -> finalidade.setSequencia(
            isNull(finalidade.getSequencia()) ? sequencia.getAndIncrement() : finalidade.getSequencia()));

        return documentoFinalidades;
    }

    /**
     * Purposes without id are left out, so several new ones are never flagged; ids [3, null, 3,
     * null] reduce to [3, 3] and are rejected.
     */
    private void validaFinalidadesIdsDuplicados(List<DocumentoFinalidadeDTO> finalidadesDTO) {
        List<Long> idsDuplicados =
            ListUtils.findDuplicateItems(
                finalidadesDTO.stream().filter(finalidadeDTO -> nonNull(finalidadeDTO.getId()))
                    .map(DocumentoFinalidadeDTO::getId)
                    .collect(Collectors.toList()));

        if (!idsDuplicados.isEmpty()) {
            throw new EloValidationException("Existem finalidades com ID's duplicados.");
        }
    }

    /**
     * Takes the highest sequence among the given year's purposes and adds one, or returns 1 when
     * none has a sequence. With sequences 1, 2 and 4 in that year the result is 5; other years are
     * ignored.
     */
    private Long getNextFinalidadeSequencia(List<DocumentoFinalidade> finalidades, Long exercicio) {
        return finalidades.stream()
            .filter(item -> Objects.nonNull(item.getSequencia()) && exercicio.equals(item.getExercicio()))
            .map(DocumentoFinalidade::getSequencia)
            .max(Long::compare)
            .map(max -> max + 1L)
            .orElse(1L);
    }
}
