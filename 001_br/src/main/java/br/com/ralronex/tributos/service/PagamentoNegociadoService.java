/*
 * Builds a negotiated payment ("pagamento negociado") from a set of open debit installments.
 * findDebitos loads the installments with acréscimos added, gerarSimulacaoPagamentoNegociado lets
 * the filter split the negotiated amount among them, and gerarPagamentoNegociado writes the result
 * inside one transaction. The first installment marked PARCIAL has its remaining balance turned
 * into a new manual debit under the next subdívida, and situação legal 1 or 2 carries the livro
 * registration and certificate items over to it. A boleto for the whole selection is then saved
 * and registered as a manual payment batch, and the resulting Pagamento is linked before the
 * aggregate is saved and observations are written on the old and new debits.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaId;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.LivroParcelaTributo;
import br.com.ralronex.tributos.domain.LivroParcelaTributoId;
import br.com.ralronex.tributos.domain.LivroRegistro;
import br.com.ralronex.tributos.domain.LivroRegistroId;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoNegociado;
import br.com.ralronex.tributos.domain.PagamentoNegociadoDebNovo;
import br.com.ralronex.tributos.domain.PagamentoNegociadoDebOrigem;
import br.com.ralronex.tributos.domain.SituacaoPagNegociadoNovo;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoEventoSituacaoParcelaEnum;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.dto.CertidaoDividaAtivaDTO;
import br.com.ralronex.tributos.dto.DadosPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoComTotalizadorDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoPagamentoNegociado;
import br.com.ralronex.tributos.dto.FiltroPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.FiltroSimulacaoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.ParametrosPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.StatusPagamentoNegociado;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoLoteManualDTO;
import br.com.ralronex.tributos.params.NextSubdividaValueParams;
import br.com.ralronex.tributos.repository.BoletoRepository;
import br.com.ralronex.tributos.repository.DebitoEmAbertoRepository;
import br.com.ralronex.tributos.repository.GeraLivroRepository;
import br.com.ralronex.tributos.repository.PagamentoNegociadoRepository;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected through the Lombok-generated constructor
 * over the final fields below; the inherited CrudService is typed to PagamentoNegociado with a
 * Long key.
 */
@Slf4j
@Service
@AllArgsConstructor
public class PagamentoNegociadoService extends CrudService<PagamentoNegociado, Long> {

    private final CadastroGeralService cadastroGeralService;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final CertidaoDividaAtivaService cdaService;
    private final ContextService contextService;
    private final ConvenioService convenioService;
    private final DebitoEmAbertoRepository debitoEmAbertoRepository;
    private final DebitoParcelaService debitoParcelaService;
    private final DebitoService debitoService;
    private final DocumentoService documentoService;
    /**
     * Used only to flush the saved boleto and detach it before the payment batch is built from it.
     */
    private final EntityManager em;
    private final FormaPagamentoService formaPagamentoService;
    private final GeraBoletoService geraBoletoService;
    private final GeraDebitoService geraDebitoService;
    private final GeraLivroRepository geraLivroRepository;
    private final LivroParcelaTributoService livroParcelaTributoService;
    private final PagamentoLoteManualService pagamentoLoteManualService;
    private final PagamentoService pagamentoService;
    private final SituacaoParcelaService situacaoParcelaService;
    private final DebitoObservacaoService debitoObservacaoService;
    private final PagamentoNegociadoRepository pagamentoNegociadoRepository;
    private final PagamentoNegociadoRateioService pagamentoNegociadoRateioService;
    private final BoletoRepository boletoRepository;

    /**
     * Loads the open debits that match the filter for the context's principal entity. When any are
     * found, it adds acréscimos using the default payment form for the filter's exercise (an empty
     * Optional when that is null) at the filter's reference date, then regroups the rows per
     * installment. An empty result skips both lookups and yields a totalizer over an empty list.
     */
    public DebitoPagamentoNegociadoComTotalizadorDTO findDebitos(FiltroConsultaDebitoPagamentoNegociado filtro) {
        Long entidade = contextService.getEntidadePrincipal();
        List<DebitoPagamentoNegociadoDTO> debitos = debitoEmAbertoRepository.loadDebitosPagamentoNegociado(filtro, entidade);

        if (!debitos.isEmpty()) {
            FormaPagamento formaPagamento = formaPagamentoService
                    .findFormaPagamentoPadrao(Optional.ofNullable(filtro.getExercicioFormaPagamento()));

            debitos = calculoAcrescimoService.calculaAcrescimos(debitos, formaPagamento.getId(), filtro.getDataReferencia());

            debitos = CalculaAcrescimoBaseDTO.agruparPorParcela(debitos);
        }

        return new DebitoPagamentoNegociadoComTotalizadorDTO(debitos);
    }

	/**
	 * The filter computes the split itself and updates its own debit list; this method saves
	 * nothing, so it only wraps the split rows in a totalizer.
	 */
	public DebitoPagamentoNegociadoComTotalizadorDTO gerarSimulacaoPagamentoNegociado(
			FiltroSimulacaoPagamentoNegociadoDTO filtro) {
		filtro.gerarRateioNegociacao();

		return new DebitoPagamentoNegociadoComTotalizadorDTO(filtro.getDebitos());
	}

    /**
     * Everything written here, including the new remainder debit, situation changes, boleto and
     * payment batch, runs inside this single transactional method.
     */
    @Transactional
    public PagamentoNegociado gerarPagamentoNegociado(ParametrosPagamentoNegociadoDTO parametros) {
    	log.debug("Foi inicializado a geração do pagamento negociado. ");
    	log.debug("Preparando dados. ");
        List<DebitoPagamentoNegociadoDTO> debitos = parametros.getDebitos();
        // Rows are split by status; a row whose status is neither TOTAL nor PARCIAL lands in
        // neither list but still becomes an origin record and goes into the boleto.
        List<DebitoPagamentoNegociadoDTO> debitosTotalmenteBaixados = agruparDebitosTotalmenteBaixados(debitos);
        List<DebitoPagamentoNegociadoDTO> debitoParcialBaixados = agruparDebitosParcialmenteBaixados(debitos);

        // Rejects exactly one fully abated installment with no partial one; for example two TOTAL
        // rows, or one TOTAL plus one PARCIAL, pass. An empty selection also passes this check.
        if (debitosTotalmenteBaixados.size() == 1 && debitoParcialBaixados.isEmpty()) {
            throw new EloValidationException("Para pagamentos integrais favor prosseguir com a geração de boleto especial no atendimento.");
        }

        log.debug("Gerando pagamento negociado. ");
        // criarPagamentoNegociado already creates the remainder debit and its dívida ativa
        // carry-over, so that happens before the origin installment's situation is changed below.
        PagamentoNegociado pagamentoNegociado = criarPagamentoNegociado(parametros);

        if (!debitoParcialBaixados.isEmpty()) {
            // Only the first PARCIAL row is treated as partially abated, which matches
            // geraDebitoNovo and the observation step, since both also take index 0.
            DebitoPagamentoNegociadoDTO debitoOriginalAbatidoParcial = debitoParcialBaixados.get(0);
	        log.debug("Alterando a situação da parcela origem {} abatida parcialmente no Pagamento negociado para {}",
                    debitoOriginalAbatidoParcial.getParcela(),
                    TipoEventoSituacaoParcelaEnum.PAGO_POR_PAGAMENTO_NEGOCIADO.getDescricao()
            );
            updateSituacaoParcela(debitoOriginalAbatidoParcial);
        }

        log.debug("Gerando pagamento dos débitos Abatidos. ");
        // The boleto and payment are built from the whole selection, not only from the TOTAL rows.
        pagamentoNegociado.setPagamentoGerado(gerarPagamentoDosDebitosAbatidos(debitos, parametros));
        log.debug("Pagamento negociado gerado com sucesso");
        // Saving happens before insereObservacoes because each observation text formats the saved
        // aggregate's id.
        pagamentoNegociado = pagamentoNegociadoRepository.save(pagamentoNegociado);

        insereObservacoes(pagamentoNegociado);

        return pagamentoNegociado;
    }

    /**
     * Looks up the installment by the DTO's composite key and asks SituacaoParcelaService for the
     * situation that follows PAGO_POR_PAGAMENTO_NEGOCIADO from the current one. If no installment
     * matches, nothing changes and no error is raised.
     */
    private void updateSituacaoParcela(DebitoPagamentoNegociadoDTO debitoPagamentoNegociado) {
        debitoParcelaService.findById(DebitoParcelaId.from(debitoPagamentoNegociado))
                .ifPresent(debitoParcela -> {
                    debitoParcela.setSituacaoDebito(
                            situacaoParcelaService.getNovaSituacaoParcela(
                                    TipoEventoSituacaoParcelaEnum.PAGO_POR_PAGAMENTO_NEGOCIADO, debitoParcela.getSituacaoDebito())
                    );
                    debitoParcelaService.save(debitoParcela, null);
                });
    }

    private List<DebitoPagamentoNegociadoDTO> agruparDebitosTotalmenteBaixados(List<DebitoPagamentoNegociadoDTO> debitos) {
        return agruparDebitosPorStatus(debitos, StatusPagamentoNegociado.TOTAL);
    }

    private List<DebitoPagamentoNegociadoDTO> agruparDebitosParcialmenteBaixados(List<DebitoPagamentoNegociadoDTO> debitos) {
        return agruparDebitosPorStatus(debitos, StatusPagamentoNegociado.PARCIAL);
    }

    /**
     * Assembles the aggregate in memory and does not save it here, although geraDebitoNovo already
     * creates the remainder debit. The aggregate gets one origin per selected row and at most one
     * new debit. valorDebitoNovo and debitosNovos are set only when a remainder debit exists.
     */
    private PagamentoNegociado criarPagamentoNegociado(ParametrosPagamentoNegociadoDTO parametros) {
        Convenio convenio = findConvenioById(parametros.getDadosPagamento().getConvenio().getId());

        PagamentoNegociado pagamentoNegociado = PagamentoNegociado.from(parametros, convenio);
        List<PagamentoNegociadoDebOrigem> debitosOrigem = geraListaDePagamentosDebOrigem(parametros, pagamentoNegociado);
        PagamentoNegociadoDebNovo debitoNovo = geraDebitoNovo(parametros, pagamentoNegociado);

        pagamentoNegociado.setObservacao(parametros.getDadosPagamento().getObservacao());
        pagamentoNegociado.setDebitosOrigem(debitosOrigem);

        if (Objects.nonNull(debitoNovo)) {
            pagamentoNegociado.setDebitosNovos(Collections.singletonList(debitoNovo));
            pagamentoNegociado.setValorDebitoNovo(debitoNovo.getDebitoNovo().getValorTotal());
        }

        return pagamentoNegociado;
    }

    /**
     * Resolves the cadastro from the filter, throwing CadastroNaoEncontradoException when it is
     * absent, and builds a boleto over the debits with the chosen motivo. It then registers the
     * boleto as a manual payment batch for the current exercise. dataCredito is passed in both
     * date positions of PagamentoLoteManualDTO.from.
     */
    private Pagamento gerarPagamentoDosDebitosAbatidos(List<DebitoPagamentoNegociadoDTO> debitosAbatidos, ParametrosPagamentoNegociadoDTO parametros) {
        DadosPagamentoNegociadoDTO dadosPagamento = parametros.getDadosPagamento();
        FiltroPagamentoNegociadoDTO filtro = parametros.getFiltro();
        CadastroGeral cadastroGeral = getCadastroGeral(filtro.getTipoCadastro(), filtro.getCadastroGeral());
        Convenio convenio = convenioService.findOne(dadosPagamento.getConvenio().getId());
        Bloqueto boleto = geraBoletoService
                .createBoletoForPagamentoNegociado(debitosAbatidos, dadosPagamento.getMotivo(), cadastroGeral);
        boleto = boletoRepository.save(boleto);
        // flush forces the boleto insert to the database before the batch is built from it; detach
        // removes it from the persistence context, so later changes to this object are not
        // tracked.
        em.flush();
        em.detach(boleto);
        PagamentoLoteManualDTO pagamentoLoteManualDTO = PagamentoLoteManualDTO
                .from(boleto, convenio.getId(), dadosPagamento.getDataCredito(), contextService.getExercicioAtual(), dadosPagamento.getDataCredito());
        PagamentoLoteDTO pagamentoLoteDTO = pagamentoLoteManualService.salvarPagamentoLote(pagamentoLoteManualDTO);
        // The batch key is rebuilt from the returned DTO's lote, exercício and entidade. Only the
        // first Pagamento found under that key is linked, and an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        PagamentoLoteId pagamentoLoteID = new PagamentoLoteId();
        pagamentoLoteID.setLote(pagamentoLoteDTO.getLote());
        pagamentoLoteID.setExercicio(pagamentoLoteDTO.getExercicio());
        pagamentoLoteID.setEntidade(pagamentoLoteDTO.getEntidade());
        return pagamentoService.buscarPagamentosPorPagamentoLoteId(pagamentoLoteID).get(0);
    }

    /**
     * Returns null when no row is PARCIAL. Otherwise the rateio service derives the
     * remaining-balance DTO from the first partial row, and a new debit is created for it with
     * situation ABERTO.
     */
    private PagamentoNegociadoDebNovo geraDebitoNovo(ParametrosPagamentoNegociadoDTO parametros, PagamentoNegociado pagamentoNegociado) {
        List<DebitoPagamentoNegociadoDTO> debitosParcialmenteBaixados = agruparDebitosParcialmenteBaixados(parametros.getDebitos());

        if (debitosParcialmenteBaixados.isEmpty()) {
            return null;
        }

        DebitoPagamentoNegociadoDTO debitoParcial = debitosParcialmenteBaixados.get(0);
        DebitoPagamentoNegociadoDTO debitoRestante = pagamentoNegociadoRateioService.criaDebitoRestante(debitoParcial);

        PagamentoNegociadoDebNovo debitoNovo = geraPagamentoNegociadoDebitoNovo(debitoRestante, pagamentoNegociado, SituacaoPagNegociadoNovo.ABERTO);

        // The active-debt status is read from the original partial debit. It decides whether livro
        // and certificate entries are carried over to the new debit.
        if (debitoPossuiDividaAtiva(debitoParcial)) {
            atualizaDebitoEmDividaAtiva(parametros, debitoNovo.getDebitoNovo().getDebito(), debitoRestante);
        }

        return debitoNovo;
    }

    /**
     * Creates the manual debit, reloads it by the returned id to reach its parcelas, and pairs it
     * with the origin installment loaded by the DTO's key.
     */
    private PagamentoNegociadoDebNovo geraPagamentoNegociadoDebitoNovo(DebitoPagamentoNegociadoDTO debitoDTO, PagamentoNegociado pagamentoNegociado,
                                                                       SituacaoPagNegociadoNovo situacao) {

        DebitoIdDTO debitoNovoID = gerarNovoDebito(debitoDTO);
        Debito debito = debitoService.findOne(debitoNovoID.getIdDebito());
        DebitoParcela debitoParcelaOrigem = debitoParcelaFrom(debitoDTO);

        return criaNovoPagamentoNegociadoDebNovo(pagamentoNegociado, situacao, debito, debitoParcelaOrigem);
    }

    /**
     * The link holds the new debit's first installment; gerarNovoDebito submits a single
     * installment. The observation text is fixed for every new debit created this way.
     */
    private PagamentoNegociadoDebNovo criaNovoPagamentoNegociadoDebNovo(
            PagamentoNegociado pagamentoNegociado,
            SituacaoPagNegociadoNovo situacao,
            Debito debito,
            DebitoParcela debitoParcelaOrigem) {

        PagamentoNegociadoDebNovo debNovo = new PagamentoNegociadoDebNovo();
        debNovo.setPgtonegociado(pagamentoNegociado.getId());
        debNovo.setObservacao("Pagamento negociado novo gerado através do Oxy");
        debNovo.setSituacao(situacao);
        debNovo.setDebitoNovo(debito.getParcelas().get(0));
        debNovo.setDebitoOrigem(debitoParcelaOrigem);

        return debNovo;
    }

    /**
     * The new debit keeps the origin's dívida, exercício and cadastro but takes the next subdívida
     * number for that combination, which sets it apart from the original debit. The subdívida
     * lookup and forma de correção come from the stored debit, while exercício, cadastro, dívida
     * and values come from the DTO. Its launch date is today.
     */
    private DebitoIdDTO gerarNovoDebito(DebitoPagamentoNegociadoDTO debitoDTO) {
        Debito debito = debitoService.findOne(debitoDTO.getIdDebito());
        NextSubdividaValueParams params = new NextSubdividaValueParams();
        params.setDivida(debito.getDivida().getDivida());
        params.setExercicio(debito.getExercicio());
        params.setCadastroGeral(debito.getCadastroGeral().getCadastroGeral());
        params.setTipoCadastro(debito.getTipoCadastro());

        Long novaSequencia = debitoService.getNextValueSubdivida(params);

        DebitoManualDTO debitoManualDTO = new DebitoManualDTO();
        debitoManualDTO.setExercicio(debitoDTO.getExercicio());
        debitoManualDTO.setTipoCadastro(TipoCadastro.fromValue(debitoDTO.getTipoCadastro()));
        debitoManualDTO.setCadastroGeral(debitoDTO.getCadastroGeral());
        debitoManualDTO.setDivida(debitoDTO.getDivida());
        debitoManualDTO.setSubDivida(novaSequencia);
        debitoManualDTO.setDataLancamento(LocalDate.now());
        debitoManualDTO.setFormaCorrecao(debito.getFormaCorrecao().getId());
        debitoManualDTO.setPrograma("PagamentoNegociado");

        // A DTO with no grouped tributes yields one tribute line carrying its own tributo and
        // valorNovoDebito; otherwise one line is added per grouped entry. Renúncia and base de
        // cálculo are zero in both cases.
        if (debitoDTO.getTributosAgrupados().isEmpty()) {
            DebitoManualTributoDTO debitoManualTributoDTO = new DebitoManualTributoDTO();
            debitoManualTributoDTO.setTributo(debitoDTO.getTributo());
            debitoManualTributoDTO.setValorTributo(debitoDTO.getValorNovoDebito());
            debitoManualTributoDTO.setValorRenuncia(BigDecimal.ZERO);
            debitoManualTributoDTO.setValorBaseCalculo(BigDecimal.ZERO);
            debitoManualDTO.getTributos().add(debitoManualTributoDTO);
        } else {
            debitoDTO.getTributosAgrupados().forEach(tributos -> {
                DebitoManualTributoDTO debitoManualTributoDTOAgrupado = new DebitoManualTributoDTO();
                debitoManualTributoDTOAgrupado.setTributo(tributos.getTributo());
                debitoManualTributoDTOAgrupado.setValorTributo(tributos.getValorNovoDebito());
                debitoManualTributoDTOAgrupado.setValorRenuncia(BigDecimal.ZERO);
                debitoManualTributoDTOAgrupado.setValorBaseCalculo(BigDecimal.ZERO);
                debitoManualDTO.getTributos().add(debitoManualTributoDTOAgrupado);
            });
        }

        // The single installment reuses the origin's installment number and due date and copies
        // its situação legal. Its situation starts at the NO_EXERCICIO code, and its value is
        // valorPrincipal. For example, a remainder DTO for parcela 3 produces parcela 3 of the new
        // subdívida.
        DebitoManualParcelaDTO debitoManualParcelaDTO = new DebitoManualParcelaDTO();
        debitoManualParcelaDTO.setParcela(debitoDTO.getParcela());
        debitoManualParcelaDTO.setSituacao(SituacaoLegal.NO_EXERCICIO.getCodigo().longValue());
        debitoManualParcelaDTO.setSituacaoLegal(debitoDTO.getSituacaoLegal().longValue());
        debitoManualParcelaDTO.setDataVencimento(debitoDTO.getDataVencimento());
        debitoManualParcelaDTO.setValor(debitoDTO.getValorPrincipal());
        debitoManualParcelaDTO.setValorBaseCalculo(BigDecimal.ZERO);
        debitoManualDTO.setParcelas(List.of(debitoManualParcelaDTO));
        return geraDebitoService.geraDebitoManual(debitoManualDTO);
    }

    /**
     * Each selected row, whatever its status, becomes an origin record tied to the aggregate and
     * to its stored installment, keeping the input order.
     */
    private List<PagamentoNegociadoDebOrigem> geraListaDePagamentosDebOrigem(ParametrosPagamentoNegociadoDTO parametros,
                                                                             PagamentoNegociado pagamentoNegociado) {
        return parametros.getDebitos().stream().map(origemDTO -> {
            PagamentoNegociadoDebOrigem origem = PagamentoNegociadoDebOrigem.from(origemDTO);
            origem.setPagamentoNegociado(pagamentoNegociado);
            origem.setParcela(debitoParcelaFrom(origemDTO));
            return origem;
        }).collect(Collectors.toList());
    }

    /**
     * Only situação legal codes 1 and 2 return true; Integer.equals is called on the DTO value, so
     * a null code throws NullPointerException.
     */
    private boolean debitoPossuiDividaAtiva(DebitoPagamentoNegociadoDTO debito) {
        Integer situacaoLegal = debito.getSituacaoLegal();

        return situacaoLegal.equals(1) || situacaoLegal.equals(2);
    }

    /**
     * Keeps the rows whose status equals the given one and preserves the input order, which the
     * index-0 picks elsewhere rely on.
     */
    private List<DebitoPagamentoNegociadoDTO> agruparDebitosPorStatus(
            List<DebitoPagamentoNegociadoDTO> debitos,
            StatusPagamentoNegociado status
    ) {
        return debitos.stream()
                .filter(debito -> debito.getStatus().equals(status))
                .collect(Collectors.toList());
    }

    /**
     * Converts the numeric tipo once for the lookup and again for the exception message when no
     * cadastro matches.
     */
    private CadastroGeral getCadastroGeral(Long tipoCadastro, Long cadastroGeral) {
        return cadastroGeralService.findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(tipoCadastro), cadastroGeral)
                .orElseThrow(() -> new CadastroNaoEncontradoException(TipoCadastro.fromValue(tipoCadastro), cadastroGeral));
    }

    private DebitoParcela debitoParcelaFrom(DebitoPagamentoNegociadoDTO debitoDTO) {
        return debitoParcelaService.findOne(DebitoParcelaId.from(debitoDTO));
    }

    private DebitoIdDTO debitoIdDTOFrom(DebitoParcela parcela) {
        return DebitoIdDTO.from(parcela);
    }

    private Convenio findConvenioById(Long id) {
        return convenioService.findOne(id);
    }

    /**
     * Annotates the fully abated origins first, then the partial one, then the new debits; each
     * step formats the saved aggregate's id into its text.
     */
    private void insereObservacoes(PagamentoNegociado pagamentoNegociado) {
        insereObservacaoNosDebitoParcelaTotalmenteBaixados(pagamentoNegociado);
        insereObservacaoNoDebitoParcelaPagoPorPagamentoNegociadoParcialmente(pagamentoNegociado);
        insereObservacoesNosDebitosNovos(pagamentoNegociado);
    }

    /**
     * Groups the fully abated origin installments by debit id, so each debit gets one observation
     * listing all its installment numbers. For example, installments 1 and 2 of one debit produce
     * a text ending in "1, 2".
     */
    private void insereObservacaoNosDebitoParcelaTotalmenteBaixados(PagamentoNegociado pagamentoNegociado) {
        String observacao = String.format("Parcela(s) totalmente baixada(s) através do pagamento negociado %s: ", pagamentoNegociado.getId());

        pagamentoNegociado.getDebitosOrigem().stream()
                .filter(PagamentoNegociadoDebOrigem::isTotalmenteBaixado)
                .map(debito -> debito.getId().getDebitoParcela())
                .collect(Collectors.groupingBy(this::debitoIdDTOFrom))
                .forEach((debitoIdDTO, debitoParcelas) -> {
                    String complementoObservacao = debitoParcelas.stream()
                            .map(parcela -> String.valueOf(parcela.getId().getParcela()))
                            .collect(Collectors.joining(", "));

                    debitoObservacaoService.save(debitoIdDTO, observacao.concat(complementoObservacao));
                });
    }

    /**
     * Annotates only the first partially abated origin installment, on its debit, in line with the
     * single partial row handled by the rest of the flow.
     */
    private void insereObservacaoNoDebitoParcelaPagoPorPagamentoNegociadoParcialmente(PagamentoNegociado pagamentoNegociado) {
        List<DebitoParcela> parcelas = pagamentoNegociado.getDebitosOrigem().stream()
                .filter(PagamentoNegociadoDebOrigem::isParcialmenteBaixado)
                .map(origem -> origem.getId().getDebitoParcela())
                .collect(Collectors.toList());

        if (!parcelas.isEmpty()) {
            DebitoParcela parcela = parcelas.get(0);
            String observacao = String.format("Parcela %s Paga por Pagamento Negociado %s.", parcela.getId().getParcela(), pagamentoNegociado.getId());

            debitoObservacaoService.save(DebitoIdDTO.from(parcela.getDebito()), observacao);
        }
    }

    /**
     * Writes the same text on the debit of each new installment and skips links whose new
     * installment is null; with no new debits nothing is written.
     */
    private void insereObservacoesNosDebitosNovos(PagamentoNegociado pagamentoNegociado) {
        if (!pagamentoNegociado.getDebitosNovos().isEmpty()) {
            String observacao = String.format("Débito criado a partir do pagamento negociado %s", pagamentoNegociado.getId());

            pagamentoNegociado.getDebitosNovos().stream()
                    .filter(x -> Objects.nonNull(x.getDebitoNovo()))
                    .map(PagamentoNegociadoDebNovo::getDebitoNovo)
                    .map(DebitoParcela::getDebito)
                    .map(DebitoIdDTO::from)
                    .forEach(idDTO -> debitoObservacaoService.save(idDTO, observacao));
        }
    }

    /**
     * Recalculates acréscimos for the new debit's tributes, using the default payment form for the
     * context's current exercise and the filter's reference date. The resulting per-tribute rows
     * supply the values for the new certificate items.
     */
    private void atualizaDebitoEmDividaAtiva(ParametrosPagamentoNegociadoDTO parametros, Debito debito, DebitoPagamentoNegociadoDTO debitoDTO) {
        FiltroPagamentoNegociadoDTO filtro = parametros.getFiltro();
        Optional<Long> exercicioAtual = Optional.ofNullable(contextService.getExercicioAtual());
        FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(exercicioAtual);

        List<DebitoPagamentoNegociadoDTO> tributosAtualizados =
                calculoAcrescimoService.calculaAcrescimos(
                        DebitoPagamentoNegociadoDTO.fromDebitoForCalculaAcrescimo(debito),
                        formaPagamento.getId(),
                        filtro.getDataReferencia()
                );

        alterarDividaAtivaDosTributos(debito, debitoDTO, tributosAtualizados);
    }

    /**
     * Copies the origin installment's dívida ativa registration onto the new installment. It reads
     * the origin's livro tribute entries and moves the new installment to DIVIDA_ATIVA with that
     * registration and the situation that follows BAIXA_INSCRICAO_DIVIDA_ATIVA. It then appends
     * items for matching tributes to every certificate returned for the origin installment.
     */
    private void alterarDividaAtivaDosTributos(
            Debito debito, DebitoPagamentoNegociadoDTO dadosParcelaOrigem,
            List<DebitoPagamentoNegociadoDTO> acrescimosCalculados) {

        DebitoParcela parcelaNova = debito.getParcelas().get(0);
        DebitoParcelaId idParcelaAntiga = DebitoParcelaId.from(dadosParcelaOrigem);
        List<LivroParcelaTributo> livroTributosAntigos = livroParcelaTributoService.findByParcela(idParcelaAntiga);

        // Without old livro entries nothing changes: the new installment keeps its situation and
        // no certificate items are added.
        if (livroTributosAntigos.isEmpty()) {
            log.info(
                    "Ignorando alteração de divida ativa dos tributos, pois não foi encontrado livro de tributos antigo para o débito {} e parcela {}",
                    dadosParcelaOrigem.getIdDebito(), dadosParcelaOrigem.getParcela()
            );
            return;
        }

        // Keyed by tribute code, so certificate items are created only for tributes that the
        // origin installment had in the livro.
        Map<String, List<LivroParcelaTributo>> livroTributoAgrupado =
                livroTributosAntigos.stream().collect(
                        Collectors.groupingBy(
                                tributoAntigo -> tributoAntigo.getId().getDebitoParcelaTributo().getTributo()
                        )
                );

        parcelaNova.getTributos().forEach(parcelaTributo -> {
            DebitoPagamentoNegociadoDTO acrescimo = acrescimosCalculados
                    .stream().filter(element -> element.getTributo().equals(parcelaTributo.getTributo()))
                    .collect(Collectors.toList()).get(0);
        });

        // The registration comes from the first old entry only. When that entry's id is null,
        // livroRegistro is null, englobaParcela defaults to false, and novoDocumentoDividaAtiva
        // returns null for every tribute, so no certificate items are added.
        LivroRegistro livroRegistro =
                Optional.ofNullable(livroTributosAntigos.get(0).getId())
                        .map(LivroParcelaTributoId::getLivroRegistro)
                        .orElse(null);

        Boolean englobaParcela = Optional.ofNullable(livroRegistro)
                .map(LivroRegistro::getId)
                .map(LivroRegistroId::getLivro)
                .map(Livro::getEnglobaParcelas)
                .orElse(false);

        // The new situation is derived from the new installment's current one through the
        // BAIXA_INSCRICAO_DIVIDA_ATIVA event, and only its id is passed on.
        Long novaSituacao = situacaoParcelaService
                .getNovaSituacaoParcela(
                        TipoEventoSituacaoParcelaEnum.BAIXA_INSCRICAO_DIVIDA_ATIVA,
                        situacaoParcelaService.findSituacaoParcelaById(parcelaNova.getSituacaoDebito().getId()))
                .getId();

        // Updates the new installment in one repository call with its registration, the
        // DIVIDA_ATIVA code, the new situation and whether the livro covers whole installments.
        geraLivroRepository.updateDebitoParcela(
                parcelaNova.getId(),
                livroRegistro,
                SituacaoLegal.DIVIDA_ATIVA.getCodigo(),
                novaSituacao,
                englobaParcela);

        // Certificates are found by the old installment's key, because the new installment is not
        // in any certificate yet.
        List<CertidaoDividaAtivaDTO> listaDeIdDasCertidoes = cdaService.findByDebitoParcela(idParcelaAntiga);

        listaDeIdDasCertidoes.forEach(idCertidao -> {
            Documento documento = documentoService.findOne(idCertidao.getIdDocumento());
            // Numbering starts after the highest existing sequenciaItem in the document; for
            // example, items 1 to 4 make the new ones 5, 6 and so on. AtomicLong serves as the
            // counter because locals captured by the lambda must be effectively final. A document
            // with no items leaves the list empty and get(0) throws.
            AtomicLong ultimaSequencia = new AtomicLong(documento.getDocumentoItemDividaAtivas().stream()
                    .map(DocumentoItemDividaAtiva::getId)
                    .max(Comparator.comparing(DocumentoItemDividaAtivaId::getSequenciaItem))
                    .stream().map(DocumentoItemDividaAtivaId::getSequenciaItem)
                    .collect(Collectors.toList())
                    .get(0));
            // Tributes missing from the old livro map yield null and are filtered out before the
            // items are appended; the counter advances only for tributes present in the map.
            List<DocumentoItemDividaAtiva> documentoDividaAtivaNovos = parcelaNova.getTributos().stream().map(tributoDaParcela -> {
                if (!livroTributoAgrupado.containsKey(tributoDaParcela.getTributo()))
                    return null;
                // Each kept tribute takes the first row with the same tributo from the
                // recalculated acréscimos; its total, juros, multa and correção become the item's
                // values.
                DebitoPagamentoNegociadoDTO acrescimo = acrescimosCalculados
                        .stream().filter(element -> element.getTributo().equals(tributoDaParcela.getTributo()))
                        .collect(Collectors.toList()).get(0);
                return novoDocumentoDividaAtiva(
                        livroRegistro,
                        idCertidao,
                        documento,
                        ultimaSequencia.incrementAndGet(),
                        tributoDaParcela,
                        acrescimo);
            }).filter(Objects::nonNull).collect(Collectors.toList());

            // The new items are appended to the document's own collection, and the document is
            // saved with them.
            documento.getDocumentoItemDividaAtivas().addAll(documentoDividaAtivaNovos);
            documentoService.save(documento, null);
        });
    }

    /**
     * Builds one certificate item keyed by the certificate's documento, tipo, entidade and
     * exercício plus the given sequence. It identifies the new installment's tribute by cadastro,
     * exercício, dívida, subdívida and parcela, and takes livro, folha and inscrição from the
     * registration. It returns null when there is no registration, and the caller filters that
     * out.
     */
    private DocumentoItemDividaAtiva novoDocumentoDividaAtiva(
            LivroRegistro livroRegistro,
            CertidaoDividaAtivaDTO idCertidao,
            Documento documento,
            Long ultimaSequencia,
            DebitoParcelaTributo debitoParcelaTributo,
            DebitoPagamentoNegociadoDTO acrescimoDTO) {
        if (Objects.isNull(livroRegistro)) {
            return null;
        }
        DocumentoItemDividaAtiva documentoItemDividaAtiva = new DocumentoItemDividaAtiva();
        DocumentoItemDividaAtivaId id = new DocumentoItemDividaAtivaId();
        id.setDocumento(idCertidao.getDocumento());
        id.setSequenciaItem(ultimaSequencia);
        id.setTipoDocumento(idCertidao.getTipoDocumento());
        id.setEntidade(idCertidao.getEntidade());
        id.setExercicio(idCertidao.getExercicio());
        documentoItemDividaAtiva.setId(id);
        documentoItemDividaAtiva.setDocumento(documento);
        documentoItemDividaAtiva
                .setTipoCadastro(
                        debitoParcelaTributo.getDebitoParcela().getId().getTipoCadastro());
        documentoItemDividaAtiva
                .setCadastroGeral(
                        debitoParcelaTributo.getDebitoParcela().getId().getCadastroGeral());
        documentoItemDividaAtiva.setLivro(livroRegistro.getId().getLivro());
        documentoItemDividaAtiva.setExercicioDebito(debitoParcelaTributo
                .getDebitoParcela().getId().getExercicio());
        documentoItemDividaAtiva.setCodigoDivida(debitoParcelaTributo
                .getDebitoParcela().getId().getDivida());
        documentoItemDividaAtiva.setSubDivida(debitoParcelaTributo
                .getDebitoParcela().getId().getSubDivida());
        documentoItemDividaAtiva.setTributo(debitoParcelaTributo.getTributo());
        documentoItemDividaAtiva.setParcela(debitoParcelaTributo.getDebitoParcela().getId().getParcela());
        documentoItemDividaAtiva.setValor(acrescimoDTO.getValorTotal());
        documentoItemDividaAtiva.setValorJuros(acrescimoDTO.getValorJuros());
        documentoItemDividaAtiva.setValorMulta(acrescimoDTO.getValorMulta());
        documentoItemDividaAtiva.setValorCorrecao(acrescimoDTO.getValorCorrecao());

        documentoItemDividaAtiva.setNumeroFolha(livroRegistro.getNumeroFolha());
        documentoItemDividaAtiva.setNumeroInscricao(livroRegistro.getNumeroInscricao());
        return documentoItemDividaAtiva;
    }
}
