/*
 * Manages issued documents on a generic CRUD base, overriding its beforeSave hook to fill in the
 * document number, validation code and debt item keys before a document is stored. gerar turns
 * either a cadastro or a pessoa into a generation request. It hands that request to
 * GeraDocumentoService to build and validate the entity, then stores the result through save.
 * cancelarDocumento also stores through save, after checking the cancellation situation and
 * appending a history entry. Listing methods build JPA Specifications, join an optional RSQL
 * search through comPesquisa and map the resulting pages to DTOs.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoHistoricoSituacao;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.SituacaoDocumento;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDocumentoEnum;
import br.com.ralronex.tributos.dto.DocumentoDTO;
import br.com.ralronex.tributos.dto.DocumentoFinalidadeDTO;
import br.com.ralronex.tributos.dto.DocumentoFinalidadeTributosDTO;
import br.com.ralronex.tributos.dto.DocumentoGenericoDTO;
import br.com.ralronex.tributos.dto.DocumentoSearchInitialValuesDTO;
import br.com.ralronex.tributos.dto.GeracaoDocumentoDTO;
import br.com.ralronex.tributos.dto.cancelamento.CancelamentoDocumentoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.ExecucaoPeticaoResponseDTO;
import br.com.ralronex.tributos.repository.CadastroGeralRepository;
import br.com.ralronex.tributos.repository.DocumentoRepository;
import br.com.ralronex.tributos.repository.PessoaRepository;
import br.com.ralronex.tributos.repository.projections.DocumentoProjection;
import br.com.ralronex.tributos.security.SecurityUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Documentos emitidos (certidões, alvarás, CDAs, petições). Ao salvar um documento novo, o número
 * é o próximo da entidade, exercício e tipo de documento, o código de validação é gerado e os itens
 * de dívida ativa sem chave recebem a chave do documento.
 */
@Service
@Transactional
public class DocumentoService extends CrudService<Documento, Long> {

    private final DocumentoRepository documentoRepository;
    private final CadastroGeralRepository cadastroGeralRepository;
    private final PessoaRepository pessoaRepository;
    /**
     * Builds and validates the Documento entity from the generation request assembled in gerar.
     */
    private final GeraDocumentoService geraDocumentoService;
    private final DocumentoFinalidadeService documentoFinalidadeService;
    /**
     * Supplies the main entity and the current year used to pick the purposes offered in
     * getInitialValues.
     */
    private final ContextService contextService;

    public DocumentoService(DocumentoRepository documentoRepository,
                            CadastroGeralRepository cadastroGeralRepository,
                            PessoaRepository pessoaRepository,
                            GeraDocumentoService geraDocumentoService,
                            DocumentoFinalidadeService documentoFinalidadeService,
                            ContextService contextService) {
        this.documentoRepository = documentoRepository;
        this.cadastroGeralRepository = cadastroGeralRepository;
        this.pessoaRepository = pessoaRepository;
        this.geraDocumentoService = geraDocumentoService;
        this.documentoFinalidadeService = documentoFinalidadeService;
        this.contextService = contextService;
    }

    /**
     * The number is assigned before the debt items are completed because each new item key copies
     * documento.getDocumento(); in the reverse order the items would get a null document number.
     * Fields already filled are left alone, so saving an existing document again changes neither
     * its number nor its validation code.
     */
    @Override
    protected void beforeSave(Documento documento, Authentication authentication) {
        super.beforeSave(documento, authentication);
        if (Objects.isNull(documento.getDocumento())) {
            // Example: if the highest number stored for that entity, year and type is 41, this
            // document gets 42; the first of its kind gets 1.
            documento.setDocumento(getProximoNumeroDocumento(documento.getEntidade(), documento.getExercicio(), documento.getTipoDocumento()));
        }
        if (StringUtils.isBlank(documento.getCodigoValidacao())) {
            // A random UUID hashed with MD5 gives 32 hex characters, upper-cased here.
            documento.setCodigoValidacao(DigestUtils.md5Hex(UUID.randomUUID().toString()).toUpperCase());
        }
        completaItensDividaAtiva(documento);
    }

    /**
     * Os itens ainda sem chave recebem a chave do documento e a sequência seguinte à maior já usada
     * no documento (a primeira é 0, como na CDA avulsa).
     */
    private void completaItensDividaAtiva(Documento documento) {
        // Finds the next free sequence, ignoring items whose key or sequence is null. Existing
        // sequences 0 and 3 yield 4, and a document with no keyed items starts at 0.
        long sequencia = documento.getDocumentoItemDividaAtivas().stream()
                .map(DocumentoItemDividaAtiva::getId)
                .filter(Objects::nonNull)
                .map(DocumentoItemDividaAtivaId::getSequenciaItem)
                .filter(Objects::nonNull)
                .max(Long::compare)
                .map(maior -> maior + 1)
                .orElse(0L);
        for (DocumentoItemDividaAtiva item : documento.getDocumentoItemDividaAtivas()) {
            // Items that already have a key keep it; only new items consume sequence numbers, in
            // list order.
            if (Objects.isNull(item.getId())) {
                DocumentoItemDividaAtivaId id = new DocumentoItemDividaAtivaId();
                id.setEntidade(documento.getEntidade());
                id.setExercicio(documento.getExercicio());
                id.setTipoDocumento(documento.getTipoDocumento());
                id.setDocumento(documento.getDocumento());
                id.setSequenciaItem(sequencia++);
                item.setId(id);
            }
            // Every item, keyed or not, gets the back-reference to this document.
            item.setDocumento(documento);
        }
    }

    private Long getProximoNumeroDocumento(Long entidade, Long exercicio, Long tipoDocumento) {
        // The aggregate is null when no document matches the entity, year and type, and the return
        // maps that case to 1.
        Long maior = getEm().createQuery("select max(d.documento) from Documento d "
                        + "where d.entidade = :entidade and d.exercicio = :exercicio and d.tipoDocumento = :tipoDocumento", Long.class)
                .setParameter("entidade", entidade)
                .setParameter("exercicio", exercicio)
                .setParameter("tipoDocumento", tipoDocumento)
                .getSingleResult();
        return Objects.isNull(maior) ? 1L : maior + 1L;
    }

    /**
     * Emite o documento do tipo para o cadastro informado ou, sem cadastro (ou com a emissão por
     * contribuinte), para a pessoa do código informado.
     */
    public DocumentoDTO gerar(DocumentoGenericoDTO documentoGenericoDTO, TipoDocumentoEnum tipoDocumento) {
        GeracaoDocumentoDTO geracaoDocumentoDTO;
        // Boolean.TRUE.equals treats a null porCadastro as false. A request without the flag, or
        // with it but no cadastro id, takes the person path, which raises a validation error when
        // codigoPessoa is null.
        if (Boolean.TRUE.equals(documentoGenericoDTO.getPorCadastro()) && Objects.nonNull(documentoGenericoDTO.getIdCadastro())) {
            geracaoDocumentoDTO = GeracaoDocumentoDTO.from(documentoGenericoDTO, findCadastroGeral(documentoGenericoDTO.getIdCadastro()), tipoDocumento);
        } else {
            geracaoDocumentoDTO = GeracaoDocumentoDTO.from(documentoGenericoDTO, findPessoa(documentoGenericoDTO.getCodigoPessoa()), tipoDocumento);
        }
        Documento documento = geraDocumentoService.getDocumentoAndValida(geracaoDocumentoDTO);
        // The subtype comes from the request and is set after the generator has built and
        // validated the entity.
        documento.setSubTipo(documentoGenericoDTO.getSubTipo());
        // Saved with a null authentication, then mapped to a DTO from the stored entity.
        return DocumentoDTO.from(save(documento, null));
    }

    /**
     * Valores iniciais do formulário de emissão: a pessoa (a do pedido, na emissão por
     * contribuinte, ou a do cadastro) e as finalidades do tipo de documento no exercício atual.
     */
    @Transactional(readOnly = true)
    public DocumentoGenericoDTO getInitialValues(DocumentoSearchInitialValuesDTO documentoSearchInitialValuesDTO, TipoDocumentoEnum tipoDocumento) {
        boolean porContribuinte = documentoSearchInitialValuesDTO.getTipoFiltro().isPorContribuinte();
        Pessoa pessoa;
        if (porContribuinte) {
            // A contributor without an id is used as sent. One with an id is reloaded from the
            // repository, falling back to the sent object when no row is found. No contributor at
            // all raises a validation error.
            pessoa = Optional.ofNullable(documentoSearchInitialValuesDTO.getContribuinte())
                    .map(contribuinte -> Objects.isNull(contribuinte.getId())
                            ? contribuinte
                            : pessoaRepository.findById(contribuinte.getId()).orElse(contribuinte))
                    .orElseThrow(() -> new EloValidationException("Necessário informar o contribuinte."));
        } else {
            // Requires a cadastro id; if the cadastro has no person, the person fields below stay
            // empty.
            pessoa = findCadastroGeral(documentoSearchInitialValuesDTO.getIdCadastro()).getPessoa();
        }

        DocumentoGenericoDTO valoresIniciais = new DocumentoGenericoDTO();
        valoresIniciais.setPorCadastro(!porContribuinte);
        // The cadastro id is echoed back only on the cadastro path, matching the porCadastro flag
        // set just above.
        valoresIniciais.setIdCadastro(porContribuinte ? null : documentoSearchInitialValuesDTO.getIdCadastro());
        Optional.ofNullable(pessoa).ifPresent(p -> {
            valoresIniciais.setCodigoPessoa(p.getId());
            valoresIniciais.setPessoaNome(p.getNome());
            valoresIniciais.setPessoaCpfCnpj(p.getCnpjCpf());
            valoresIniciais.setTipoPessoa(p.getTipoPessoa());
        });
        // Purposes are looked up for the context's main entity and current year, converted to the
        // tributos DTO and sorted by description.
        List<DocumentoFinalidadeDTO> finalidades = documentoFinalidadeService
                .findByEntidadeAndExercicioAndTipoDocumentoId(contextService.getEntidadePrincipal(),
                        contextService.getExercicioAtual(), tipoDocumento.getValue())
                .stream()
                .map(DocumentoFinalidadeTributosDTO::from)
                .sorted(Comparator.comparing(DocumentoFinalidadeDTO::getDescricao))
                .collect(Collectors.toList());
        valoresIniciais.setFinalidadesDisponiveis(finalidades);
        return valoresIniciais;
    }

    /**
     * Cancela o documento na situação de cancelamento informada e registra o histórico.
     */
    public Documento cancelarDocumento(Long id, CancelamentoDocumentoDTO cancelamentoDocumentoDTO) {
        // Checks run in order: missing document, already cancelled, no situation given, situation
        // not in the database, situation not flagged as a cancellation. The first failing check
        // throws, and nothing is changed.
        Documento documento = findById(id)
                .orElseThrow(() -> new RecordNotFoundException(String.format("Documento %d não encontrado.", id)));
        if (Boolean.TRUE.equals(documento.getCancelado())) {
            throw new EloValidationException(String.format("O documento %d/%d já está cancelado.",
                    documento.getDocumento(), documento.getExercicio()));
        }
        if (Objects.isNull(cancelamentoDocumentoDTO.getSituacao()) || Objects.isNull(cancelamentoDocumentoDTO.getSituacao().getId())) {
            throw new EloValidationException("Situação é obrigatória no cancelamento do Documento");
        }
        SituacaoDocumento situacao = Optional.ofNullable(getEm().find(SituacaoDocumento.class, cancelamentoDocumentoDTO.getSituacao().getId()))
                .orElseThrow(() -> new EloValidationException(String.format("Situação de documento %d não encontrada.",
                        cancelamentoDocumentoDTO.getSituacao().getId())));
        if (!Boolean.TRUE.equals(situacao.getCancelamento())) {
            throw new EloValidationException(String.format("A situação \"%s\" não é uma situação de cancelamento.", situacao.getDescricao()));
        }

        // The same user and observation go into both the document's cancellation fields and the
        // history entry.
        String usuario = SecurityUtils.getUserAise();
        documento.setCancelado(Boolean.TRUE);
        documento.setSituacao(situacao);
        // The document keeps only the cancellation date, while the history entry records date and
        // time.
        documento.setDataCancelamento(LocalDate.now());
        documento.setUsuarioCancelamento(usuario);
        documento.setObservacaoCancelamento(cancelamentoDocumentoDTO.getObservacao());

        DocumentoHistoricoSituacao historico = new DocumentoHistoricoSituacao();
        historico.setDocumento(documento);
        historico.setSituacao(situacao);
        historico.setData(LocalDateTime.now());
        historico.setUsuario(usuario);
        historico.setObservacao(cancelamentoDocumentoDTO.getObservacao());
        // The entry is appended to the document's history collection, and the document is then
        // stored through the same save used for new documents.
        documento.getDocumentoHistoricoSituacoes().add(historico);

        return save(documento, null);
    }

    @Transactional(readOnly = true)
    public Documento getDocumentoByCodigoValidacao(String codigoValidacao) {
        return documentoRepository.findByCodigoValidacao(codigoValidacao);
    }

    /**
     * Os documentos válidos para impressão web do cadastro; null quando o cadastro não existe.
     */
    @Transactional(readOnly = true)
    public List<DocumentoProjection> getListDocumentoDTO(TipoCadastro tipoCadastro, Long cadastroGeral) {
        // Only a cadastro that is not logically deleted is matched, and the repository query
        // receives today's date.
        return cadastroGeralRepository.findOneByTipoCadastroAndCadastroGeralAndExclusaoLogicaFalse(tipoCadastro, cadastroGeral)
                .map(cadastro -> documentoRepository.findByCadastroGeral(cadastro, LocalDate.now()))
                .orElse(null);
    }

    @Transactional(readOnly = true)
    public Page<DocumentoDTO> getDocumentos(Optional<String> search, Pageable pageable) {
        // An absent search is passed to findByRsql as null.
        return findByRsql(search.orElse(null), pageable).map(DocumentoDTO::from);
    }

    /**
     * Os documentos não cancelados emitidos para o CPF/CNPJ e ainda válidos na data (os sem
     * validade não vencem), filtrados pela pesquisa RSQL opcional.
     */
    @Transactional(readOnly = true)
    public Page<DocumentoDTO> findAllDocumentoByCpfCnpj(String cpfCnpj, LocalDate data, Optional<String> search, Pageable pageable) {
        // A document counts as valid on the date when dataValidade is null or not earlier than
        // that date, so one expiring exactly on the date still counts. Cancelled documents and
        // other CPF/CNPJ values are excluded.
        Specification<Documento> validos = (root, query, cb) -> cb.and(
                cb.equal(root.get("cnpjCpf"), cpfCnpj),
                cb.equal(root.get("cancelado"), Boolean.FALSE),
                cb.or(cb.isNull(root.get("dataValidade")), cb.greaterThanOrEqualTo(root.get("dataValidade"), data)));
        return getRepository().findAll(comPesquisa(validos, search.orElse(null)), pageable).map(DocumentoDTO::from);
    }

    /**
     * As petições de execução de dívida ativa não canceladas, filtradas pela pesquisa RSQL.
     */
    @Transactional(readOnly = true)
    public Page<ExecucaoPeticaoResponseDTO> getDocumentosExecucoesAtivas(String search, Pageable pageable) {
        // Filters on the numeric value of the petition type and on cancelado being false, so under
        // SQL comparison a null cancelado does not match.
        Specification<Documento> ativas = (root, query, cb) -> cb.and(
                cb.equal(root.get("tipoDocumento"), TipoDocumentoEnum.PETICAO_DIVIDA_ATIVA.getValue()),
                cb.equal(root.get("cancelado"), Boolean.FALSE));
        return getRepository().findAll(comPesquisa(ativas, search), pageable).map(ExecucaoPeticaoResponseDTO::from);
    }

    /**
     * Joins an RSQL search onto a fixed filter: a null or blank search leaves the filter
     * unchanged, otherwise both conditions must hold.
     */
    private Specification<Documento> comPesquisa(Specification<Documento> specification, String search) {
        if (StringUtils.isBlank(search)) {
            return specification;
        }
        return specification.and(RsqlUtils.createSpecFrom(getEm(), Documento.class, search));
    }

    @Transactional(readOnly = true)
    public DocumentoDTO findDocumentoById(Long id) {
        // Uses the DTO factory that also carries the debt items, unlike the listing methods.
        return findById(id)
                .map(DocumentoDTO::fromWithDocumentoItemDividaAtivas)
                .orElseThrow(() -> new RecordNotFoundException(String.format("Documento %d não encontrado.", id)));
    }

    @Transactional(readOnly = true)
    public Boolean existsDocumentoCDA(Long numero, Long exercicio) {
        return documentoRepository.existsDocumentoCDAByNumeroAndExercicio(numero, exercicio);
    }

    @Transactional(readOnly = true)
    public Documento findDocumentoByEntidadeAndExercicioAndTipoDocumentoAndDocumento(Long entidade, Long exercicio,
                                                                                   Long tipoDocumento, Long documento) {
        return documentoRepository.findByEntidadeTributacaoEntidadeIdAndEntidadeTributacaoExercicioAndTipoDocumentoAndDocumento(
                entidade, exercicio, tipoDocumento, documento);
    }

    /**
     * Desfaz os vínculos da certidão com petições.
     */
    public void removeDividaAtivaPeticao(Long idCertidao) {
        documentoRepository.removeDividaAtivaPeticao(idCertidao);
    }

    private CadastroGeral findCadastroGeral(Long idCadastro) {
        // A null id is rejected up front with a validation error instead of reaching the
        // repository.
        if (Objects.isNull(idCadastro)) {
            throw new EloValidationException("Necessário informar o cadastro.");
        }
        // A missing cadastro is also reported as a validation error, not as
        // RecordNotFoundException.
        return cadastroGeralRepository.findById(idCadastro)
                .orElseThrow(() -> new EloValidationException(String.format("Cadastro Geral %d não encontrado", idCadastro)));
    }

    private Pessoa findPessoa(Long codigoPessoa) {
        // Persons follow the same pattern: a null code and an unknown code both raise validation
        // errors.
        if (Objects.isNull(codigoPessoa)) {
            throw new EloValidationException("Necessário informar o contribuinte.");
        }
        return pessoaRepository.findById(codigoPessoa)
                .orElseThrow(() -> new EloValidationException(String.format("Contribuinte %d não encontrado", codigoPessoa)));
    }
}
