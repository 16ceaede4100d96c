/*
 * Reads, cancels and prints comunicado records and their cadastro entries, on top of the inherited
 * CRUD and RSQL search. Lookups by the composite identifier throw a validation error when nothing
 * is found, and cancellation or validation refuses a comunicado already in CANCELADO. Batch
 * printing runs asynchronously: printLoteComunicado opens a tracked async task and a STARTED
 * notification, loads the filtered cadastros, and hands them to a private chain that renders each
 * one to PDF, merges them in memory, uploads the result through the MinIO file client and marks
 * every cadastro IMPRESSO. getUrlArquivoLoteComunicado later turns the stored file id into a
 * signed download URL through the same client.
 */
package br.com.ralronex.tributos.service.comunicado;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoCadastro;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.dto.ComunicadoDto;
import br.com.ralronex.tributos.dto.SituacaoComunicado;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.repository.ComunicadoCadastroRepository;
import br.com.ralronex.tributos.repository.ComunicadoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.BatchService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@Slf4j
@AllArgsConstructor
public class ComunicadoService extends CrudService<Comunicado, ComunicadoId> {

    private final ComunicadoRepository comunicadoRepository;
    private final ComunicadoCadastroRepository comunicadoCadastroRepository;
    /**
     * Supplies both the filtered cadastro list for batch printing and the per-cadastro PDF bytes
     * that get merged.
     */
    private final ComunicadoCadastroService comunicadoCadastroService;
    private final TarefaAssincronaService tarefaAssincronaService;
    private final ResolversHandler resolversHandler;
    private final NotificacaoService notificacaoService;
    private final BatchService batchService;

    /**
     * Applies the RSQL expression through the inherited findByRsql and converts each entity of the
     * page to a DTO, keeping the paging metadata.
     */
    public Page<ComunicadoDto> search(String search, Pageable pageable) {
        return findByRsql(search, pageable).map(ComunicadoDto::from);
    }

    /**
     * Throws EloValidationException naming entidade, exercicio and idComunicado when no comunicado
     * matches the identifier.
     */
    public ComunicadoDto findComunicadoDTOById(ComunicadoId comunicadoId) {
        var comunicado = comunicadoRepository.findOne(comunicadoId);

        if(Objects.isNull(comunicado)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o comunicado com identificador: " +
                    "Entidade %d, Exercicio %d e idComunicado %d", comunicadoId.getEntidade(), comunicadoId.getExercicio(), comunicadoId.getIdComunicado()));
        }

        var comunicadoDTO = ComunicadoDto.from(comunicado);

        var batchJobExecution = comunicado.getBatchJobExecutionComunicado();

        // A comunicado with no batch job execution goes back without job parameters.
        if(Objects.isNull(batchJobExecution)) {
            return comunicadoDTO;
        }

        // Job parameters are fetched by execution id from the batch service and attached to the
        // DTO before it is returned.
        var jobParameters = batchService.getJobParametersById(batchJobExecution.getId());

        comunicadoDTO.setJobParameters(jobParameters);

        return comunicadoDTO;
    }

    /**
     * Performs only the existence and not-cancelled checks, throwing EloValidationException for
     * either; it changes nothing and returns normally when both pass.
     */
    public void validateEnderecosGlobais(final Long entidade, final Long exercicio, final Long idComunicado) throws Exception {
        var comunicadoId = ComunicadoId.of(entidade, exercicio, idComunicado);
        var comunicado = comunicadoRepository.findOne(comunicadoId);
        if(Objects.isNull(comunicado)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o comunicado com identificador: Entidade %d, Exercicio %d e idComunicado %d", entidade, exercicio, idComunicado));
        }
        if(SituacaoComunicado.CANCELADO.equals(comunicado.getSituacao())) {
            throw new EloValidationException("Este comunicado já foi cancelado");
        }
    }

    public Comunicado cancelComunicado(final Long entidade, final Long exercicio, final Long idComunicado) {
        var comunicadoId = ComunicadoId.of(entidade, exercicio, idComunicado);
        var comunicado = comunicadoRepository.findOne(comunicadoId);
        if(Objects.isNull(comunicado)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o comunicado com identificador: Entidade %d, Exercicio %d e idComunicado %d", entidade, exercicio, idComunicado));
        }
        if(SituacaoComunicado.CANCELADO.equals(comunicado.getSituacao())) {
            throw new EloValidationException("Este comunicado já foi cancelado");
        }

        // The cadastro rows are moved to CANCELADO, with its description, before the comunicado
        // itself; both updates are issued by identifier parts rather than through the loaded
        // entity.
        comunicadoCadastroRepository.updateComunicadoCadastrosSituacao(entidade, exercicio, idComunicado, SituacaoComunicadoCadastro.CANCELADO, SituacaoComunicadoCadastro.CANCELADO.getDescricao());
        comunicadoRepository.updateComunicadoSituacaoCancelado(entidade, exercicio, idComunicado);

        // Because the updates above go by identifier, the loaded instance is set to CANCELADO here
        // so the returned object matches the new stored state.
        comunicado.setSituacao(SituacaoComunicado.CANCELADO);

        return comunicado;
    }

    /**
     * Runs on another thread, so the caller returns at once; progress and outcome are reported
     * only through the async task record and user notifications. The task and the STARTED
     * notification are created before the cadastros are loaded.
     */
    @Async
    @Transactional
    public void printLoteComunicado(final Long entidade, final Long exercicio, final Long idComunicado, String search, Sort sort) {
        var comunicadoId = ComunicadoId.of(entidade, exercicio, idComunicado);

        var execucao = tarefaAssincronaService.createTarefaAssincronaImpressaoLoteComunicado(comunicadoId.toString());

        var tarefa = execucao.getTarefaAssincrona().getId();

        var userSecurityDTO = SecurityUtils.getUserSecurityDTO();

        // The notification id returned here is passed on, so the later COMPLETED or FAILED message
        // refers to the same notification.
        var notificacaoId = notificacaoService.send("Geração de Comunicados em Lote",
                String.format("Iniciada a geração do PDF do Lote de Comunicado da tarefa %s", tarefa),
                execucao.getTarefaAssincrona(), Optional.empty(), userSecurityDTO, NotificationStatus.STARTED);

        // The sort decides the page order of the merged PDF, since cadastros are merged in list
        // order.
        List<ComunicadoCadastro> comunicadosCadastro = comunicadoCadastroService.findByRsql(entidade, exercicio, idComunicado, search, sort);

        groupArquivosLoteComunicado(comunicadosCadastro, comunicadoId, execucao, tarefa, userSecurityDTO, notificacaoId);
    }

    /**
     * Any failure in here, including the NOT_FOUND raised for a missing comunicado, is caught and
     * rethrown as EloValidationException with the cause message appended to the fixed text.
     */
    public String getUrlArquivoLoteComunicado(final Long entidade, final Long exercicio, final Long idComunicado) {
        try {
            Comunicado comunicado = comunicadoRepository.findById(ComunicadoId.of(entidade, exercicio, idComunicado))
                    .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Comunicado não encontrado"));

            // The object key is the fixed prefix oxy_tributos/ followed by the print file id that
            // the batch print stored on the comunicado, under the current tenant.
            ArquivoDownloadRequest arquivoDownloadRequest = ArquivoDownloadRequest.create(
            		Tenant.create(TenantContextHolder.getCurrentTenantId()), "oxy_tributos/" + comunicado.getIdArquivoImpressao());

            return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
        } catch(Exception ex) {
            throw new EloValidationException("Falha ao recuperar URL de download do arquivo." + ex.getMessage());
        }
    }

    /**
     * The null check sits outside the try, so a null list propagates as an exception without
     * marking the task failed; every other failure is caught, recorded on the task, reported as a
     * FAILED notification and logged, and is not rethrown.
     */
    private void groupArquivosLoteComunicado(List<ComunicadoCadastro> comunicadosCadastro, ComunicadoId comunicadoId, TarefaAssincronaExecucao execucao, Long tarefa, UserSecurityDTO userSecurityDTO, Optional<UUID> notificacaoId) {
        if(Objects.isNull(comunicadosCadastro)) {
            throw new EloValidationException(String.format("Não foi possível encontrar o Lote de Comunicado de id %s.", comunicadoId.toString()));
        }

        try {
            log.info("Iniciando o agrupamento dos arquivos de Lote de Comunicado");

            ArquivoNovoRequest arquivoNovoRequest = getArquivoNovoRequest(comunicadoId.toString(), comunicadosCadastro);

            // criarArquivo sends the merged PDF; its returned id is what later download URLs are
            // built from.
            Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);

            comunicadosCadastro.forEach(comunicadoCadastro -> {
                // Each cadastro points its parent comunicado at the same uploaded file, so all
                // cadastros of the batch share one print file id.
                comunicadoCadastro.getId().getComunicado().setIdArquivoImpressao(arquivo.getId());

                comunicadoCadastro.setSituacao(SituacaoComunicadoCadastro.IMPRESSO);
                comunicadoCadastro.setDescricaoSituacao(SituacaoComunicadoCadastro.IMPRESSO.getDescricao());
            });

            // Saving happens only after the upload succeeded, so a failed merge or upload leaves
            // every cadastro in its previous situation.
            comunicadoCadastroRepository.saveAll(comunicadosCadastro);

            // The task is finalized before the COMPLETED notification is sent.
            tarefaAssincronaService.finalizarExecucao(execucao);
            notificacaoService.send("Finalizada Geração de Comunicados em Lote", String.format("Finalizada com sucesso a geração do PDF do Lote de Comunicado da tarefa %s", tarefa),
                            execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.COMPLETED);

            log.info("Finalizado o agrupamento dos arquivos de Lote de Comunicado e disponibilizado no S3");
        } catch (Exception e) {
            tarefaAssincronaService.marcarExecucaoComErro(execucao, e.getMessage());

            notificacaoService.send("Erro na Geração de Comunicados em Lote", String.format("Ocorreu um erro na geração do PDF do Lote de Comunicado da tarefa %s", tarefa),
                    execucao.getTarefaAssincrona(), notificacaoId, userSecurityDTO, NotificationStatus.FAILED);

            log.error("Erro ao agrupar arquivos de Lote de Comunicado {} ", e.getMessage(), e);
        }
    }

    /**
     * Merges first and then wraps the resulting stream in a request; nothing is sent until the
     * caller passes it to criarArquivo.
     */
    private ArquivoNovoRequest getArquivoNovoRequest(String comunicadoId, List<ComunicadoCadastro> comunicadosCadastro) throws IOException {

        var inputStream = groupArquivosLoteComunicado(comunicadosCadastro);

        return uploadArquivoAgrupado(comunicadoId, inputStream);
    }

    private ArquivoNovoRequest uploadArquivoAgrupado(String comunicadoId, InputStream inputStream) {
        // The name is the comunicado identifier plus the current local time to the minute in
        // yyyyMMddHHmm form, so two prints of the same comunicado within one minute get the same
        // name.
        String nomeArquivo = String.format("Comunicado_Lote_%s_%s", comunicadoId,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));

        return ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                .fileName(nomeArquivo)
                .content(inputStream).contentType(ContentType.APPLICATION_PDF).build();
    }

    // Junta os PDFs de cada cadastro do lote em um único documento
    private InputStream groupArquivosLoteComunicado(List<ComunicadoCadastro> comunicadosCadastro) throws IOException {
        // Source documents are kept open instead of closed right after appending, because the
        // destination may still use their content until it is saved; the finally block closes them
        // all, even when a print or load fails midway.
        List<PDDocument> documentosOrigem = new ArrayList<>();
        try (PDDocument document = new PDDocument()) {
            for (ComunicadoCadastro comunicadoCadastro : comunicadosCadastro) {
                PDFMergerUtility pdfMerge = new PDFMergerUtility();

                // Renders one cadastro's PDF from its comunicado's entidade, exercicio and
                // idComunicado plus the cadastro sequencia.
                byte[] arquivoTemp = comunicadoCadastroService.print(
                        comunicadoCadastro.getId().getComunicado().getId().getEntidade(),
                        comunicadoCadastro.getId().getComunicado().getId().getExercicio(),
                        comunicadoCadastro.getId().getComunicado().getId().getIdComunicado(),
                        comunicadoCadastro.getId().getSequencia());

                PDDocument pdfDocument = PDDocument.load(arquivoTemp);
                documentosOrigem.add(pdfDocument);

                pdfMerge.appendDocument(document, pdfDocument);
            }

            // The whole merged file is built as a byte array in memory and handed back as a fresh
            // input stream, so memory use grows with the number and size of cadastros in the
            // batch.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            document.save(byteArrayOutputStream);

            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            for (PDDocument pdfDocument : documentosOrigem) {
                pdfDocument.close();
            }
        }
    }

    /**
     * Both the batch upload and the download URL go through this MinIO client from the resolver
     * handler.
     */
    private ArquivoClient resolveArquivoClient() {
        return resolversHandler.getArquivoClientMinio();
    }
}
