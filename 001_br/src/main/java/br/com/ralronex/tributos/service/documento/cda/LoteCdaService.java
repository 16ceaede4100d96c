/*
 * Manages lotes of CDA items: it creates simulation lotes from a debt filter, recalculates the
 * charges on their items, lists and summarizes them, guards deletion and protest, and builds one
 * merged PDF of a lote's certificates. The PDF path starts in printCDALoteAgrupado, which
 * registers an async task and a STARTED notification. groupArquivosLoteCDA then renders each
 * item's certificate, merges them, uploads the result through the file client and stores the file
 * id on the lote. protestarLoteCda handles one item per call inside a batch job and records its
 * failures as GeracaoProtestoErro rows, not exceptions, while updateSituacaoLoteProtesto moves the
 * lote's situation.
 */
package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.documento.cda.LoteCda;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;
import br.com.ralronex.tributos.domain.protesto.GeracaoProtestoErro;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.LoteCdaItemDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.documento.cda.LoteCdaResumoDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.repository.GeracaoProtestoErroRepository;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemRepository;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.CertidaoDividaAtivaService;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DocumentoService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.ProtestoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service built on the generic CrudService, so beforeSave and beforeDelete run inside the
 * inherited save and delete flows; Lombok builds the constructor that injects every final field
 * except the initialized logger.
 */
@Service
@AllArgsConstructor
public class LoteCdaService extends CrudService<LoteCda, Long> {

    private final Logger logger = LoggerFactory.getLogger(LoteCdaService.class);

    private final DebitoRepository debitoRepository;

    private final ContextService contextService;

    private final FormaPagamentoService formaPagamentoService;

    private final CalculoAcrescimoService calculoAcrescimoService;

    private final LoteCdaRepository loteCdaRepository;

    private final LoteCdaItemRepository loteCdaItemRepository;

    private final LoteCdaItemService loteCdaItemService;

    private final TarefaAssincronaService tarefaAssincronaService;

    private final CertidaoDividaAtivaService certidaoDividaAtivaService;

    private final ResolversHandler resolversHandler;

    private final ProtestoService protestoService;

    private final DocumentoService documentoService;

    private final GeracaoProtestoErroRepository geracaoProtestoErroRepository;

    private final NotificacaoService notificacaoService;

    @Override
    protected void beforeSave(LoteCda loteCda, Authentication authentication) {
        super.beforeSave(loteCda, authentication);
        loteCda.setChildrenId();
    }

    /**
     * Recalculates charges in place on every detail of every given item, so the caller's entities
     * carry the new values and nothing is saved here. The default payment form is looked up once
     * and shared by all details, and discount calculation is switched off.
     */
    public void calcularAcrescimosGeracaoCda(LocalDate dataReferencia, List<LoteCdaItem> itens, Long entidade) {
        FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        itens.forEach(cda -> {
            cda.getItemDetalhes().forEach(itemDetalhe -> {
                AcrescimoDTO acrescimo = AcrescimoDTO.of(itemDetalhe, formaPagamento.getId());
                acrescimo.setEntidade(entidade);
                acrescimo.setDataReferencia(dataReferencia);
                acrescimo.setCalculaValorDesconto(Boolean.FALSE);

                // calculaAcrescimos fills the DTO, and the four computed amounts are then copied
                // back onto the detail; a value the calculation leaves unset is copied as it
                // stands.
                calculoAcrescimoService.calculaAcrescimos(acrescimo, Optional.empty());
                itemDetalhe.setValor(acrescimo.getValor());
                itemDetalhe.setValorMulta(acrescimo.getValorMulta());
                itemDetalhe.setValorJuros(acrescimo.getValorJuros());
                itemDetalhe.setValorCorrecao(acrescimo.getValorCorrecao());
            });
        });
    }

    /**
     * Missing lotes become a REST NOT_FOUND error carrying the id, not an empty result.
     */
    public LoteCdaResumoDTO getResumo(Long id) {
        return loteCdaRepository.getResumo(id)
                .orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND,
                        String.format("Não foi encontrado o lote com id: %d", id)));
    }

    public Page<LoteCdaItem> searchItens(Long id, String search, Pageable pageable) {
        String idClause = String.format("lote.id==%d", id);
        // The caller's filter is parsed on its own and ANDed, so that an "or" inside it cannot
        // widen the result beyond this lote. An empty filter leaves only the lote clause. isEmpty
        // is called on the filter, so it must not be null.
        Specification<LoteCdaItem> specification = RsqlUtils.createSpecFrom(getEm(), LoteCdaItem.class, idClause);
        if (!search.isEmpty()) {
            specification = specification.and(RsqlUtils.createSpecFrom(getEm(), LoteCdaItem.class, search));
        }
        return loteCdaItemRepository.findAll(specification, pageable);
    }

    /**
     * The debt check runs before anything is built, so no lote is stored when the filter matches
     * no eligible debt. The new lote starts as GERANDO_SIMULACAO with today's date and the current
     * user, and it keeps the raw filter for the later simulation step.
     */
    public LoteCda gerarLoteSimulacao(String filtro) {
        validateDebitosNotFound(filtro);
        LoteCda loteCda = new LoteCda();
        loteCda.setDataSimulacao(LocalDate.now());
        loteCda.setSituacao(SituacaoLoteCda.GERANDO_SIMULACAO);
        loteCda.setUsuario(SecurityUtils.getUserAise());
        loteCda.setFiltro(filtro);
        return loteCdaRepository.save(loteCda);
    }

    /**
     * Uses the current principal entity from the context, so the same filter can pass for one
     * entity and fail for another.
     */
    private void validateDebitosNotFound(String filtro) {
        Long entidade = contextService.getEntidadePrincipal();
        if (debitoRepository.findDebitosGeracaoCDA(filtro, entidade).isEmpty()) {
            throw new EloValidationException("Não foi encontrado nenhum débito para gerar uma certidão de dívida ativa, verifique se os débitos já estão inclusos em outras CDA's.");
        }
    }

    public boolean isCdasEmpty(Long idLote) {
        return loteCdaRepository.findOne(idLote).getItens().isEmpty();
    }

    /**
     * Throws a validation error for an unknown id and also for a lote whose CDAs are all
     * cancelled, so callers always receive a lote with at least one live CDA.
     */
    public LoteCda getToGeracaoProtesto(Long idLote) {
        LoteCda loteCda = loteCdaRepository.findById(idLote).orElseThrow(() -> new EloValidationException(String.format("Lote de CDA com id: %d não foi encontrado!", idLote)));
        validateAllCdasCanceladas(loteCda);
        return loteCda;
    }

    private void validateAllCdasCanceladas(LoteCda loteCda) {
        if (loteCda.areAllCdasCancelados()) {
            throw new EloValidationException(String.format("Não é possível protestar o lote de CDA %d pois todas as CDA's do lote estão canceladas", loteCda.getId()));
        }
    }

    public List<BigDecimal> getDebitoParcelaTributoInvalidoFromLoteCda(Long id) {
        return loteCdaRepository.findDebitoParcelaTributoInvalidoFromLoteCda(id);
    }

    /**
     * After the inherited checks, deletion is refused unless the lote is still a simulation
     * outcome: ERRO_SIMULACAO or SIMULACAO_GERADA pass, while GERANDO_SIMULACAO, for example, is
     * rejected with its description in the message.
     */
    @Override
    protected void beforeDelete(LoteCda entity, Authentication authentication) {
        super.beforeDelete(entity, authentication);
        if (!canDelete(entity)) {
            throw new EloValidationException(String.format("Não é permitido remover lote com situação igual a %s", entity.getSituacao().getDescricao()));
        }
    }

    private boolean canDelete(LoteCda lote) {
        return SituacaoLoteCda.ERRO_SIMULACAO.equals(lote.getSituacao()) || SituacaoLoteCda.SIMULACAO_GERADA.equals(lote.getSituacao());
    }

    /**
     * Runs on another thread inside its own transaction. The execution record and the STARTED
     * notification are created before the merge, and the returned notification id is passed on so
     * that the later COMPLETED or FAILED message is sent against the same notification.
     */
    @Async
    @Transactional
    public void printCDALoteAgrupado(Long idLoteCda, String search, Sort sort, Integer totalCdas) {
        TarefaAssincronaExecucao execucao = tarefaAssincronaService.createTarefaAssincronaImpressaoAgrupadaLoteCDA(idLoteCda);
        Long tarefa = execucao.getTarefaAssincrona().getId();

        UserSecurityDTO userSecurityDTO = SecurityUtils.getUserSecurityDTO();
        final Optional<UUID> notificacaoId = notificacaoService.send("Iniciada geração de PDF de CDA em lote",
                String.format("Iniciada a geração do PDF do Lote CDA da tarefa %s", tarefa),
                execucao.getTarefaAssincrona(), Optional.empty(), userSecurityDTO, NotificationStatus.STARTED);

        groupArquivosLoteCDA(idLoteCda, search, sort, execucao, tarefa, userSecurityDTO, totalCdas, notificacaoId);
    }

    /**
     * Failures after the lookup are caught and turned into an execution marked with the error plus
     * a FAILED notification. Nothing is rethrown, so the async caller never sees them and the
     * lote's print fields stay unchanged.
     */
    private void groupArquivosLoteCDA(Long idLoteCda, String search, Sort sort, TarefaAssincronaExecucao execucao, Long tarefa, UserSecurityDTO userSecurityDTO, Integer totalCdas, Optional<UUID> notificacaoId) {
        LoteCda loteCda = this.getEm().getReference(LoteCda.class, idLoteCda);
        if (Objects.isNull(loteCda)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o Lote CDA de id %d.", idLoteCda));
        }
        try {
            logger.info("Iniciando o agrupamento dos arquivos de Lote CDA");
            // Items are fetched with the caller's search, sort and totalCdas, so the PDF holds
            // only the CDAs that this query returns, in its order.
            Page<LoteCdaItem> loteCdaItens = loteCdaItemService.findLoteCdaItem(loteCda.getId(), search, sort, totalCdas);

            ArquivoNovoRequest arquivoNovoRequest = getArquivoNovoRequest(loteCda.getId(), loteCdaItens);
            // The upload happens here; the helper only builds the request around the merged bytes.
            Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);

            // The print fields are set only after a successful upload, so the lote never points to
            // a file that was not created.
            loteCda.setIdArquivoImpressao(arquivo.getId());
            loteCda.setDataImpressao(arquivo.getDataCriacao().toLocalDate());
            loteCda.setUsuarioImpressao(SecurityUtils.getUserAise());

            loteCdaRepository.save(loteCda);

            // The execution is closed before the COMPLETED notification, so a user who follows the
            // notification finds the task already finished.
            tarefaAssincronaService.finalizarExecucao(execucao);

            notificacaoService.send("Finalizada geração de PDF de CDA em lote",
                    String.format("Finalizada com sucesso a geração do PDF do Lote CDA da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.COMPLETED);
            logger.info("Finalizado o agrupamento dos arquivos de Lote CDA e disponibilizado no S3");
        } catch (Exception e) {
            tarefaAssincronaService.marcarExecucaoComErro(execucao, e.getMessage());
            logger.error("Erro ao agrupar arquivos de Lote CDA {} ", e.getMessage(), e);
            notificacaoService.send("Finalizada geração de PDF de CDA em lote",
                    String.format("Ocorreu um erro na geração do PDF do Lote CDA da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.FAILED);
        }
    }

    /**
     * Merges first and then wraps the stream in a request; an IOException from merging reaches the
     * catch in groupArquivosLoteCDA.
     */
    private ArquivoNovoRequest getArquivoNovoRequest(Long idLote, Page<LoteCdaItem> loteCdaItens) throws IOException {
        InputStream inputStream = mergeArquivosLoteCda(loteCdaItens);
        return uploadArquivoAgrupado(idLote, inputStream);
    }

    private ArquivoNovoRequest uploadArquivoAgrupado(Long idLote, InputStream inputStream) {
        // The name has minute precision, so two prints of the same lote within one minute get
        // identical names.
        String nomeArquivo = String.format("Lote_CDA_Agrupado_Numero_Lote_%d_%s",
                idLote, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));

        // The tenant comes from the current thread's tenant context, so this must run on a thread
        // where that context is set.
        ArquivoNovoRequest arquivoNovoRequest = ArquivoNovoRequest.builder(
                        Tenant.create(TenantContextHolder.getCurrentTenantId()),
                        Modulo.OXY_TRIBUTOS)
                .fileName(nomeArquivo)
                .content(inputStream)
                .contentType(ContentType.APPLICATION_PDF)
                .build();
        return arquivoNovoRequest;
    }

    /**
     * Each certificate is rendered to bytes, loaded and appended in page order to one target
     * document. The result is saved to memory and returned as a byte stream, so the whole PDF sits
     * in memory; an empty page of items yields a document with no pages.
     */
    private InputStream mergeArquivosLoteCda(Page<LoteCdaItem> loteCdaItens) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (LoteCdaItem loteCdaItem : loteCdaItens) {
                // A fresh merger is created for every item.
                PDFMergerUtility pdfMerge = new PDFMergerUtility();
                byte[] arquivoTemp = certidaoDividaAtivaService.printCertidaoDividaAtiva(loteCdaItem.getDocumento().getId());
                // Each source document is closed right after its pages are appended, so only one
                // source is open at a time.
                try (PDDocument pdfDocument = PDDocument.load(arquivoTemp)) {
                    pdfMerge.appendDocument(document, pdfDocument);
                }
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            document.save(byteArrayOutputStream);
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * Any failure, including an id that is not a UUID, becomes one generic validation error and
     * the cause is not passed on. The key is the fixed "oxy_tributos/" prefix plus the UUID, and
     * the signed URL is returned.
     */
    public String getUrlArquivoLoteCDA(String idArquivo) {
        try {
            UUID uuid = UUID.fromString(idArquivo);
            ArquivoDownloadRequest arquivoDownloadRequest = ArquivoDownloadRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()), ("oxy_tributos/" + uuid));
            return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
        } catch (Exception exception) {
            throw new EloValidationException("Falha ao fazer o download no arquivo.");
        }
    }

    /**
     * The same client serves both the upload and the download URL, so both use one storage
     * backend.
     */
    private ArquivoClient resolveArquivoClient() {
        return resolversHandler.getArquivoClientMinio();
    }

    /**
     * Handles one lote item inside a batch job and returns null when no new protest should come
     * from it. This happens when the document already has a protest, which prevents duplicates,
     * and also when any step fails.
     */
    public Protesto protestarLoteCda(LoteCdaItemDTO loteCdaItem, JobExecution jobExecution) {
        try {
            Documento documento = documentoService.findDocumentoByEntidadeAndExercicioAndTipoDocumentoAndDocumento(
                    loteCdaItem.getEntidadeDocumento(), loteCdaItem.getExercicioDocumento(), loteCdaItem.getTipoDocumento(), loteCdaItem.getDocumento());

            Optional<Protesto> protestoGerado = protestoService.findByDocumento(documento);

            if (protestoGerado.isPresent()) {
                return null;
            }

            // The protest takes the current exercise from the context, not the document's own
            // exercise.
            Long exercicio = contextService.getExercicioAtual();
            Protesto protesto = certidaoDividaAtivaService.createProtesto(documento.getId(), exercicio);
            // The protest is linked to the running job execution so that the batch can track it.
            protesto.setBatchJobExecution(BatchJobExecution.of(jobExecution));

            return protesto;

        } catch (Exception ex) {
            LoteCdaItem itemLoteCda = loteCdaItemService.findOne(loteCdaItem.getIdLoteCdaItem());
            createGeracaoProtesotErro(jobExecution, ex, itemLoteCda);
            return null;
        }
    }

    @Transactional
    private void createGeracaoProtesotErro(JobExecution jobExecution, Exception ex, LoteCdaItem itemLoteCda) {
        GeracaoProtestoErro geracaoProtestoErro = new GeracaoProtestoErro();
        geracaoProtestoErro.setErro(ex.getMessage());
        geracaoProtestoErro.setLoteCdaItem(itemLoteCda);
        geracaoProtestoErro.setBatchJobExecutionSimulacao(BatchJobExecution.of(jobExecution));
        geracaoProtestoErro.setAtivo(Boolean.TRUE);
        geracaoProtestoErroRepository.save(geracaoProtestoErro);
    }

    /**
     * Loads the lote, overwrites its situation and saves it, with no check of the current
     * situation.
     */
    public void updateSituacaoLoteProtesto(SituacaoLoteCda situacaoLoteCda, Long idLote) {
        LoteCda loteCda = loteCdaRepository.findOne(idLote);
        loteCda.setSituacao(situacaoLoteCda);
        loteCdaRepository.save(loteCda);
    }
}
