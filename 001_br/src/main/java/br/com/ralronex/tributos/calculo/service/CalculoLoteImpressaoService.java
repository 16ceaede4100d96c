/*
 * Manages the print batches of a tax calculation: it splits grouped items into persisted batches,
 * builds a segmented print-shop file per batch, merges a batch's carnê PDFs into one zipped PDF,
 * and hands out signed download URLs. The validaInicio methods reject a batch that has error items
 * or a running task with the same "batch/generation/calculo" key, and the print-shop variant also
 * marks the batch GERANDO_ARQUIVO. The @Async start methods do not repeat those checks; they
 * create a TarefaAssincronaExecucao, do the work, and close the execution as finished or failed
 * with notifications. Every file goes through the single client from resolveArquivoClient under
 * the current tenant, and the stored file ids let later download and delete calls rebuild the same
 * storage path. duplicarLoteImpressao moves a batch's error items into a new batch.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoRemocaoRequest;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.common.dto.EntidadeInfo;
import br.com.ralronex.core.common.service.EntidadeService;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoGeracaoLote;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressao;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.domain.SituacaoLoteGeracaoArquivo;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaBoletoDTO;
import br.com.ralronex.tributos.calculo.dto.ArquivoGraficaItemDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoDTO;
import br.com.ralronex.tributos.calculo.dto.LoteItemDTO;
import br.com.ralronex.tributos.calculo.repository.ArquivoGraficaRepository;
import br.com.ralronex.tributos.calculo.repository.CalculoCadastroRepository;
import br.com.ralronex.tributos.calculo.repository.CalculoLoteImpressaoItemRepository;
import br.com.ralronex.tributos.calculo.repository.CalculoLoteImpressaoRepository;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.inscricaocadastral.ConfiguracaoInscricaoCadastral;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.ImpressaoDTO;
import br.com.ralronex.tributos.dto.UserSecurityDTO;
import br.com.ralronex.tributos.enums.NotificationStatus;
import br.com.ralronex.tributos.notification.impl.GeracaoArquivoGraficaNotification;
import br.com.ralronex.tributos.service.ConfiguracaoInscricaoCadastralService;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.TarefaAssincronaService;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;
import br.com.ralronex.tributos.service.ws.AisePdfService;
import br.com.ralronex.tributos.util.ListUtils;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends the read-only base service, whose getRepository() and getEm() serve the paged query; all
 * writes here go straight through the injected repositories.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class CalculoLoteImpressaoService extends ReadOnlyService<CalculoLoteImpressao, Long> {

  private final CalculoLoteImpressaoItemService calculoLoteImpressaoItemService;
  private final CalculoLoteImpressaoRepository calculoLoteImpressaoRepository;
  private final ResolversHandler resolversHandler;
  private final EntidadeService entidadeService;
  private final ArquivoGraficaRepository arquivoGraficaRepository;
  private final ConfiguracaoInscricaoCadastralService configuracaoInscricaoCadastralService;
  private final AisePdfService aisePdfService;
  private final TarefaAssincronaService tarefaAssincronaService;
  /**
   * Sends user-addressed notifications for the PDF task; the id returned by the first send is
   * reused so later sends refer to the same notification.
   */
  private final NotificacaoService notificacaoService;
  /**
   * Sends batch-level notifications: success, error text, and the percentage progress reported
   * while the print-shop file is built.
   */
  private final GeracaoArquivoGraficaNotification notificationHandler;
  private final CalculoLoteImpressaoItemRepository calculoLoteImpressaoItemRepository;
  private final CalculoCadastroRepository calculoCadastroRepository;

  private static final Logger LOGGER =
      LoggerFactory.getLogger(CalculoLoteImpressaoService.class);

  /**
   * Pages the print batches whose generation belongs to one calculo, optionally narrowed by an
   * RSQL search, and maps each row to CalculoLoteImpressaoDTO.
   */
  public Page<CalculoLoteImpressaoDTO> findbyCalculoId(final Long idCalculo,
      final String search, final Pageable pageable) {
    // The search is parsed on its own and ANDed as a specification, so that an "or" or a
    // parenthesis typed by the user cannot widen the result beyond this calculo. A blank or null
    // search leaves only the id clause.
    final String idClause = String.format("calculoGeracaoLote.calculo.id==%d", idCalculo);
    final Specification<CalculoLoteImpressao> specification =
        RsqlUtils.createSpecFrom(getEm(), CalculoLoteImpressao.class, idClause);
    return getRepository().findAll(StringUtils.isBlank(search) ? specification
            : specification.and(RsqlUtils.createSpecFrom(getEm(), CalculoLoteImpressao.class, search)), pageable)
        .map(CalculoLoteImpressaoDTO::of);
  }

  /**
   * Splits each named group of items into batches of at most quantidadePorLote items, saves each
   * batch and creates its items. Example: a group "A" with 250 items and quantidadePorLote 100
   * becomes three batches of 100, 100 and 50 named "A - Parte 1", "A - Parte 2" and "A - Parte 3";
   * a group that fits in one batch keeps its plain name.
   */
  public List<CalculoLoteImpressao> createLoteImpressao(final CalculoGeracaoLote calculoGeracaoLote,
      final Map<String, List<LoteItemDTO>> lotes) {

    List<CalculoLoteImpressao> loteImpressaoList = new ArrayList<>();
    // A single counter for the whole call, so ordem runs 1, 2, 3… across all groups in the map's
    // iteration order rather than restarting per group; AtomicLong is used because the lambdas
    // need a mutable holder.
    final AtomicLong ordem = new AtomicLong();
    lotes.forEach((lote, loteItens) -> {
      final int quantidadeMaximaPorLote;
      // A null, zero or negative quantidadePorLote means no limit: the whole group becomes one
      // batch. With no limit and an empty group the size is 0, which Guava's Lists.partition
      // rejects.
      if (Objects.nonNull(calculoGeracaoLote.getQuantidadePorLote())
          && calculoGeracaoLote.getQuantidadePorLote() > 0) {
        quantidadeMaximaPorLote = calculoGeracaoLote.getQuantidadePorLote().intValue();
      } else {
        quantidadeMaximaPorLote = loteItens.size();
      }
      // Null items are dropped before partitioning, but the fallback size above counts them; it is
      // still at least the non-null count, so the group still yields one partition.
      final List<List<LoteItemDTO>> partitions = Lists.partition(loteItens.stream()
          .filter(Objects::nonNull).collect(Collectors.toList()), quantidadeMaximaPorLote);
      // Part numbers restart at 1 for each group and are only used when the group splits into more
      // than one batch.
      AtomicLong parte = new AtomicLong();
      partitions.forEach(lotesPartition -> {
        final CalculoLoteImpressao loteImpressao = new CalculoLoteImpressao();
        ordem.incrementAndGet();
        loteImpressao.setCalculoGeracaoLote(calculoGeracaoLote);
        loteImpressao.setDescricao(lote);
        loteImpressao.setOrdem(ordem.get());
        loteImpressao.setQuantidadeItens(Long.valueOf(lotesPartition.size()));
        if (partitions.size() > 1) {
          loteImpressao.setDescricao(String.format("%s - Parte %d",
              loteImpressao.getDescricao(), parte.incrementAndGet()));
        }
        // The saved batch is handed to the item service so its items are created against the
        // persisted row.
        final CalculoLoteImpressao calculoLoteImpressao = calculoLoteImpressaoRepository
            .save(loteImpressao);
        loteImpressaoList.add(loteImpressao);
        calculoLoteImpressaoItemService.createLoteImpressaoItem(calculoLoteImpressao, lotesPartition);
      });
    });

    return loteImpressaoList;
  }

  /**
   * Builds and uploads the print-shop file for one batch, then closes the given execution. The
   * calculo must be in CARNE_GERADO, ARQUIVO_GERADO or ERRO_GERACAO_CARNE; any other situation
   * records the error on the execution and on the batch, notifies, and throws.
   */
  public void generateArquivoGrafica(final CalculoLoteImpressao calculoLoteImpressao,
                                     final TarefaAssincronaExecucao execucao) {
    final Calculo calculo = calculoLoteImpressao.getCalculoGeracaoLote().getCalculo();
    if (Arrays
        .asList(SituacaoCalculo.CARNE_GERADO, SituacaoCalculo.ARQUIVO_GERADO,
            SituacaoCalculo.ERRO_GERACAO_CARNE)
        .contains(calculo.getSituacao())) {

      // A batch that already has a file id is not rebuilt, so running the task again only
      // re-notifies and re-marks the batch as generated.
      if (Objects.isNull(calculoLoteImpressao.getIdArquivoGrafica())) {
        final Arquivo arquivo = uploadArquivoGrafica(calculoLoteImpressao);
        calculoLoteImpressao.setIdArquivoGrafica(arquivo.getId());
        calculoLoteImpressao.setDataGeracaoArquivo(arquivo.getDataCriacao().toLocalDate());
        // The calculo moves to ARQUIVO_GERADO only when the repository reports that every batch of
        // the calculo has a file.
        if (calculoLoteImpressaoRepository.todosLotesDoCalculoPossuemArquivoGerado(calculo.getId())){
          calculo.setSituacao(SituacaoCalculo.ARQUIVO_GERADO);
        }
        calculoLoteImpressaoRepository.save(calculoLoteImpressao);
      }
      notificationHandler.notify(calculoLoteImpressao, "Arquivo da Gráfica gerado com sucesso!",
          NotificationStatus.SUCCESS);
      calculoLoteImpressao.setSituacao(SituacaoLoteGeracaoArquivo.ARQUIVO_GERADO);
      calculoLoteImpressaoRepository.save(calculoLoteImpressao);
      tarefaAssincronaService.finalizarExecucao(execucao);
    } else {
      // The error state is saved and notified before the exception is thrown; the caller's
      // noRollbackFor keeps those writes committed.
      final String erro = String.format(
          "Não é possível gerar arquivo da gráfica para cálculo com situação %s.",
          calculo.getSituacao().getDescricao());
      tarefaAssincronaService.marcarExecucaoComErro(execucao, erro);
      calculoLoteImpressao.setSituacao(SituacaoLoteGeracaoArquivo.ERRO_GERACAO);
      calculoLoteImpressaoRepository.save(calculoLoteImpressao);
      notificationHandler.notify(calculoLoteImpressao, erro, NotificationStatus.ERROR);
      throw new EloValidationException(erro);
    }
  }

  /**
   * Runs on a separate thread, so the caller returns at once. EloValidationException does not roll
   * back, which preserves the error state written by generateArquivoGrafica; under Spring's
   * default rules, other runtime exceptions roll back.
   */
  @Async
  @Transactional(noRollbackFor = EloValidationException.class)
  public void startTarefaArquivoGrafica(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao = calculoLoteImpressaoRepository
        .findById(id).orElseThrow(
            () -> new EloValidationException(
                String.format("Não foi encontrado lote de impressão com id %d.", id)));
    LOGGER.debug(
        "Criação da tarefa GERACAO_ARQUIVO_GRAFICA para o lote: {}, calculo geração: {}, calculo: {}]",
        calculoLoteImpressao.getId(), calculoLoteImpressao.getCalculoGeracaoLote().getId(),
        calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId());
    // The task key is "batchId/generationId/calculoId", for example "7/3/12", the same format
    // verifyIfExistsTarefa searches for to detect a duplicate run.
    final TarefaAssincronaExecucao execucao = tarefaAssincronaService
        .createTarefaAssincronaGeracaoArquivoGrafica(String.format("%s/%s/%s",
            calculoLoteImpressao.getId(),
            calculoLoteImpressao.getCalculoGeracaoLote().getId(),
            calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId()));
    generateArquivoGrafica(calculoLoteImpressao, execucao);
  }

  /**
   * Starts the PDF task on a separate thread: it records the execution, sends a STARTED
   * notification, and passes that notification's id on so the COMPLETED or FAILED message updates
   * the same one. generateCarneLotePdf catches every exception, so this transaction commits even
   * when the work fails.
   */
  @Async
  @Transactional
  public void createImpressaoCarneLotePdf(final Long id, final UserSecurityDTO userId) {
    final CalculoLoteImpressao calculoLoteImpressao =
        calculoLoteImpressaoRepository.findById(id).orElseThrow(
            () -> new EloValidationException(
                String.format("Não foi encontrado lote de impressão com id %d.", id)));
    LOGGER.debug(
        "Criação da tarefa IMPRESSAO_CARNE_LOTE_PDF para o lote: {}, calculo geração: {}, calculo: {}]",
        calculoLoteImpressao.getId(), calculoLoteImpressao.getCalculoGeracaoLote().getId(),
        calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId());
    final TarefaAssincronaExecucao execucao = tarefaAssincronaService
        .createTarefaAssincronaImpressaoCarneLotePdf(String.format("%s/%s/%s",
            calculoLoteImpressao.getId(), calculoLoteImpressao.getCalculoGeracaoLote().getId(),
            calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId()));
    final Long tarefa = execucao.getTarefaAssincrona().getId();
    Optional<UUID> notificacaoId = notificacaoService.send(
        "Impressão dos carnês a partir do lote em PDF",
        String.format("Iniciada a geração do PDF dos carnês da tarefa %s", tarefa),
        execucao.getTarefaAssincrona(), Optional.empty(), userId,
        br.com.ralronex.lib.painel.dto.NotificationStatus.STARTED);
    generateCarneLotePdf(calculoLoteImpressao, userId, execucao, tarefa, notificacaoId);
  }

  /**
   * Pre-check for the print-shop task: it fails when a task with the same key is running or when
   * any item of the batch is in error, and otherwise marks the batch GERANDO_ARQUIVO.
   */
  @Transactional
  public void validaInicioTarefaArquivoGrafica(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao = calculoLoteImpressaoRepository.findById(id)
        .orElseThrow(() -> new EloValidationException(
            String.format("Não foi encontrado lote de impressão com id %d.", id)));
    verifyIfExistsTarefa(calculoLoteImpressao,
        TipoTarefaAssincrona.GERACAO_ARQUIVO_GRAFICA,
        "CHAVE_ID_GERACAO_ARQUIVO_GRAFICA");
    List<CalculoLoteImpressaoItem> itens =
        this.calculoLoteImpressaoItemRepository.findCalculoLoteImpressaoItemWithError(id);
    if (!itens.isEmpty()) {
      throw new EloValidationException(
          "Exitem carnês com erro, não será possível gerar o Arquivo!");
    }
    calculoLoteImpressao.setSituacao(SituacaoLoteGeracaoArquivo.GERANDO_ARQUIVO);
    // Flushes so the GERANDO_ARQUIVO state is written to the database before the method returns.
    this.calculoLoteImpressaoRepository.saveAndFlush(calculoLoteImpressao);
  }

  /**
   * Pre-check for the PDF task, using the same two rejections as the print-shop check but without
   * changing the batch's state.
   */
  @Transactional
  public void validaInicioTarefaGeracaoPdf(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao = calculoLoteImpressaoRepository.findById(id)
        .orElseThrow(() -> new EloValidationException(
            String.format("Não foi encontrado lote de impressão com id %d.", id)));
    verifyIfExistsTarefa(calculoLoteImpressao,
        TipoTarefaAssincrona.IMPRESSAO_CARNE_LOTE_PDF,
        "CHAVE_ID_IMPRESSAO_CARNE_LOTE_PDF");
    List<CalculoLoteImpressaoItem> itens =
        this.calculoLoteImpressaoItemRepository.findCalculoLoteImpressaoItemWithError(id);
    if (!itens.isEmpty()) {
      throw new EloValidationException(
          "Exitem carnês com erro, não será possível continuar com a geração!");
    }
  }

  /**
   * Returns a signed GET URL for the batch's zipped carnê PDF. It is meaningful only after the PDF
   * task has stored idCarnePdf, because the storage key is built by plain concatenation with that
   * id.
   */
  public String printUrlCarnePdf(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao =
        calculoLoteImpressaoRepository.findById(id).orElseThrow(
            () -> new EloValidationException(
                String.format("Não foi encontrado lote de impressão com id %d.", id)));
    final ArquivoDownloadRequest arquivoDownloadRequest =
        ArquivoDownloadRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()),
            "oxy_tributos/" + calculoLoteImpressao.getIdCarnePdf());
    return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
  }

  /**
   * Writes the print-shop file in a fixed order. Segment A is written once as a header. Each debt
   * then gets C, D, E and F (E and F for real-estate cadastros), J when there is a compromissário,
   * N, O with that item's boletos, and Q when it has variable fields. Segment Z closes the file
   * with the debt count. The file name carries a minute-resolution timestamp in the yyyyMMddHHmm
   * pattern.
   */
  private Arquivo uploadArquivoGrafica(final CalculoLoteImpressao calculoLoteImpressao) {
    log.debug("Iniciando geração de arquivo da gráfica do lote de impressão {}",
        calculoLoteImpressao.getId());
    final String nomeArquivo =
        String.format("RalronexOxyArquivoGrafica%s",
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
    EntidadeInfo entidadePrincipal = entidadeService.findEntidadePrincipal();
    ConfiguracaoInscricaoCadastral configuracao =
        configuracaoInscricaoCadastralService.getConfiguracao();

    log.debug("Iniciando busca dos débitos");
    List<ArquivoGraficaItemDTO> debitos = arquivoGraficaRepository.loadItens(calculoLoteImpressao);
    int quantidadeTotalDebitos = debitos.size();
    log.debug("Foram encontrados {} debitos para gerar o arquivo da gráfica.",
        quantidadeTotalDebitos);

    // Boletos are grouped by batch item, so the logged size is the number of items that have
    // boletos, not the number of boletos.
    Map<Long, List<ArquivoGraficaBoletoDTO>> boletos =
        arquivoGraficaRepository.loadBoletos(calculoLoteImpressao.getId()).stream()
            .collect(Collectors.groupingBy(ArquivoGraficaBoletoDTO::getIdItemLoteImpressao));
    log.debug("Foram encontrados {} boletos para gerar o arquivo da gráfica.", boletos.size());
    var arquivoGrafica = new ArquivoGrafica(nomeArquivo);
    arquivoGrafica.gerarSegmentoA(calculoLoteImpressao, entidadePrincipal.getDescricao());
    ListUtils.forEachWithCounter(debitos, (index, item) -> {
      log.trace("Inserindo dados do item {}/{}", index, quantidadeTotalDebitos);
      arquivoGrafica.gerarSegmentoC(item, configuracao);
      arquivoGrafica.gerarSegmentoD(item);

      // Only real-estate (IMOBILIARIO) cadastros get the E/F segments and, optionally, J; other
      // cadastro types skip straight to N.
      if (TipoCadastro.IMOBILIARIO.getValue().equals(item.getTipoCadastro())) {
        arquivoGrafica.gerarSegmentoE(item);
        arquivoGrafica.gerarSegmentoF(item);
        if (Objects.nonNull(item.getCodigoPessoaCompromissario())) {
          arquivoGrafica.gerarSegmentoJ(item);
        }
      }

      arquivoGrafica.gerarSegmentoN(item);
      // An item with no boleto looks up a missing key, so the map returns null and that null is
      // passed to segment O.
      arquivoGrafica.gerarSegmentoO(boletos.get(item.getIdItemLoteImpressao()));
      if (!item.getCamposVariaveis().isEmpty()) {
        arquivoGrafica.gerarSegmentoQ(item.getCamposVariaveis());
      }

      // Logs every 500th index and the final one to keep debug output small on large batches.
      if (index % 500 == 0 || index == quantidadeTotalDebitos) {
        log.debug("Processando registro {} de {}. ", index, quantidadeTotalDebitos);
      }
      // Sends the progress percentage with long arithmetic and integer division. For example, with
      // 400 debts, index 199 gives 200 * 100 / 400 = 50.
      notificationHandler.notify(calculoLoteImpressao,
          Long.toString((index + 1) * 100L / quantidadeTotalDebitos),
          NotificationStatus.PROGRESS);
    });

    // finalizaGeracaoArquivo must run before the bytes are read below, so the uploaded content is
    // the finished archive.
    arquivoGrafica.gerarSegmentoZ(debitos.size());
    arquivoGrafica.finalizaGeracaoArquivo();

    log.debug("Finalizou montagem do arquivo da gráfica");

    final ArquivoNovoRequest arquivoNovoRequest =
        ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()),
            Modulo.OXY_TRIBUTOS).fileName(nomeArquivo)
            .content(new ByteArrayInputStream(arquivoGrafica.getOutStream().toByteArray()))
            .contentType(ContentType.APPLICATION_ZIP).build();

    // The returned Arquivo supplies the id and creation time that generateArquivoGrafica stores on
    // the batch.
    final Arquivo result = resolveArquivoClient().criarArquivo(arquivoNovoRequest);
    log.debug("Finalizado upload para o s3 do arquivo da grafica.");
    return result;
  }

  /**
   * Builds a signed GET URL for a stored print-shop file from its id; the id must be non-null
   * because toString is called on it.
   */
  public String getUrlArquivoGrafica(final UUID idArquivo) {
    final ArquivoDownloadRequest arquivoDownloadRequest =
        ArquivoDownloadRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()),
            "oxy_tributos/" + idArquivo.toString());
    return resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest).getUrlAssinada();
  }

  /**
   * A single resolver for every upload, download and removal, so the stored ids always resolve
   * against the same storage backend.
   */
  private ArquivoClient resolveArquivoClient() {
    return resolversHandler.getArquivoClientMinio();
  }

  /**
   * Removes a batch's print-shop file and clears its file id, generation date and situation, then
   * sets the calculo back to CARNE_GERADO. The calculo must be in ARQUIVO_GERADO; a batch without
   * a file is left unchanged without error.
   */
  public void deletarArquivoGrafica(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao =
        calculoLoteImpressaoRepository.findById(id).orElseThrow(
            () -> new EloValidationException(
                String.format("Não foi encontrado lote de impressão com id %d.", id)));
    final Calculo calculo = calculoLoteImpressao.getCalculoGeracaoLote().getCalculo();
    if (SituacaoCalculo.ARQUIVO_GERADO.equals(calculo.getSituacao())) {
      if (Objects.nonNull(calculoLoteImpressao.getIdArquivoGrafica())) {
        final ArquivoRemocaoRequest arquivoRemocaoRequest =
            ArquivoRemocaoRequest.create(Tenant.create(TenantContextHolder.getCurrentTenantId()),
                "oxy_tributos/" + calculoLoteImpressao.getIdArquivoGrafica().toString());
        resolveArquivoClient().removerArquivo(arquivoRemocaoRequest);
        calculoLoteImpressao.setIdArquivoGrafica(null);
        calculoLoteImpressao.setDataGeracaoArquivo(null);
        calculoLoteImpressao.setSituacao(null);
        calculo.setSituacao(SituacaoCalculo.CARNE_GERADO);
        calculoLoteImpressaoRepository.save(calculoLoteImpressao);
      }
    } else {
      throw new EloValidationException(String.format(
          "Não é possível deletar o arquivo da gráfica para cálculo com situação %s.",
          calculo.getSituacao().getDescricao()));
    }
  }

  /**
   * Fails when the task service reports a running task of the given type whose parameter under the
   * given key equals "batchId/generationId/calculoId". A null answer counts as not running.
   */
  private void verifyIfExistsTarefa(CalculoLoteImpressao calculoLoteImpressao,
                                    TipoTarefaAssincrona tipoTarefaAssincrona, String chaveParametroTarefaAssincrona) {
    Boolean existsProcessoEmExecucao = this.tarefaAssincronaService.existsProcessoEmExecucao(
        tipoTarefaAssincrona,
        chaveParametroTarefaAssincrona,
        String.format("%s/%s/%s",
            calculoLoteImpressao.getId(),
            calculoLoteImpressao.getCalculoGeracaoLote().getId(),
            calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId()));
    if (Boolean.TRUE.equals(existsProcessoEmExecucao)) {
      throw new EloValidationException("Já existe uma tarefa com o parâmetro informado em execução.");
    }
  }

  /**
   * Wraps the PDF work so that any exception becomes a failed execution carrying the exception's
   * message plus a FAILED notification, instead of propagating. On success the execution is
   * finished and a COMPLETED notification is sent.
   */
  private void generateCarneLotePdf(final CalculoLoteImpressao calculoLoteImpressao,
                                    final UserSecurityDTO userId,
                                    final TarefaAssincronaExecucao execucao,
                                    final Long tarefa, final Optional<UUID> notificacaoId) {
    try {
      LOGGER.debug(
          "Iniciando Impressão carnê a partir do lote em PDF [tipo cadastro:{}, cadastro geral:{}, "
              + "data Contrato: {}]",
          calculoLoteImpressao.getId(), calculoLoteImpressao.getCalculoGeracaoLote().getId(),
          calculoLoteImpressao.getCalculoGeracaoLote().getCalculo().getId());
      validateSituacaoCalculo(calculoLoteImpressao.getCalculoGeracaoLote().getCalculo());
      fetchCarneAndMerge(calculoLoteImpressao);
      LOGGER.debug(
          "Finalizada com sucesso a impressão carnê a partir do lote em PDF da tarefa {}", tarefa);
      tarefaAssincronaService.finalizarExecucao(execucao);
      notificacaoService.send("Impressão carnê a partir do lote em PDF",
          String.format(
              "Finalizada com sucesso a Impressão carnê a partir do lote em PDF da tarefa %s.",
              tarefa),
          execucao.getTarefaAssincrona(), notificacaoId, userId,
          br.com.ralronex.lib.painel.dto.NotificationStatus.COMPLETED);
    } catch (Exception exception) {
      LOGGER.debug("Ocorreu um erro na Impressão carnê a partir do lote em PDF da tarefa {}",
          tarefa);
      tarefaAssincronaService.marcarExecucaoComErro(execucao, exception.getMessage());
      notificacaoService.send("Impressão carnê a partir do lote em PDF", String.format(
          "Ocorreu um erro na Impressão carnê a partir do lote em PDF da tarefa %s",
          tarefa),
          execucao.getTarefaAssincrona(), notificacaoId, userId,
          br.com.ralronex.lib.painel.dto.NotificationStatus.FAILED);
    }
  }

  /**
   * Fetches every carnê of the batch's cadastros in repository order, appends each into one
   * in-memory PDF, zips it, uploads it, and stores the new file's id and date on the batch. The
   * whole merged PDF is held in memory until the upload.
   */
  private void fetchCarneAndMerge(final CalculoLoteImpressao calculoLoteImpressao)
      throws IOException {
    try(PDDocument document = new PDDocument()) {
      final List<CalculoCadastro> calculoCadastros =
          calculoCadastroRepository.findByLoteImpressao(calculoLoteImpressao.getId());
      for (CalculoCadastro cadastro: calculoCadastros) {
        LOGGER.debug("Fetch Tipo Cadastro {}, Cadastro {}, Carne {}",
            cadastro.getCadastro().getTipoCadastro(), cadastro.getCadastro().getTipoCadastro(),
            cadastro.getNumeroCarne());
        final byte[] infoCarne = fetchInfoCarne(cadastro.getNumeroCarne());
        mergeInfoToDocument(document, infoCarne);
      }
      // The try-with-resources closes the zip input stream after the upload, and the enclosing
      // block closes the merged document after that.
      try (InputStream fileStream = saveDocumentAndZip(document)) {
        final Arquivo arquivo = createNewArquivo(calculoLoteImpressao, fileStream);
        calculoLoteImpressao.setIdCarnePdf(arquivo.getId());
        calculoLoteImpressao.setDataGeracaoCarnePdf(arquivo.getDataCriacao().toLocalDate());
        calculoLoteImpressaoRepository.save(calculoLoteImpressao);
      }
    }
  }

  /**
   * Accepts the same three calculo situations as generateArquivoGrafica. The exception it throws
   * is caught by generateCarneLotePdf and reported as a failed task.
   */
  private void validateSituacaoCalculo(final Calculo calculo) {
    if (!Arrays
        .asList(SituacaoCalculo.CARNE_GERADO, SituacaoCalculo.ARQUIVO_GERADO,
            SituacaoCalculo.ERRO_GERACAO_CARNE)
        .contains(calculo.getSituacao())) {
      throw new EloValidationException(String.format(
          "Não é possível imprimir carnê a partir do lote em PDF para cálculo com situação %s.",
          calculo.getSituacao().getDescricao()));
    }
  }

  /**
   * Loads one carnê's bytes as its own document, appends its pages to the target, and closes it
   * once the append has completed.
   */
  private void mergeInfoToDocument(final PDDocument document,
                                   final byte[] infoToAppendDocumento) throws IOException {
    final PDFMergerUtility pdfMerge = new PDFMergerUtility();
    try (final PDDocument pdfDocument = PDDocument.load(infoToAppendDocumento)) {
      pdfMerge.appendDocument(document, pdfDocument);
    }
  }

  /**
   * Wraps the saved PDF as the single entry "Carnês.pdf". finish() writes the zip directory before
   * the buffer is copied, so the returned stream holds a complete archive.
   */
  private InputStream saveDocumentAndZip(final PDDocument document) throws IOException {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      final ZipOutputStream zipOutput = new ZipOutputStream(byteArrayOutputStream);
      final ZipEntry pdfZipEntry = new ZipEntry("Carnês.pdf");
      zipOutput.putNextEntry(pdfZipEntry);
      final ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream();
      document.save(pdfOutput);
      zipOutput.write(pdfOutput.toByteArray());
      zipOutput.closeEntry();
      zipOutput.finish();
      return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }
  }

  /**
   * Uploads the zipped PDF named after the batch id (batch 42 becomes "Carnes_42") as a zip under
   * the current tenant.
   */
  private Arquivo createNewArquivo(final CalculoLoteImpressao calculoLoteImpressao,
                                   final InputStream fileStream) {
    final String nomeArquivo = String.format("Carnes_%s", calculoLoteImpressao.getId());
    final ArquivoNovoRequest arquivoNovoRequest =
        ArquivoNovoRequest.builder(Tenant.create(TenantContextHolder.getCurrentTenantId()),
            Modulo.OXY_TRIBUTOS).fileName(nomeArquivo).content(fileStream)
            .contentType(ContentType.APPLICATION_ZIP).build();
    return resolveArquivoClient().criarArquivo(arquivoNovoRequest);
  }

  /**
   * Asks the PDF service for the carnê by number, then downloads the whole PDF from the URL it
   * returns into a byte array.
   */
  private byte[] fetchInfoCarne(final Long numeroCarne) throws IOException {
    final ImpressaoDTO impressaoDTO = ImpressaoDTO.from(aisePdfService.fetchCarne(numeroCarne));
    try (InputStream inputBoletoDoTermo = new URL(impressaoDTO.getUrl()).openStream()) {
      return inputBoletoDoTermo.readAllBytes();
    }
  }

  /**
   * Creates a new batch in the same generation and moves every error item of the given batch into
   * it, so the original keeps only its good items. The new batch is created even when no item is
   * in error.
   */
  @Transactional
  public CalculoLoteImpressaoDTO duplicarLoteImpressao(final Long id) {
    final CalculoLoteImpressao calculoLoteImpressao = this.calculoLoteImpressaoRepository.findById(id)
        .orElseThrow(
            () -> new EloValidationException(String.format("Lote de impressão %s não encontrado.",
                id)));

    final CalculoLoteImpressao loteDeErros = createNewLoteImpressao(calculoLoteImpressao);
    List<CalculoLoteImpressaoItem> itens = this.calculoLoteImpressaoItemRepository.findCalculoLoteImpressaoItemWithError(id);
    itens.forEach(item -> item.setCalculoLoteImpressao(loteDeErros));
    this.calculoLoteImpressaoItemRepository.saveAll(itens);

    return CalculoLoteImpressaoDTO.of(loteDeErros);
  }

  /**
   * The copy shares the original's generation and ordem and gets a description that names the
   * original batch id; it has no file ids or situation.
   */
  private CalculoLoteImpressao createNewLoteImpressao(CalculoLoteImpressao calculoLoteImpressao) {
    final CalculoLoteImpressao newCalculoLoteImpressao = new CalculoLoteImpressao();
    newCalculoLoteImpressao.setCalculoGeracaoLote(calculoLoteImpressao.getCalculoGeracaoLote());
    newCalculoLoteImpressao.setOrdem(calculoLoteImpressao.getOrdem());
    newCalculoLoteImpressao.setDescricao(String.format("Lote de Carnes com erro, duplicado do lote %s", calculoLoteImpressao.getId()));
    return this.calculoLoteImpressaoRepository.save(newCalculoLoteImpressao);
  }
}
