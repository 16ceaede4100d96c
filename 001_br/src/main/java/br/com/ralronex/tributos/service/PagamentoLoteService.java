/*
 * Manages payment batches keyed by entity, exercise and batch number: reopening, closing, removal,
 * lookups, a PDF consistency report and import of bank return files. An import decodes the upload
 * as ISO-8859-1 and hashes the decoded text with SHA-256. It is rejected if any batch already
 * carries that hash. Otherwise the file's first line picks a configured convenio, the remote
 * service does the import, and every batch it reports is stamped with the hash so a later upload
 * of the same content is refused. Reopening and removal check accounting integration, closed
 * periods and paid details before changing or deleting anything.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoader;
import br.com.ralronex.fluent.dataset.loader.DatasetLoaders;
import br.com.ralronex.report.EloReportFactory;
import br.com.ralronex.report.file.ReportFileResolverFactory;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ExercicioMesId;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.pagamento.SituacaoPagamentoLote;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;
import br.com.ralronex.tributos.dto.ConsistenciaBaixaDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.pagamento.AiseImportacaoArquivoRetornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.AiseImportacaoArquivoRetornoPagamentoResultDTO;
import br.com.ralronex.tributos.dto.pagamento.ConvenioArquivoRetornoDTO;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoArquivoRetornoPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteIntegracaoDTO;
import br.com.ralronex.tributos.report.loader.ConsistenciaBaixaParamLoader;
import br.com.ralronex.tributos.repository.BaixaAutomaticaDetalheRepository;
import br.com.ralronex.tributos.repository.ConsistenciaBaixaRepository;
import br.com.ralronex.tributos.repository.PagamentoLoteRepository;
import br.com.ralronex.tributos.service.integracaocontabil.LoteIntegracaoContabilService;
import br.com.ralronex.tributos.service.ws.rest.AisePagamentoLoteService;
import br.com.ralronex.tributos.util.UsuarioUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
public class PagamentoLoteService extends CrudService<PagamentoLote, PagamentoLoteId> {

    /**
     * Used only by the import, for the hash at debug level and the whole file content at trace
     * level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PagamentoLoteService.class);

    private final PagamentoLoteRepository pagamentoLoteRepository;
    private final ValidaDataMovimentacaoService validaDataMovimentacaoService;
    private final ContextService contextService;
    private final AisePagamentoLoteService aisePagamentoLoteService;
    private final ConvenioService convenioService;
    private final LoteIntegracaoContabilService loteIntegracaoContabilService;
    private final ReportFileResolverFactory reportFileResolverFactory;
    private final ConsistenciaBaixaParamLoader consistenciaBaixaParamLoader;
    private final ConsistenciaBaixaRepository consistenciaBaixaRepository;
    /**
     * Holds the automatic settlement details of a batch; removerLote reads and deletes them.
     */
    private final BaixaAutomaticaDetalheRepository baixaAutomaticaDetalheRepositoy;
    private final ObjectMapper objectMapper;

    /**
     * Builds the month key from the caller's exercise and the movement date's month, 1 to 12, so a
     * date of 2023-03-15 gives mes 3 whatever year the exercise holds.
     */
    private ExercicioMesId getExercicioMesId(Long entidade, Long exercicio, LocalDate dataMovimento) {
        ExercicioMesId exercicioMesId = new ExercicioMesId();
        exercicioMesId.setEntidade(entidade);
        exercicioMesId.setExercicio(exercicio);
        exercicioMesId.setMes(Long.valueOf(dataMovimento.getMonth().getValue()));
        return exercicioMesId;
    }

    private MovimentacaoDiariaId getMovimentacaoDiariaId(Long entidade, LocalDate dataMovimento) {
        MovimentacaoDiariaId movimentacaoDiariaId = new MovimentacaoDiariaId();
        movimentacaoDiariaId.setEntidade(entidade);
        movimentacaoDiariaId.setData(dataMovimento);
        return movimentacaoDiariaId;
    }

    private PagamentoLoteId getPagamentoLoteId(Long entidade, Long exercicio, Long lote) {
        PagamentoLoteId pagamentoLoteId = new PagamentoLoteId();
        pagamentoLoteId.setEntidade(entidade);
        pagamentoLoteId.setExercicio(exercicio);
        pagamentoLoteId.setLote(lote);
        return pagamentoLoteId;
    }

    /**
     * Loads a batch by its composite key and throws if it is absent. It also rejects batches with
     * no movement date or no situation, since reabrirLote builds the month and day keys from that
     * date. The not-found message shows the batch as lote/exercicio.
     */
    private PagamentoLote findLoteAndValidaSituacaoNull(Long entidade, Long exercicio, Long lote) {
        PagamentoLote pagamentoLote = pagamentoLoteRepository.findById(getPagamentoLoteId(entidade, exercicio, lote))
                .orElseThrow(() -> new EloValidationException(String.format("Lote de Pagamento %s/%s não encontrado.", lote, exercicio)));
        if (Objects.isNull(pagamentoLote.getDataMovimento())) {
            throw new EloValidationException("Data de movimento não encontrada.");
        }
        if (Objects.isNull(pagamentoLote.getSituacao())) {
            throw new EloValidationException("Situação não encontrada.");
        }
        return pagamentoLote;
    }

    /**
     * Checks run in this order: the batch must exist, must not be integrated into accounting, its
     * month must not be closed and its movement day must pass the daily check. Only after all of
     * them pass is the situation set to ABERTO and saved, so a failed check leaves the batch
     * unchanged.
     */
    public void reabrirLote(Long entidade, Long exercicio, Long lote) {
        PagamentoLote pagamentoLote = findLoteAndValidaSituacaoNull(entidade, exercicio, lote);

        LoteIntegracaoContabil loteIntegracaoContabil = loteIntegracaoContabilService.findLoteIntegracaoByPagamentoLoteId(pagamentoLote);
        // A batch with no accounting integration record counts as never integrated and may be
        // reopened.
        if (Objects.nonNull(loteIntegracaoContabil) && loteIntegracaoContabil.getPagamentoIntegradoContabilidade()) {
            throw new EloValidationException("Não é possível reabrir lote integrado na contabilidade.");
        }

        // Both period checks use the batch's own movement date, not today's date.
        validaDataMovimentacaoService.verificaMesFechadoTributacao(getExercicioMesId(entidade, exercicio, pagamentoLote.getDataMovimento()));
        validaDataMovimentacaoService.verificaMovimentacaoDiaria(getMovimentacaoDiariaId(entidade, pagamentoLote.getDataMovimento()));

        pagamentoLote.setSituacao(SituacaoPagamentoLote.ABERTO);
        pagamentoLoteRepository.save(pagamentoLote);
    }

    /**
     * Runs the same existence, date and situation checks as reabrirLote before closing, but never
     * looks at the current situation, so closing an already closed batch just saves it again.
     */
    public void fecharLote(Long entidade, Long exercicio, Long lote) {
        PagamentoLote pagamentoLote = findLoteAndValidaSituacaoNull(entidade, exercicio, lote);
        fecharLote(pagamentoLote);
    }

    /**
     * Sets FECHADO with no validation and returns the entity the repository saved.
     */
    public PagamentoLote fecharLote(PagamentoLote pagamentoLote) {
        pagamentoLote.setSituacao(SituacaoPagamentoLote.FECHADO);
        return pagamentoLoteRepository.save(pagamentoLote);
    }

    /**
     * Identical uploaded bytes always decode to the same text and give the same hex digest, which
     * is what the duplicate check relies on.
     */
    public AiseImportacaoArquivoRetornoPagamentoResultDTO importarArquivoRetorno(ImportacaoArquivoRetornoPagamentoDTO arquivoRetorno, byte[] file) throws IOException {

        String fileContent = new String(file, Charsets.ISO_8859_1);
        String arquivoImportacaoHash256 = DigestUtils.sha256Hex(fileContent);

        LOGGER.debug("HASH DO ARQUIVO DE PAGAMENTO: {}", arquivoImportacaoHash256 );

        // The whole file content is logged only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Arquivo: \n{}", fileContent);
        }

        // Runs before the convenio lookup and the remote call, so a repeated file never reaches
        // the remote service.
        validarImportacaoDuplicada(arquivoImportacaoHash256);

        // Only the header line is used to identify the convenio; the rest of the file is sent
        // unchanged to the remote import.
        Convenio convenio = identificaArquivoRetorno(getPrimeiraLinhaArquivoRetornoBancario(fileContent));

        return aiseImportarArquivoRetorno(arquivoRetorno, convenio, arquivoImportacaoHash256, fileContent);

    }

    /**
     * The hash parameter receives the SHA-256 hex digest from importarArquivoRetorno. Entity and
     * exercise come from the current context, not from the request DTO. Bank, convenio number,
     * bank account and file model all come from the matched Convenio.
     */
    private AiseImportacaoArquivoRetornoPagamentoResultDTO aiseImportarArquivoRetorno(ImportacaoArquivoRetornoPagamentoDTO arquivoRetorno, Convenio convenio, String arquivoHashBase64, String fileContent) {
        Long entidade = contextService.getEntidadePrincipal();
        Long exercicio = contextService.getExercicioAtual();

        AiseImportacaoArquivoRetornoPagamentoDTO arquivoRetornoPagamentoAiseDTO = AiseImportacaoArquivoRetornoPagamentoDTO.from(arquivoRetorno);

        arquivoRetornoPagamentoAiseDTO.setEntidade(entidade);
        arquivoRetornoPagamentoAiseDTO.setExercicio(exercicio);
        arquivoRetornoPagamentoAiseDTO.setUsuario(UsuarioUtils.getUsuarioAise());
        arquivoRetornoPagamentoAiseDTO.setBanco(convenio.getBanco().getId_2());
        arquivoRetornoPagamentoAiseDTO.setConvenio(convenio.getConvenio());
        arquivoRetornoPagamentoAiseDTO.setContaBancaria(convenio.getContaBancaria().getContaBancaria());
        arquivoRetornoPagamentoAiseDTO.setTipoArquivo(convenio.getModeloArquivoRetorno().getModeloArquivo());
        arquivoRetornoPagamentoAiseDTO.setConteudoArquivo(fileContent);

        AiseImportacaoArquivoRetornoPagamentoResultDTO importacaoResultDTO = aisePagamentoLoteService.aiseImportarArquivoRetorno(arquivoRetornoPagamentoAiseDTO);

        // Each batch the remote import reports is reloaded locally and stamped with the file hash.
        // That stamp is what validarImportacaoDuplicada finds on the next upload.
        // findByPagamentoLote throws if a reported batch does not exist locally.
        importacaoResultDTO.getLotesGerados().forEach(loteDTO -> {
            PagamentoLote pagamentoLote = findByPagamentoLote(loteDTO.getEntidade(), loteDTO.getExercicio(), loteDTO.getLote());
            pagamentoLote.setArquivoHash(arquivoHashBase64);
            pagamentoLoteRepository.save(pagamentoLote);
        });

        return importacaoResultDTO;
    }

    private void validarImportacaoDuplicada(String arquivoImportacaoHash256) {
        if (pagamentoLoteRepository.existsByArquivoHash(arquivoImportacaoHash256)) {
            throw new EloValidationException("Duplicidade de arquivo identificada. Este arquivo já foi importado.");
        }
    }

    /**
     * Returns the first line without its line terminator, or null when the content is empty.
     */
    private String getPrimeiraLinhaArquivoRetornoBancario(String fileContent) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(fileContent));
        return reader.readLine();
    }

    /**
     * Tries the candidate layouts in list order. For each, it looks up a convenio of the principal
     * entity by the convenio number and bank read from the header. The stream is lazy, so lookups
     * stop at the first non-null hit, and list order decides which layout wins when more than one
     * matches. With no match it throws a validation error.
     */
    private Convenio identificaArquivoRetorno(String primeiraLinha) {
        return getConfiguracaoConvenios(primeiraLinha).stream()
                .map(item -> convenioService.findByEntidadeAndNumeroConvenioAndBancoId(
                        contextService.getEntidadePrincipal(),
                        item.getConvenioArquivo(),
                        item.getBancoArquivo()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new EloValidationException("Não foi encontrado convênio configurado para este tipo de arquivo!"));
    }

    /**
     * Builds one candidate for each supported layout, thirteen in all, each reading convenio and
     * bank from the same header under its own layout. Entries placed earlier take priority in
     * identificaArquivoRetorno.
     */
    private List<ConvenioArquivoRetornoDTO> getConfiguracaoConvenios(String primeiraLinha) {
        List<ConvenioArquivoRetornoDTO> configuracoes = new ArrayList<>();
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.FEBRABAN, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB240, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB240_BANCO_DO_BRASIL, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB240_SANTANDER, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB240_SICREDI, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.SIAFI, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.SUPER_SIMPLES, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CBR643, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB400_SIGCB, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB400_BRADESCO, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CBR643_PONTAL_DO_PARANA, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB240_CRESOL, primeiraLinha));
        configuracoes.add(ConvenioArquivoRetornoDTO.from(TipoArquivoRetornoPagamento.CNAB400_CRESOL, primeiraLinha));
        return configuracoes;
    }

    public PagamentoLoteDTO findPagamentoLoteDTO(Long entidade, Long exercicio, Long lote) {
        PagamentoLote pagamentoLote = findByPagamentoLote(entidade, exercicio, lote);
        return PagamentoLoteDTO.of(pagamentoLote);
    }

    /**
     * Same lookup as findLoteAndValidaSituacaoNull but without the movement date and situation
     * checks and with a generic not-found message.
     */
    public PagamentoLote findByPagamentoLote(Long entidade, Long exercicio, Long lote) {
        PagamentoLoteId pagamentoLoteId = new PagamentoLoteId();
        pagamentoLoteId.setEntidade(entidade);
        pagamentoLoteId.setExercicio(exercicio);
        pagamentoLoteId.setLote(lote);
        return pagamentoLoteRepository.findById(pagamentoLoteId).orElseThrow(() -> new EloValidationException("Lote de pagamento não encontrado."));
    }

    /**
     * Groups the entity's batches by movement date and then adds an empty list for every selected
     * day that has no batches. The TreeMap returns the days in ascending order. For example, days
     * [05, 03] with batches only on the 3rd give {03: [..], 05: []}. A day listed twice is
     * harmless because putIfAbsent keeps the first entry.
     */
    public SortedMap<LocalDate, List<PagamentoLoteIntegracaoDTO>> findPagamentoLotePorDia(List<LocalDate> diasSelecionados) {
        Long entidade = contextService.getEntidadePrincipal();
        Map<LocalDate, List<PagamentoLoteIntegracaoDTO>> result = pagamentoLoteRepository.findPagamentoLoteToPagamentoLoteIntegracaoDTO(entidade, diasSelecionados)
                .stream().collect(Collectors.groupingBy(PagamentoLoteIntegracaoDTO::getDataMovimento));

        diasSelecionados.forEach(dia -> result.putIfAbsent(dia, new ArrayList<>()));

        SortedMap<LocalDate, List<PagamentoLoteIntegracaoDTO>> sortedMap = new TreeMap<>(Comparator.naturalOrder());
        sortedMap.putAll(result);
        return sortedMap;
    }

    public List<PagamentoLote> findAllNotIntegradoByDataMovimentoAndSituacao(LocalDate data) {
        // Passes ESTORNADO_CONTABILIDADE as the situation argument of the repository query.
        return pagamentoLoteRepository.findAllNotIntegradoByDataMovimentoAndSituacao(data, SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE);
    }

    public Optional<PagamentoLote> findAbertoByConvenioAndData(Convenio convenio, LocalDate dataReferencia) {
        return pagamentoLoteRepository.findAbertoByConvenioAndData(convenio, dataReferencia);
    }

    /**
     * Registers the batch's consistency rows as the "main" dataset, takes report parameters from
     * the param loader and renders the consistencia-arquivo-baixa.jrxml template to PDF bytes.
     */
    public byte[] imprimirConsistenciaArquivoBaixa(Long entidade, Long exercicio, Long lote) {
        List<ConsistenciaBaixaDTO> consistenciasBaixa = consistenciaBaixaRepository.findConsistenciasBaixa(entidade, exercicio, lote);

        DatasetLoader<ConsistenciaBaixaDTO> mainDatasetLoader = DatasetLoaders.fromRecords(consistenciasBaixa,
                ConsistenciaBaixaDTO.class);

        ReportDatasource datasource = ReportDatasource.builder()
                .add("main", mainDatasetLoader)
                .params(consistenciaBaixaParamLoader)
                .build();


        return EloReportFactory.jasper()
                .reportFile(reportFileResolverFactory.fromFile("consistencia-arquivo-baixa.jrxml"))
                .setReportDatasource(datasource)
                .setObjectMapper(objectMapper)
                .build()
                .exportToPdf();
    }

    /**
     * A batch can be removed only if it exists, its situation is ABERTO or null, and none of its
     * settlement details is classified as paid, taxpayer credit or paid twice. Its details are
     * deleted first and the batch last.
     */
    public void removerLote(Long entidade, Long exercicio, Long lote) {
        PagamentoLote pagamentoLote = findByPagamentoLote(entidade, exercicio, lote);

        // A null situation passes this check, so a batch with no situation can still be removed.
        if (pagamentoLote.getSituacao() != null && !pagamentoLote.getSituacao().equals(SituacaoPagamentoLote.ABERTO)) {
            throw new EloValidationException("Situação do Pagamento Lote diferente de 'Aberto'.");
        }

        List<BaixaAutomaticaDetalhe> baixaList = baixaAutomaticaDetalheRepositoy.findByPagamentoLote(pagamentoLote);

        List<ClassificacaoTipoMensagem> listaSituacoesInvalidas = Arrays.asList(
                ClassificacaoTipoMensagem.PAGO,
                ClassificacaoTipoMensagem.CREDITO_CONTRIBUINTE,
                ClassificacaoTipoMensagem.PAGO_DUPLICIDADE
        );

        // A single detail with a blocking classification stops the removal before anything is
        // deleted.
        boolean existeBaixa = baixaList.stream()
                .anyMatch(baixaAutomaticaDetalhe -> listaSituacoesInvalidas.contains(baixaAutomaticaDetalhe.getSituacao()));

        if (existeBaixa) {
            throw new EloValidationException("Foram encontradas Baixas pagas para esse Pagamento Lote.");
        }

        // The details are found through the batch, so they are deleted before the batch itself.
        baixaAutomaticaDetalheRepositoy.deleteAll(baixaList);
        pagamentoLoteRepository.delete(pagamentoLote);

    }

}
