/*
 * Handles installment agreements (parcelamento) in several ways. It reads their debts and
 * installments from the repository, builds report-print requests for the contract and its status,
 * marks agreements as settled after a payment, and keeps the generated contract PDF in file
 * storage for reuse. It also pages batch-reversal candidates and produces the payment booklet
 * (carnê) for one or more agreements. All collaborators are final fields with no mutable state.
 * The one required order is that uploadContratoParcelamento stores the file id and tenant on the
 * agreement before returning, so later print calls find and reuse that file.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.Arquivo;
import br.com.ralronex.arquivos.domain.request.ArquivoDownloadRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoFindRequest;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.response.ArquivoContent;
import br.com.ralronex.arquivos.domain.response.ArquivoUrl;
import br.com.ralronex.arquivos.domain.support.ContentType;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;
import br.com.ralronex.tributos.domain.SituacaoParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.Parcelamento;
import br.com.ralronex.tributos.domain.parcelamento.SituacaoParcelamentoEnum;
import br.com.ralronex.tributos.domain.parcelamento.TipoParcelamento;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.tarefaassincrona.TarefaAssincronaExecucao;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.ImpressaoCarneParcelamentoDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.SubReportDTO;
import br.com.ralronex.tributos.dto.SubReportItemDTO;
import br.com.ralronex.tributos.dto.ValueBlockDashDTO;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoRowDTO;
import br.com.ralronex.tributos.dto.parcelamento.FiltroEstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImprimirContratoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.exception.ImpressaoContratoParcelamentoException;
import br.com.ralronex.tributos.report.loader.ContratoParcelamentoParamLoader;
import br.com.ralronex.tributos.repository.PagamentoRepository;
import br.com.ralronex.tributos.repository.parcelamento.ParamParcelamentoRepository;
import br.com.ralronex.tributos.repository.parcelamento.ParcelamentoRepository;
import br.com.ralronex.tributos.service.resolvers.ResolversHandler;
import br.com.ralronex.tributos.service.ws.AiseRelatorioService;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Extends CrudService keyed by Long; the findById used by gerarOuImprimirBoleto(Long, boolean) is
 * not declared here and comes from that base. Lombok generates the constructor that injects every
 * final field below.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParcelamentoService extends CrudService<Parcelamento, Long> {

    /**
     * A second logger beside the Lombok one: this one logs contract-print failures, while the
     * generated log writes the booklet timing messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ParcelamentoService.class);

	/**
	 * Sent as the only report identifier by getImprimirSituacaoContratoDTO, which sets no module,
	 * report type or emission sequence.
	 */
	private static final Integer RELATORIO_SITUACAO_CONTRATO = 1054;
    
    private final ParcelamentoRepository parcelamentoRepository;
    private final ParamParcelamentoRepository paramParcelamentoRepository;
    private final ContratoParcelamentoParamLoader contratoParcelamentoParamLoader;
    private final EstornoParcelamentoService estornoParcelamentoService;
    private final ParametroGeralService parametroGeralService;
    private final PagamentoRepository pagamentoRepository;
	private final SituacaoParcelamentoService situacaoParcelamentoService;
	private final ResolversHandler resolversHandler;
	private final AiseRelatorioService aiseRelatorioService;
	private final ContextService contextService;
	private final FormaPagamentoService formaPagamentoService;
	private final ParcelamentoCarneService parcelamentoCarneService;
	private final CarneService carneService;
	private final TarefaAssincronaService tarefaAssincronaService;

	/**
	 * Plain repository delegation; getResumo uses it to fill debitosOrigem, and the two methods
	 * below fill debitosNovos and parcelas the same way.
	 */
	public List<ParcelamentoDebitoDTO> findParcelamentoDebitoOrigem(Long idParcelamento) {
		return parcelamentoRepository.findParcelamentoDebitoOrigem(idParcelamento);
		
	}

	public List<ParcelamentoDebitoDTO> findParcelamentoDebitoNovo(Long idParcelamento) {
		return parcelamentoRepository.findParcelamentoDebitoNovo(idParcelamento);
	}

	public List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(Long idParcelamento) {
		return parcelamentoRepository.findParcelamentoDebitoParcelas(idParcelamento);
	}

	/**
	 * List overload used for several agreements at once; the booklet flow calls the repository's
	 * matching overload directly.
	 */
	public List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(List<Long> idParcelamento) {
		return parcelamentoRepository.findParcelamentoDebitoParcelas(idParcelamento);
	}

    /**
     * Chains three lookups, each with its own failure. An unknown agreement gives 404 from
     * findIdParamParcelamento, and a missing parameter gives 404 from findParamParcelamento. A
     * parameter with no contract report gives 500, with the parameter's type description and id in
     * the message.
     */
    public ImprimirRelatorioDTO getImprimirContratoDTO(Long idParcelamento) {
    	Long idParamParcelamento = findIdParamParcelamento(idParcelamento);
    	
		ParamParcelamento paramParcelamento = findParamParcelamento(idParamParcelamento);
		
		Relatorio relatorioContrato = 
				Optional.ofNullable(paramParcelamento.getRelatorio())
						.orElseThrow(() -> new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, 
								String.format(
									"Relatório de impressão do contrato não configurado para o parâmetro de %s %d.",
									paramParcelamento.getTipo().getDescricao(),
									paramParcelamento.getId())));
		
		return createImprimirContratoDTO(idParcelamento, relatorioContrato, paramParcelamento.getSequenciaEmissaoRelatorio());
    }

	private ParamParcelamento findParamParcelamento(Long idParamParcelamento) {
		return paramParcelamentoRepository.findById(idParamParcelamento)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, 
						String.format("Não foi encontrado Parâmetro do Parcelamento com id %d", idParamParcelamento)));
	}

	private Long findIdParamParcelamento(Long idParcelamento) {
		return parcelamentoRepository.findIdParametroParcelamentoByIdParcelamento(idParcelamento)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, 
						String.format("Não foi encontrado Parcelamento com id %d", idParcelamento)));
	}

	/**
	 * The filter is a query fragment with the id embedded. For id 42 it reads " tp.IdParcelamento
	 * = 42", and the screen variables become "Rel_IdParcelamento=42" and "IdParcelamento=42", each
	 * ended by the platform line separator from %n.
	 */
	private ImprimirRelatorioDTO createImprimirContratoDTO(Long idParcelamento, 
			Relatorio relatorioContrato, 
			Long sequenciaImpressao) {
		
		ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
        dto.setModulo(relatorioContrato.getId().getModulo());
        dto.setRelatorio(relatorioContrato.getId().getRelatorio());
        dto.setTipoRelatorioFromEnum(relatorioContrato.getId().getTipoRelatorio());
        dto.setFiltro(String.format(" tp.IdParcelamento = %d", idParcelamento));
        dto.setListParametros(contratoParcelamentoParamLoader.load());
        dto.setListVariaveisAmbienteTela(String.format("Rel_IdParcelamento=%d%nIdParcelamento=%d%n", 
        		idParcelamento, idParcelamento));
        dto.setSequenciaTipoEmissao(sequenciaImpressao);
        
        // Must run after setFiltro, because the subreports copy the filter read back from the dto.
        dto.setSubReports(createSubReportImprimirContratoDTO(dto.getFiltro()));
        
        return dto;
	}

	/**
	 * All four subreports receive the same filter. They sit in a HashSet, so their order is not
	 * kept.
	 */
	private SubReportDTO createSubReportImprimirContratoDTO(String filtroPadrao) {
		SubReportDTO subReport = new SubReportDTO();
        subReport.setItems(Sets.newHashSet(
           new SubReportItemDTO("Detalhe", filtroPadrao),
           new SubReportItemDTO("Comprador", filtroPadrao),
           new SubReportItemDTO("Vendedor", filtroPadrao),
           new SubReportItemDTO("CadastroContribuinte", filtroPadrao)
        ));
        
        return subReport;
	}

	/**
	 * Only the 404 side effect of the lookup matters here; the returned parameter id is discarded.
	 */
	public ImprimirRelatorioDTO getImprimirSituacaoContratoDTO(Long idParcelamento) {
		// valida a existência do parcelamento
		findIdParamParcelamento(idParcelamento);
		
		ImprimirRelatorioDTO dto = new ImprimirRelatorioDTO();
		dto.setRelatorio(RELATORIO_SITUACAO_CONTRATO);
        dto.setFiltro(String.format(" tp.IdParcelamento = %d", idParcelamento));
        dto.setListParametros(contratoParcelamentoParamLoader.load());
        dto.setListVariaveisAmbienteTela(String.format("IdParcelamento=%d%n", idParcelamento));
        
		return dto;
	}
	
	public ValueBlockDashDTO getQuantidadeContratosGerados(LocalDate data) {
		return parcelamentoRepository.getQuantidadeContratosGerados(data);
	}

	public Optional<Parcelamento> findParcelamentoQuitadoByParcelaTributo(DebitoParcela debitoParcela) {
		return parcelamentoRepository.findParcelamentoQuitadoByParcela(debitoParcela);
	}

	public Optional<Parcelamento> findParcelamentoDisponivelParaQuitacao(DebitoParcela debitoParcela) {
		return parcelamentoRepository.findParcelamentoDisponivelParaQuitacao(debitoParcela);
	}

    /**
     * Fails with 404 if the agreement or its parameter is missing, before any of the four detail
     * queries run.
     */
    public ParcelamentoDTO getResumo(Long idParcelamento) {
    	Parcelamento parcelamento = 
        		parcelamentoRepository.findById(idParcelamento)
        								.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, 
        										String.format("Não foi encontrado Parcelamento com id %d", idParcelamento)));
    	
    	ParamParcelamento paramParcelamento = findParamParcelamento(parcelamento.getIdParametroParcelamento());
        
        ParcelamentoDTO parcelamentoDTO = parcelamento.toDto();
        parcelamentoDTO.setDescricaoParametroParcelamento(paramParcelamento.getDescricao());
        parcelamentoDTO.setDebitosOrigem(findParcelamentoDebitoOrigem(idParcelamento));
        parcelamentoDTO.setDebitosNovos(findParcelamentoDebitoNovo(idParcelamento));
        parcelamentoDTO.setParcelas(findParcelamentoDebitoParcelas(idParcelamento));
        parcelamentoDTO.setEstornos(getEstornos(idParcelamento));
        
        return parcelamentoDTO;
    }

    public List<EstornoParcelamentoRowDTO> getEstornos(Long idParcelamento) {
        return estornoParcelamentoService.findByIdParcelamento(idParcelamento);
    }

	public Parcelamento findByCodigoValidacao(String codigoValidacao) {
		return parcelamentoRepository.findByCodigoValidacao(codigoValidacao);
	}

	/**
	 * Does nothing unless the ATUALIZAR_SITUACAO_CONTRATO general parameter is true;
	 * Boolean.TRUE.equals treats a null value as false.
	 */
	@Transactional
	public void quitarContratoParcelamento(Pagamento pagamento) {
		Boolean quitarContrato = parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.ATUALIZAR_SITUACAO_CONTRATO);
		
		if (Boolean.TRUE.equals(quitarContrato)) {
			// Loaded once before the stream so every candidate's situation is compared by equals
			// against the same instance.
			SituacaoParcelamento situacaoParcelamentoAberto = situacaoParcelamentoService.findOne(SituacaoParcelamentoEnum.ABERTO.getValue());
			
			// Looks up the debits this payment settled, using the payment's composite key of
			// entity, payment year and payment number.
			List<DebitoIdDTO> debitosId = pagamentoRepository
					.findIdDebitoQuitadoListByPagamento(pagamento.getId().getEntidade(),
							pagamento.getId().getExercicioPagamento(), pagamento.getId().getPagamento());
			
			if (!debitosId.isEmpty()) {
				
				// quita os contratos em aberto cujos débitos estão todos quitados
				debitosId.stream()
						.filter(debito -> Objects.nonNull(debito) && Objects.nonNull(debito.getIdParcelamento()))
						.map(DebitoIdDTO::getIdParcelamento)
						.filter(parcelamentoRepository::parcelamentoComDebitosQuitados)
						.map(parcelamentoRepository::findOne)
						.filter(Objects::nonNull)
						.filter(parcelamento -> Objects.isNull(parcelamento.getSituacao())
								|| situacaoParcelamentoAberto.equals(parcelamento.getSituacao()))
						.forEach(this::quitarContrato);
			}
		}
		
		
	}

	/**
	 * Moves the agreement to QUITADO, stamps today's date in the JVM default zone, and saves.
	 * QUITADO is looked up again for each agreement.
	 */
	private void quitarContrato(Parcelamento parcelamento) {
		parcelamento.setSituacao(situacaoParcelamentoService.findOne(SituacaoParcelamentoEnum.QUITADO.getValue()));
		parcelamento.setDataQuitacao(LocalDate.now());
		parcelamentoRepository.save(parcelamento);
	}

	/**
	 * Any failure is logged and rethrown as ImpressaoContratoParcelamentoException with 400 and
	 * the original message. That includes an unknown agreement, a storage error or a read error.
	 */
	public byte[] imprimirContratoParcelamentoFromTenant(String tenant, Long idParcelamento) {
		try {
			Parcelamento parcelamento = parcelamentoRepository.findById(idParcelamento)
					.orElseThrow(() -> new EloValidationException("Contrato do parcelamento não encontrado."));
			
			// reaproveita o arquivo já gerado ou gera e envia um novo contrato
			ImprimirContratoDTO imprimirContratoDTO = Optional.ofNullable(parcelamento.getIdArquivo())
					.map(uuid -> getUrlArquivo(uuid, parcelamento.getTenant()))
					.orElseGet(() -> uploadContratoParcelamento(tenant, parcelamento));
			
			// The content is always fetched with the caller's tenant and the full path returned by
			// either branch above.
			ArquivoContent arquivo = resolveArquivoClient()
					.buscarArquivo(ArquivoFindRequest.create(Tenant.create(tenant), imprimirContratoDTO.getFullPath()))
					.orElseThrow(() -> new EloValidationException(String.format("Contrato de parcelamento não localizado - %s",
							imprimirContratoDTO.getFullPath())));
			
			// The whole PDF is read into memory, and try-with-resources closes the stream even if
			// reading fails.
			try (InputStream content = arquivo.getContent()) {
				return IOUtils.toByteArray(content);
			}
			
		} catch (Exception ex) {
            LOGGER.error("Erro na impressão do contrato de parcelamento", ex);
            throw new ImpressaoContratoParcelamentoException(HttpStatus.BAD_REQUEST, ex.getMessage(), ex);
        }
	}

	/**
	 * Renders the contract through the same request getImprimirContratoDTO builds, so its 404/500
	 * rules apply here too. The prefix is "parcelamento" for type PARCELAMENTO and
	 * "reparcelamento" for any other type. For example, numeroContrato 15 and anoContrato N gives
	 * "parcelamento_15_N.pdf".
	 */
	public ImprimirContratoDTO uploadContratoParcelamento(String tenant, Parcelamento parcelamento) {
	    ImprimirRelatorioDTO imprimirRelatorioDTO = getImprimirContratoDTO(parcelamento.getId());
	    byte[] relatorioPdf = aiseRelatorioService.imprimirRelatorioGenerico(imprimirRelatorioDTO);
	    
	    String nomeArquivo = (parcelamento.getTipo().equals(TipoParcelamento.PARCELAMENTO) ? "parcelamento" : "reparcelamento")
	    						.concat(String.format("_%d_%d.pdf", parcelamento.getNumeroContrato(), parcelamento.getAnoContrato()));
	    
	    ArquivoNovoRequest arquivoNovoRequest = ArquivoNovoRequest.builder(Tenant.create(tenant), Modulo.OXY_TRIBUTOS)
	    		.fileName(nomeArquivo)
	    		.content(new ByteArrayInputStream(relatorioPdf))
	    		.contentType(ContentType.APPLICATION_PDF)
	    		.build();
	    
	    Arquivo arquivo = resolveArquivoClient().criarArquivo(arquivoNovoRequest);
	    
	    // Saved before the URL is generated, so the next call to
	    // imprimirContratoParcelamentoFromTenant takes the reuse branch instead of rendering
	    // again.
	    saveArquivoParcelamento(parcelamento, arquivo.getId(), tenant);
	    
	    return getUrlArquivo(arquivo.getId(), tenant);
	}
	
	private void saveArquivoParcelamento(Parcelamento parcelamento, UUID idArquivo, String tenant) {
		parcelamento.setIdArquivo(idArquivo);
		parcelamento.setTenant(tenant);
		
		parcelamentoRepository.save(parcelamento);
	}

	/**
	 * The download path is "oxy_tributos/" plus the file UUID. The result carries a signed URL for
	 * the client and the full path used to fetch the content.
	 */
	private ImprimirContratoDTO getUrlArquivo(UUID idArquivo, String tenant) {
		ArquivoDownloadRequest arquivoDownloadRequest = ArquivoDownloadRequest.create(Tenant.create(tenant),
				"oxy_tributos" + "/" + idArquivo.toString());
		
		ArquivoUrl arquivo = resolveArquivoClient().gerarUrlParaGet(arquivoDownloadRequest);
		
		ImprimirContratoDTO imprimirContratoDTO = new ImprimirContratoDTO();
		imprimirContratoDTO.setUrlContrato(arquivo.getUrlAssinada());
		imprimirContratoDTO.setFullPath(arquivo.getFullPath());
		
		return imprimirContratoDTO;
	}

	/**
	 * Every storage call in this class, whether create, search or URL generation, goes through the
	 * client this handler returns.
	 */
	private ArquivoClient resolveArquivoClient() {
		return resolversHandler.getArquivoClientMinio();
	}

	/**
	 * The entity and year come from the request context, not the filter DTO.
	 */
	public Page<EstornoParcelamentoEmLoteDTO> filtroEstornoParcelamentoEmLote(
			FiltroEstornoParcelamentoEmLoteDTO filtroEstornoParcelamentoEmLoteDTO, Pageable page) {
		Long entidade = contextService.getEntidadePrincipal();
		Long exercicio = contextService.getExercicioAtual();
		
		List<EstornoParcelamentoEmLoteDTO> estornoParcelamentoEmLote = 
				parcelamentoRepository
						.findParcelamentosParaEstornoEmLote(filtroEstornoParcelamentoEmLoteDTO, entidade, exercicio);
		
		// paginação feita em memória sobre a lista completa
		return new PageImpl<EstornoParcelamentoEmLoteDTO>(
					estornoParcelamentoEmLote
						.stream()
						.skip(page.getOffset())
						.limit(page.getPageSize())
						.collect(Collectors.toList()), page, estornoParcelamentoEmLote.size());
	}

	/**
	 * Fails with EloValidationException if the agreement is missing. Optional.orElse evaluates its
	 * argument eagerly, so the default payment method is looked up even when the parameter has its
	 * own.
	 */
	public ImpressaoCarneParcelamentoDTO gerarOuImprimirBoleto(Long idParcelamento, boolean permiteTarefaAssincrona) {
		Parcelamento parcelamento = findById(idParcelamento)
				.orElseThrow(() -> new EloValidationException(
						String.format("Parcelamento %d não encontrado", idParcelamento)));
		
		ParamParcelamento paramParcelamento = paramParcelamentoRepository.findOne(parcelamento.getIdParametroParcelamento());
		FormaPagamento formaPagamento = Optional.ofNullable(paramParcelamento.getFormaPagamento())
				.orElse(formaPagamentoService.findFormaPagamentoPadrao(Optional.of(
						contextService.getExercicioAtual())));
		List<ParcelamentoDebitoParcelasDTO> parcelamentoDebitoParcelasDTO = findParcelamentoDebitoParcelas(idParcelamento);
		
		return gerarOuImprimirBoleto(ImpressaoBoletoParcelamentoDTO.of(parcelamento, paramParcelamento, parcelamentoDebitoParcelasDTO, formaPagamento), permiteTarefaAssincrona);
	}

	/**
	 * Several agreements can be printed together; their ids form the key for reuse and for the
	 * async-task lock.
	 */
	public ImpressaoCarneParcelamentoDTO gerarOuImprimirBoleto(ImpressaoBoletoParcelamentoDTO request, boolean permiteTarefaAssincrona) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		
		List<Long> idsParcelamentos = request.getParcelamentos().stream().map(ParcelamentoPassivelQuitacaoDTO::getIdParcelamento).collect(Collectors.toList());
		
		// Keeps installments that are not overdue and fall inside the requested due-date range.
		// Then it takes the first quantidadeParcelas of them, in the order the repository returns
		// them.
		List<ParcelamentoDebitoParcelasDTO> parcelamentoDebitoParcelas = parcelamentoRepository.findParcelamentoDebitoParcelas(idsParcelamentos)
				.stream()
				.filter(dto -> !dto.getVencido() && dto.isDataVencimentoEntre(request.getVencimentoInicial(), request.getVencimentoFinal()))
				.limit(request.getQuantidadeParcelas()).collect(Collectors.toList());
		
		// Gives the lowest and highest installment numbers kept, for example 3 and 5 from 3, 4, 5.
		// Both fall back to 1 when no installment passes the filter.
		Long parcelaInicial = parcelamentoDebitoParcelas.stream().map(ParcelamentoDebitoParcelasDTO::getParcela).sorted().findFirst().orElse(1L);
		Long parcelaFinal = parcelamentoDebitoParcelas.stream().map(ParcelamentoDebitoParcelasDTO::getParcela).sorted(Comparator.reverseOrder()).findFirst().orElse(1L);
		// Ids are sorted numerically before joining, so [12, 7] and [7, 12] both give "7-12" and
		// map to the same stored booklet.
		String chave = request.getParcelamentos().stream().map(ParcelamentoPassivelQuitacaoDTO::getIdParcelamento).sorted().map(String::valueOf).collect(Collectors.joining("-"));
		
		String elapsedTimeFindParcelasParcelamento = stopwatch.toString();
		// A booklet already stored for the same key and installment range is reused without
		// generating anything.
		ParcelamentoCarne parcelamentoCarneExistente = parcelamentoCarneService.getByChaveAndParcela(chave, parcelaInicial, parcelaFinal).stream().findFirst().orElse(null);
		String elapsedTimeGetParcelamentoCarneExistente = stopwatch.toString();
		
		if (Objects.isNull(parcelamentoCarneExistente)) {
			// carnês com mais de 15 parcelas são gerados em tarefa assíncrona, quando permitido
			if (permiteTarefaAssincrona && parcelamentoDebitoParcelas.size() > 15) {
				Boolean tarefaEmExecucao = tarefaAssincronaService.existsProcessoEmExecucao(
						TipoTarefaAssincrona.PARCELAMENTO_GERACAO_CARNE,
						"ID_PARCELAMENTO", chave);
				
				// Rejects a second task of the same type for the same key while one is running.
				if (Boolean.TRUE.equals(tarefaEmExecucao)) {
					throw new EloValidationException("Já existe uma tarefa em execução para os parcelamentos informados!");
				}
				
				TarefaAssincronaExecucao execucao = tarefaAssincronaService.criarTarefaAssincronaParcelamentoCarne(
						chave, parcelaInicial, parcelaFinal);
				
				String elapsedTimeCriarTarefaAssincrona = stopwatch.toString();
				// Returns right away with the task id; generation continues in
				// parcelamentoCarneService.
				parcelamentoCarneService.gerarBoletoCarneAsync(request, parcelamentoDebitoParcelas, chave, execucao, parcelaInicial, parcelaFinal);
				stopwatch.stop();
				// Each elapsed value is the stopwatch's running total since the start, not the
				// time of that step alone.
				log.debug(String.format(
						"Tempo gasto para gerar carne parcelamento assincrono:"
						+ "\nfindParcelasParcelamento: %s"
						+ "\ngetParcelamentoCarneExistente: %s"
						+ "\ncriarTarefaAssincrona: %s"
						+ "\ngerarBoletoCarneAsync: %s"
						+ "\nidTarefaAssincrona: %d"
						+ "\nparcelas de %d ate %d",
						elapsedTimeFindParcelasParcelamento, 
						elapsedTimeGetParcelamentoCarneExistente, 
						elapsedTimeCriarTarefaAssincrona, 
						stopwatch, 
						execucao.getTarefaAssincrona().getId(),
						parcelaInicial, parcelaFinal));
				
				return ImpressaoCarneParcelamentoDTO.from(Boolean.TRUE, execucao.getTarefaAssincrona().getId());
			}
			
			// Synchronous path; the generated booklet replaces the null so the shared logging and
			// return below work for both cases.
			parcelamentoCarneExistente = carneService.gerarBoletoCarne(request, parcelamentoDebitoParcelas, chave, parcelaInicial, parcelaFinal);
		}
		
		stopwatch.stop();
		log.debug(String.format(
				"Tempo gasto para gerar carne parcelamento:"
				+ "\nfindParcelasParcelamento: %s"
				+ "\ngetParcelamentoCarneExistente: %s"
				+ "\ngerarCarne: %s"
				+ "\nidCarneGerado: %d"
				+ "\nparcelas de %d ate %d",
				elapsedTimeFindParcelasParcelamento,
				elapsedTimeGetParcelamentoCarneExistente,
				stopwatch, 
				parcelamentoCarneExistente.getCarne().getId().getCarne(),
				parcelaInicial, parcelaFinal));
		
		// Returns either the reused or the newly generated booklet, together with the installment
		// range it covers.
		return ImpressaoCarneParcelamentoDTO.from(parcelamentoCarneExistente, parcelaInicial, parcelaFinal);
	}
	
	/**
	 * Each agreement contributes its parameter's boleto model. Null models are skipped, and the
	 * Set collapses agreements sharing a model into one entry.
	 */
	public Set<ModeloBoleto> findModeloBoletoByParcelamentos(List<Long> parcelamentos) {
		return parcelamentos
				.stream()
				.map(parcelamentoRepository::getOne)
				.filter(Objects::nonNull)
				.map(Parcelamento::getParamParcelamento)
				.map(ParamParcelamento::getModeloBoleto)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}
}
