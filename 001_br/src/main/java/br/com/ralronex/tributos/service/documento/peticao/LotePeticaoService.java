/*
 * Builds and manages batches of petitions for CDAs. A simulation selects CDAs by filter, turns
 * them into numbered items (one per taxpayer or one per CDA) and saves the batch. An asynchronous
 * job later merges each item's petition PDF into one file, sends it to file storage and records it
 * on the batch, sending start, completion or failure notifications along the way. Item search
 * combines a fixed batch-id filter with a caller's RSQL query. Each petition PDF is either
 * downloaded from a stored single file or rendered as a report filtered by the document's exercise
 * and number.
 */
package br.com.ralronex.tributos.service.documento.peticao;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticao;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticaoItem;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticaoItemDetalhe;
import br.com.ralronex.tributos.domain.documento.peticao.SituacaoLotePeticao;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.documento.peticao.CdaGeracaoPeticaoDTO;
import br.com.ralronex.tributos.dto.documento.peticao.GeracaoLotePeticaoDTO;
import br.com.ralronex.tributos.report.loader.PeticaoDividaAtivaParamLoader;
import br.com.ralronex.tributos.repository.documento.peticao.LotePeticaoItemRepository;
import br.com.ralronex.tributos.repository.documento.peticao.LotePeticaoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ArquivoUnicoService;
import br.com.ralronex.tributos.service.CertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;
import br.com.ralronex.tributos.util.UsuarioUtils;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Extends the generic CRUD service and overrides its save and delete hooks; collaborators come in
 * through the Lombok constructor generated for the final fields that have no initializer.
 */
@Service
@RequiredArgsConstructor
public class LotePeticaoService extends CrudService<LotePeticao, Long> {
    private final CertidaoDividaAtivaService certidaoDividaAtivaService;
    private final LotePeticaoItemRepository lotePeticaoItemRepository;
    /**
     * Initialized inline, so the generated constructor leaves it out; it is held per instance
     * rather than as a static.
     */
    private final Logger logger = LoggerFactory.getLogger(LotePeticaoService.class);
    private final TarefaAssincronaService tarefaAssincronaService;
    private final LotePeticaoItemService lotePeticaoItemService;
    private final DocumentoService documentoService;

    private final PeticaoDividaAtivaParamLoader peticaoDividaAtivaParamLoader;

    private final AiseRelatorioService aiseRelatorioService;
    private final ArquivoUnicoService arquivoUnicoService;
    private final ResolversHandler resolversHandler;
    private final LotePeticaoRepository lotePeticaoRepository;
    private final NotificacaoService notificacaoService;

    /**
     * Runs the base hook first, then has the entity set its children's ids before the save goes
     * on.
     */
    @Override
    protected void beforeSave(LotePeticao entity, Authentication authentication) {
        super.beforeSave(entity, authentication);
        entity.setChildrenId();
    }

    /**
     * Checks both filter rules before any query runs, so an invalid DTO never reaches the CDA
     * lookup and nothing is saved.
     */
    public LotePeticao gerarSimulacao(GeracaoLotePeticaoDTO geracaoLotePeticaoDTO) {

        if (!geracaoLotePeticaoDTO.isValid()) {
            throw new EloValidationException("Filtros invalidos. Informe pelo menos um filtro");
        }
        if (!geracaoLotePeticaoDTO.isDateValid()) {
            throw new EloValidationException("Filtro de data inválido. Deve ser passado ou os dois valores ou nenhum.");
        }

        LotePeticao lotePeticao = new LotePeticao();
        lotePeticao.setDataSimulacao(LocalDate.now());
        lotePeticao.setFiltro(geracaoLotePeticaoDTO.filtro());
        lotePeticao.setAjuizarDebitos(geracaoLotePeticaoDTO.getAjuizarDebitos());
        lotePeticao.setUsuario(UsuarioUtils.getUsuarioAise());

        // An empty result throws, so a batch with no items is never persisted by this method.
        List<CdaGeracaoPeticaoDTO> itens = certidaoDividaAtivaService.findCdaGeracaoPeticao(geracaoLotePeticaoDTO);

        if (itens.isEmpty()) {
            throw new EloValidationException("Não foi encontrada nenhuma CDA com os filtros informados.");
        }

        lotePeticao.setSituacao(SituacaoLotePeticao.SIMULACAO_GERADA);
        lotePeticao.setAgruparPorContribuinte(geracaoLotePeticaoDTO.getAgruparPorContribuinte());
        lotePeticao.setItens(agruparItens(geracaoLotePeticaoDTO, itens));

        // Saved with no Authentication, so beforeSave and the base hooks receive null here.
        return save(lotePeticao, null);
    }

    /**
     * Numbers the items from 1 in the order they are built. For CDAs of persons 7, 7 and 9,
     * grouping yields two items with sequences 1 and 2, while no grouping yields three items
     * numbered 1, 2 and 3.
     */
    private List<LotePeticaoItem> agruparItens(GeracaoLotePeticaoDTO geracaoLotePeticaoDTO, List<CdaGeracaoPeticaoDTO> cdas) {

        List<LotePeticaoItem> itensGerados = new ArrayList<>();
        // A mutable counter is needed because the lambdas below can only capture effectively final
        // variables.
        AtomicLong sequencia = new AtomicLong(1L);

         if (geracaoLotePeticaoDTO.getAgruparPorContribuinte()) {

             // groupingBy keeps each taxpayer's CDAs in input order, but its default map does not
             // keep taxpayer order, so sequence numbers across taxpayers follow the map's
             // iteration order.
             Map<Long, List<CdaGeracaoPeticaoDTO>> itensAgrupados = cdas.stream()
                  .collect(Collectors.groupingBy(CdaGeracaoPeticaoDTO::getPessoa));

             itensAgrupados.forEach((pessoaId, itensAgrupadosPorContribuinte) -> {
                 LotePeticaoItem itemGerado = buildPeticaoItem(itensAgrupadosPorContribuinte);
                 itemGerado.setSequencia(sequencia.getAndIncrement());
                 itensGerados.add(itemGerado);
             });
         } else {
             List<LotePeticaoItem> itensNaoAgrupados = cdas.stream().map(itemNaoAgrupado -> {
                 LotePeticaoItem itemGerado = buildPeticaoItem(Collections.singletonList(itemNaoAgrupado));
                 itemGerado.setSequencia(sequencia.getAndIncrement());

                 return itemGerado;
             }).collect(Collectors.toList());

             itensGerados.addAll(itensNaoAgrupados);

         }

         return itensGerados;
    }

    /**
     * Each detail points to a Documento that carries only its id. The caller sets the item's
     * sequence.
     */
    private LotePeticaoItem buildPeticaoItem(List<CdaGeracaoPeticaoDTO> itens) {

        LotePeticaoItem lotePeticaoItem = new LotePeticaoItem();
        lotePeticaoItem.setDetalhes(itens.stream().map(item -> {

                    LotePeticaoItemDetalhe lotePeticaoItemDetalhe = new LotePeticaoItemDetalhe();
                    Documento documento = new Documento();
                    documento.setId(item.getIdDocumento());
                    lotePeticaoItemDetalhe.setDocumento(documento);

                    return lotePeticaoItemDetalhe;
                }).collect(Collectors.toList())
        );
        return lotePeticaoItem;
    }

    /**
     * The batch restriction and the optional RSQL filter are evaluated on a separate root inside
     * an EXISTS subquery that is matched to the outer row by id. Any joins the RSQL predicate
     * creates therefore belong to the subquery, not to the paged outer query.
     */
    public Page<LotePeticaoItem> searchItens(Long idLote, String search, Pageable pageable) {
        // For idLote 42 this gives "lote.id==42".
        String idClause = String.format("lote.id==%d", idLote);

        // search must not be null. An empty search filters by lote only. Otherwise it is parsed
        // on its own and ANDed, so an "or" in search cannot escape the lote filter.
        Specification<LotePeticaoItem> loteSpecification = RsqlUtils.createSpecFrom(getEm(), LotePeticaoItem.class, idClause);
        Specification<LotePeticaoItem> subQuerySpecification = search.isEmpty() ? loteSpecification
                : loteSpecification.and(RsqlUtils.createSpecFrom(getEm(), LotePeticaoItem.class, search));

        // The intersection cast makes the lambda serializable as well as a Specification.
        Specification<LotePeticaoItem> specification = (Specification<LotePeticaoItem> & Serializable) (root, query, criteriaBuilder) -> {
            Subquery<LotePeticaoItem> subquery = query.subquery(LotePeticaoItem.class);
            Root<LotePeticaoItem> subQueryRoot = subquery.from(LotePeticaoItem.class);

            subquery.select(subQueryRoot)
                    .where(
                            criteriaBuilder.and(
                                    criteriaBuilder.equal(root.get("id"), subQueryRoot.get("id")),
                                    subQuerySpecification.toPredicate(subQueryRoot, query, criteriaBuilder)
                            )
                    );

            // The outer query also pins the batch id directly on its own root, next to the EXISTS
            // test.
            return criteriaBuilder.and(
                    criteriaBuilder.equal(root.get("lote").get("id"), idLote),
                    criteriaBuilder.exists(subquery)
            );
        };

        return lotePeticaoItemRepository.findAll(specification, pageable);
    }

    public List<LotePeticaoItem> getItensValidos(Long idLotePeticao) {
        return lotePeticaoItemRepository.getItensValidos(idLotePeticao);
    }

    /**
     * Only a batch still in the simulation-generated state may be removed; any other state aborts
     * the delete after the base hook has run.
     */
    @Override
    protected void beforeDelete(LotePeticao entity, Authentication authentication) {
        super.beforeDelete(entity, authentication);
        if (!SituacaoLotePeticao.SIMULACAO_GERADA.equals(entity.getSituacao())) {
            throw new EloValidationException(String.format("Não é permitido remover lote com situação diferente de %s", SituacaoLotePeticao.SIMULACAO_GERADA.getDescricao()));
        }
    }

    /**
     * Through the Spring proxy this runs on another thread and inside a transaction; calling it
     * from within this class would skip both annotations. It creates the task execution and sends
     * the STARTED notification. The id that comes back is then passed to the later notifications
     * of the same task.
     */
    @Async
    @Transactional
    public void printPeticaoLoteAgrupado(Long idLotePeticao, String search, Sort sort, Integer totalPeticoes) {
        TarefaAssincronaExecucao execucao = tarefaAssincronaService.createTarefaASsincronaImpressaoAgrupadaLotePeticao(idLotePeticao);

        Long tarefa = execucao.getTarefaAssincrona().getId();

        UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();

        Optional<UUID> notificacaoId = notificacaoService.send("Iniciando Geração Petições em Lote", String.format("Iniciando a geração do PDF das Petições em Lote %s", tarefa),
                execucao.getTarefaAssincrona(), Optional.empty(), userSecurityDTO, NotificationStatus.STARTED);

        groupArquivosPeticao(idLotePeticao, search, sort, execucao, tarefa, totalPeticoes, userSecurityDTO, notificacaoId);
    }

    /**
     * The lookup and the check come before the try, so a failure there propagates instead of
     * marking the execution as failed.
     */
    private void groupArquivosPeticao(Long idLote, String search, Sort sort, TarefaAssincronaExecucao execucao, Long tarefa, Integer totalPeticoes, UserSecurityDTO userSecurityDTO, Optional<UUID> notificacaoId) {
        LotePeticao lotePeticao = getEm().getReference(LotePeticao.class, idLote);

        if (Objects.isNull(lotePeticao)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o Lote de Petições de id %d.", idLote));
        }

        // Any exception while fetching items, merging, uploading or saving is caught. The
        // execution is marked with the error and a FAILED notification is sent, so nothing
        // propagates from the async call.
        try {
            logger.info("Iniciando agrupamento das Petições");

            Page<LotePeticaoItem> lotePeticaoItens = lotePeticaoItemService.getItensPeticaoLote(lotePeticao.getId(), search, sort, totalPeticoes);

            ArquivoNovoRequest arquivoNovoRequest = getArquivoNovoRequest(lotePeticao.getId(), lotePeticaoItens);

            // This call is where the merged content is actually sent; the request built before it
            // only wraps the stream.
            Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);

            // The print date comes from the stored file's creation timestamp, not from the local
            // clock, and is saved together with the file id and the printing user.
            lotePeticao.setIdArquivoImpressao(arquivo.getId());
            lotePeticao.setDataImpressao(arquivo.getDataCriacao().toLocalDate());
            lotePeticao.setUsuarioImpressao(SecurityUtils.getUserAise());
            lotePeticaoRepository.save(lotePeticao);

            // The execution is finalized only after the batch has been saved with the file
            // reference.
            tarefaAssincronaService.finalizarExecucao(execucao);

            notificacaoService.send("Finalizada Geração Petições em Lote", String.format("Finalizada com sucesso a geração das Petições em Lote da tarefa %s.", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.COMPLETED);

            logger.info("Finalizada a geração do arquivo de Petições em Lote e disponibilizado no S3");
        } catch (Exception e) {
            tarefaAssincronaService.marcarExecucaoComErro(execucao, e.getMessage());

            logger.error("Erro ao agrupar arquivos de Petições {} ", e.getMessage(), e);

            notificacaoService.send("Finalizada Geração Petições em Lote", String.format("Ocorreu um erro na geração do PDF de Petições Agrupadas da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.FAILED);
        }
    }

    private ArquivoNovoRequest getArquivoNovoRequest(Long idLote, Page<LotePeticaoItem> lotePeticaoItens) throws IOException {
        InputStream inputStream = groupArquivoLotePeticao(lotePeticaoItens);

        return uploadArquivoAgrupado(idLote, inputStream);
    }

    /**
     * Only builds the request, tagged with the current thread's tenant and the module. Nothing is
     * sent until groupArquivosPeticao passes it to criarArquivo.
     */
    private ArquivoNovoRequest uploadArquivoAgrupado(Long idLote, InputStream inputStream) {
        // The timestamp has minute resolution with no separators, so two runs for the same batch
        // within one minute produce the same name. The name carries no extension; the content type
        // marks it as PDF.
        String nomeArquivo = String.format("Lote_Peticoes_Agrupadas_Numero_Lote_%d_%s", idLote, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));

        ArquivoNovoRequest arquivoNovoRequest = ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                .fileName(nomeArquivo)
                .content(inputStream)
                .contentType(ContentType.APPLICATION_PDF)
                .build();

        return arquivoNovoRequest;
    }

    /**
     *
     * Método responsável pelo agrupamento das Petições
     */
    private InputStream groupArquivoLotePeticao(Page<LotePeticaoItem> lotePeticaoItens) throws IOException {

        // Loads each item's petition PDF in turn, appends it to one target document and closes it
        // right after appending. The merged result is saved to memory and returned as a stream, so
        // the whole file is held as byte arrays. The target document is closed even if a step
        // fails.
        PDDocument document = new PDDocument();
        try {
            for (LotePeticaoItem lotePeticaoItem : lotePeticaoItens) {
                PDFMergerUtility pdfMerge = new PDFMergerUtility();
                byte[] arquivoTemp = printPeticao(lotePeticaoItem.getDocumento().getId());
                PDDocument pdfDocument = PDDocument.load(arquivoTemp);
                try {
                    pdfMerge.appendDocument(document, pdfDocument);
                } finally {
                    pdfDocument.close();
                }
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            document.save(byteArrayOutputStream);

            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            document.close();
        }
    }

    /**
     * Parses the id first, so a malformed UUID and any client failure both end as a validation
     * exception. The storage key is the fixed prefix plus the UUID, and the signed URL comes from
     * the file client.
     */
    public String getUrlArquivoLotePeticao(String idArquivo) {
        try {
            UUID uuid = UUID.fromString(idArquivo);
            ArquivoDownloadRequest arquivoDownloadRequest = ArquivoDownloadRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()), "oxy_tributos/" + uuid);
            return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
        } catch (Exception ex) {
            throw new EloValidationException("Falha ao fazer o download do arquivo." + ex.getMessage());
        }
    }

    /**
     * A document without a single-file id is rendered as a report, and a null render result
     * becomes a 400. Otherwise the stored PDF is downloaded as is.
     */
    public byte[] printPeticao(Long id) {
        Documento documento = documentoService.findOne(id);
        if (Objects.isNull(documento.getIdArquivoUnico())) {
            ImprimirRelatorioDTO imprimirRelatorioDTO = buildImpressaoPeticao(documento);
            byte[] arquivo = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);
            if (Objects.isNull(arquivo)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "O relatório está inválido");
            }
            return arquivo;
        }
        return arquivoUnicoService.baixarPDF(documento.getIdArquivoUnico());
    }

    /**
     * Builds a report request from the report tied to the document's type, throwing 404 when the
     * document or that report is missing.
     */
    public ImprimirRelatorioDTO buildImpressaoPeticao(Documento documento) {
        if (Objects.isNull(documento)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Documento de Petição não encontrado");
        }
        Relatorio relatorio = documento.getDocumentoTipo().getRelatorio();
        if (Objects.isNull(relatorio)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Relatório não encontrado");
        }

        // With exercise 7 and document 120 this yields " td.Exercicio = 7 and td.Documento = 120
        // ". The same string filters the main report and both subreports.
        String filtro = String.format(" td.Exercicio = %d and td.Documento = %d ", documento.getExercicio(), documento.getDocumento());
        ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();

        dto.setRelatorio(relatorio.getId().getRelatorio());
        dto.setModulo(relatorio.getId().getModulo());
        dto.setTipoRelatorioFromEnum(relatorio.getId().getTipoRelatorio());
        dto.setFiltro(filtro);

        // Report parameters are loaded per exercise.
        dto.setListParametros(peticaoDividaAtivaParamLoader.load(documento.getExercicio()));
        // Sets a single screen variable naming the CDA debit table, ended by the platform line
        // separator that %n produces.
        dto.setListVariaveisAmbienteTela(String.format("TabelaCDADebito=%s%n", "tribdocumentoitemdividaativa"));
        dto.setSubReports(buildSubReports(filtro));

        return dto;
    }

    /**
     * Both subreports get the same filter. They sit in a HashSet, so their order is not fixed.
     */
    private SubReportDTO buildSubReports(String filtro) {
        SubReportDTO subReportDTO = new SubReportDTO();
        subReportDTO.setItems(Sets.newHashSet(
                new SubReportItemDTO("Certidao", filtro),
                new SubReportItemDTO("CertidaoProprietario", filtro)));
        return subReportDTO;
    }

    /**
     * Every file operation in this class goes through the client returned by
     * getArquivoClientMinio.
     */
    private ArquivoClient resolveArquivoClient() {
        return resolversHandler.getArquivoClientMinio();
    }
}
