/*
 * Records payments against bank slips (Bloqueto) and reads payment data for the current entity.
 * Each payment path builds a Pagamento with its PagamentoBoleto link and saves it. It then adds
 * one PagamentoDebito per slip debt, marks each distinct debt parcel and the slip as paid, and
 * saves again. For automatic settlement, geraPagamentoBaixaAutomatica reloads the detail record
 * and may generate debt and slip for SUPER_SIMPLES or SIAFI files. It then computes surcharges and
 * picks a variant by the detail's message type; the discount, overpayment and underpayment
 * variants adjust the debit rows, and every variant records the outcome message on the detail. The
 * remaining methods delegate queries to PagamentoRepository, which is shared state for all of
 * them.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.AcertoPagamentoItem;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.PagamentoBoleto;
import br.com.ralronex.tributos.domain.PagamentoDebito;
import br.com.ralronex.tributos.domain.PagamentoId;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLoteId;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaPagamentoDTO;
import br.com.ralronex.tributos.dto.FiltroPagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoARestituirDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoDTO;
import br.com.ralronex.tributos.dto.pagamento.PagamentoResumoDTO;
import br.com.ralronex.tributos.repository.AcertoPagamentoItemRepository;
import br.com.ralronex.tributos.repository.PagamentoRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento.SIAFI;
import static br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento.SUPER_SIMPLES;
import static br.com.ralronex.tributos.util.UsuarioUtils.getUsuarioAise;
import static java.lang.Boolean.TRUE;
import static java.time.LocalDate.now;

/**
 * Spring service built on CrudService; findById and save come from that base class, and findById
 * is used here as returning an Optional.
 */
@Service
public class PagamentoService extends CrudService<Pagamento, PagamentoId> {

    /**
     * Repository backing every save and query in this class; the other fields are collaborators
     * used only by the payment-generation paths.
     */
    private final PagamentoRepository pagamentoRepository;
    private final ContextService contextService;
    private final DebitoParcelaService debitoParcelaService;
    private final PagamentoDebitoService pagamentoDebitoService;
    private final ProcessaPagamentoLoteSuperSimplesService processaPagamentoLoteSuperSimplesService;
    private final ProcessaPagamentoLoteSiafiService processaPagamentoLoteSiafiService;
    private final BloquetoService bloquetoService;
    private final TipoMensagemService tipoMensagemService;
    private final BaixaAutomaticaDetalheService baixaAutomaticaDetalheService;
    private final DebitoService debitoService;
    private final AcertoPagamentoItemRepository acertoPagamentoItemRepository;

    public PagamentoService(PagamentoRepository repository, ContextService contextService, DebitoParcelaService debitoParcelaService,
                            PagamentoDebitoService pagamentoDebitoService, ProcessaPagamentoLoteSuperSimplesService processaPagamentoLoteSuperSimplesService,
                            ProcessaPagamentoLoteSiafiService processaPagamentoLoteSiafiService, BloquetoService bloquetoService,
                            TipoMensagemService tipoMensagemService,
                            BaixaAutomaticaDetalheService baixaAutomaticaDetalheService, DebitoService debitoService,
                            AcertoPagamentoItemRepository acertoPagamentoItemRepository) {
        this.pagamentoRepository = repository;
        this.contextService = contextService;
        this.debitoParcelaService = debitoParcelaService;
        this.pagamentoDebitoService = pagamentoDebitoService;
        this.processaPagamentoLoteSuperSimplesService = processaPagamentoLoteSuperSimplesService;
        this.processaPagamentoLoteSiafiService = processaPagamentoLoteSiafiService;
        this.bloquetoService = bloquetoService;
        this.tipoMensagemService = tipoMensagemService;
        this.baixaAutomaticaDetalheService = baixaAutomaticaDetalheService;
        this.debitoService = debitoService;
        this.acertoPagamentoItemRepository = acertoPagamentoItemRepository;
    }

    /**
     * Scopes the paged search to the entity returned by contextService, so callers never pass the
     * entity themselves.
     */
    public Page<PagamentoDTO> searchPagamentoDTO(FiltroPagamentoDTO filtroPagamentoDTO, Pageable pageable) {
        return pagamentoRepository.findPagamentosDTO(contextService.getEntidadePrincipal(), filtroPagamentoDTO, pageable);
    }

    public List<Pagamento> searchPagamentos(FiltroPagamentoDTO filtroPagamentoDTO) {
        return pagamentoRepository.findPagamentos(contextService.getEntidadePrincipal(), filtroPagamentoDTO);
    }

    /**
     * Loads the payment (throwing if absent), converts it to a summary and adds the computed
     * aptoParaAcerto flag.
     */
    public PagamentoResumoDTO getPagamentoById(Long entidade, Long exercicioPagamento, Long pagamento) {
        Pagamento pagamentoEntity = findPagamentoById(entidade, exercicioPagamento, pagamento);
        PagamentoResumoDTO pagamentoResumoDTO = PagamentoResumoDTO.of(pagamentoEntity);
        pagamentoResumoDTO.setAptoParaAcerto(verifyPagamentoAptoParaAcerto(pagamentoEntity));
        return pagamentoResumoDTO;
    }

    /**
     * Apt only when both hold: either no adjustment item uses this payment as origin, or that
     * item's adjustment has estornado not equal to FALSE (TRUE or null); and at least one debit
     * row of the payment passes the repository's non-reversed-payment check for its parcel
     * tribute. An adjustment with estornado FALSE yields false, and a payment with no debit rows
     * yields false because anyMatch on an empty stream is false.
     */
    private Boolean verifyPagamentoAptoParaAcerto(Pagamento pagamento) {
        AcertoPagamentoItem acertoPagamentoItem = acertoPagamentoItemRepository
                .findByPagamentoOrigemId(pagamento.getId());
        return ((Objects.isNull(acertoPagamentoItem) || !Boolean.FALSE.equals(acertoPagamentoItem.getId().getAcertoPagamento().getEstornado())))
                && pagamento.getPagamentoBoleto().getPagamentosDebito().stream().anyMatch(pagamentoDebito ->
                existePagamentoNaoEstornadoParaMesmaParcelaTributo(pagamento, pagamentoDebito.getId().getDebitoParcelaTributo()));
    }

    public List<DebitoParcelaPagamentoDTO> loadDebitoParcelaPagamento(Debito debito, Long parcela) {
        return pagamentoRepository.loadDebitoParcelaPagamento(debito, parcela);
    }

    public List<Pagamento> findAllById(List<PagamentoId> ids) {
        return pagamentoRepository.findAllById(ids);
    }

    /**
     * Throws EloValidationException instead of returning empty; the message shows exercise and
     * number, e.g. exercicioPagamento 7 and pagamento 42 give "pagamento 7/42".
     */
    public Pagamento findPagamentoById(Long entidade, Long exercicioPagamento, Long pagamento) {
        PagamentoId id = PagamentoId.of(entidade, exercicioPagamento, pagamento);
        return findById(id).orElseThrow(() -> new EloValidationException(String.format(
                "Não foi possível encontrar o pagamento %d/%d",
                exercicioPagamento, pagamento)));
    }

    public Boolean existePagamentoNaoEstornadoParaMesmaParcelaTributo(Pagamento pagamento, DebitoParcelaTributo debitoParcelaTributo) {
        return pagamentoRepository.existePagamentoNaoEstornadoParaMesmaParcelaTributo(pagamento, debitoParcelaTributo);
    }

    /**
     * Order matters: createPagamento saves once and fills the debit rows, the distinct parcels are
     * then marked paid and the slip flagged, and save is called again after those changes.
     */
    public Pagamento geraPagamento(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        Pagamento pagamentoSalvo = createPagamento(baixaAutomaticaDetalhe);
        PagamentoBoleto pagamentoBoleto = pagamentoSalvo.getPagamentoBoleto();
        pagarParcelas(pagamentoBoleto.getPagamentosDebito());
        pagamentoBoleto.getBoleto().setPago(Boolean.TRUE);
        return pagamentoRepository.save(pagamentoSalvo);
    }

    /**
     * Used for validated and duplicate-payment details; stores the generated payment on the detail
     * and takes both situacao and message from the PAGO_COM_SUCESSO type before saving the detail.
     */
    private BaixaAutomaticaDetalhe geraPagamentoNormal(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        baixaAutomaticaDetalhe.setPagamento(geraPagamento(baixaAutomaticaDetalhe));
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.PAGO_COM_SUCESSO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setMensagemPagoComSucesso(baixaAutomaticaDetalhe.getBoleto(), baixaAutomaticaDetalhe.getPagamento());
        return baixaAutomaticaDetalheService
                .save(baixaAutomaticaDetalhe, null);
    }

    /**
     * Surcharges are computed only when calcularAcrescimos is TRUE (null counts as no), and before
     * the payment is built, so whatever they change on the slip is in place when its value is
     * read.
     */
    public Pagamento geraPagamentoBaixaManual(PagamentoLote pagamentoLote, Bloqueto boleto, Boolean calcularAcrescimos) {
        if (TRUE.equals(calcularAcrescimos))
            bloquetoService.calcularAcrescimos(boleto, pagamentoLote.getDataMovimento(), Optional.empty());
        Pagamento pagamentoSalvo = createPagamentoBaixaManual(pagamentoLote, boleto);
        PagamentoBoleto pagamentoBoleto = pagamentoSalvo.getPagamentoBoleto();
        pagarParcelas(pagamentoBoleto.getPagamentosDebito());
        pagamentoBoleto.getBoleto().setPago(Boolean.TRUE);
        return pagamentoRepository.save(pagamentoSalvo);
    }

    /**
     * The id gets entity and exercise from the detail id; the payment number is not set here.
     * Movement date, bank and account come from the batch, payment and credit dates and amount
     * come from the detail, and the write-off date is today.
     */
    private Pagamento createPagamento(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        PagamentoLote pagamentoLote = baixaAutomaticaDetalhe.getPagamentoLote();
        PagamentoId pagamentoId = new PagamentoId();
        pagamentoId.setEntidade(baixaAutomaticaDetalhe.getId().getEntidade());
        pagamentoId.setExercicioPagamento(baixaAutomaticaDetalhe.getId().getExercicio());
        Pagamento pagamento = new Pagamento();
        pagamento.setId(pagamentoId);
        pagamento.setLote(pagamentoLote);
        pagamento.setSequenciaLote(baixaAutomaticaDetalhe.getId().getSequenciaArquivo());
        pagamento.setContaBancaria(pagamentoLote.getContaBancaria());
        pagamento.setBanco(pagamentoLote.getBanco());
        pagamento.setDataMovimento(pagamentoLote.getDataMovimento());
        pagamento.setDataPagamento(baixaAutomaticaDetalhe.getDataPagamento());
        pagamento.setDataCredito(baixaAutomaticaDetalhe.getDataCredito());
        pagamento.setDataBaixa(now());
        pagamento.setValorPago(baixaAutomaticaDetalhe.getValorPago());
        pagamento.setUsuario(getUsuarioAise());
        PagamentoBoleto pagamentoBoleto = new PagamentoBoleto();
        pagamentoBoleto.setBoleto(baixaAutomaticaDetalhe.getBoleto());
        pagamentoBoleto.setPagamento(pagamento);
        pagamentoBoleto.setMotivoDeducao(baixaAutomaticaDetalhe.getBoleto().getMotivoDeducao());
        pagamento.setPagamentoBoleto(pagamentoBoleto);
        // Saved before the debit rows are built, because each PagamentoDebito takes the id of the
        // saved PagamentoBoleto.
        Pagamento pagamentoSalvo = pagamentoRepository.save(pagamento);
        PagamentoBoleto pagamentoBoletoSalvo = pagamentoSalvo.getPagamentoBoleto();
        // Appends one row per debt of the slip to the saved boleto link's list; a slip with no
        // debts leaves the list unchanged.
        pagamentoBoletoSalvo.getPagamentosDebito()
                .addAll(baixaAutomaticaDetalhe.getBoleto().getDebitos().stream().map(boletoDebito ->
                                PagamentoDebito.from(boletoDebito, pagamentoBoletoSalvo.getId()))
                        .collect(Collectors.toList()));
        return pagamentoSalvo;
    }

    /**
     * Manual variant: entity and exercise come from the slip, the paid amount is the slip value,
     * the payment date equals the batch movement date, and no batch sequence is set.
     */
    private Pagamento createPagamentoBaixaManual(PagamentoLote pagamentoLote, Bloqueto boleto) {
        PagamentoId pagamentoId = new PagamentoId();
        pagamentoId.setEntidade(boleto.getEntidade());
        pagamentoId.setExercicioPagamento(boleto.getExercicioBloqueto());
        Pagamento pagamento = new Pagamento();
        pagamento.setId(pagamentoId);
        pagamento.setLote(pagamentoLote);
        pagamento.setContaBancaria(pagamentoLote.getContaBancaria());
        pagamento.setBanco(pagamentoLote.getBanco());
        pagamento.setDataMovimento(pagamentoLote.getDataMovimento());
        pagamento.setDataPagamento(pagamentoLote.getDataMovimento());
        pagamento.setDataCredito(pagamentoLote.getDataCredito());
        pagamento.setDataBaixa(now());
        pagamento.setValorPago(boleto.getValorBloqueto());
        pagamento.setUsuario(getUsuarioAise());
        PagamentoBoleto pagamentoBoleto = new PagamentoBoleto();
        pagamentoBoleto.setBoleto(boleto);
        pagamentoBoleto.setPagamento(pagamento);
        pagamentoBoleto.setMotivoDeducao(boleto.getMotivoDeducao());
        pagamento.setPagamentoBoleto(pagamentoBoleto);
        Pagamento pagamentoSalvo = pagamentoRepository.save(pagamento);
        PagamentoBoleto pagamentoBoletoSalvo = pagamentoSalvo.getPagamentoBoleto();
        pagamentoBoletoSalvo.getPagamentosDebito()
                .addAll(boleto.getDebitos().stream().map(boletoDebito ->
                                PagamentoDebito.from(boletoDebito, pagamentoBoletoSalvo.getId()))
                        .collect(Collectors.toList()));
        return pagamentoSalvo;
    }

    /**
     * distinct collapses rows that share a debt parcel, so e.g. rows for two tributes of parcel A
     * and one of parcel B call pagarParcela twice, once per parcel.
     */
    private void pagarParcelas(List<PagamentoDebito> pagamentoDebitos) {
        pagamentoDebitos.stream()
                .map(pagamentoDebito -> pagamentoDebito.getId().getDebitoParcelaTributo().getDebitoParcela())
                .distinct()
                .forEach(debitoParcelaService::pagarParcela);
    }

    /**
     * Runs the full payment first (parcels and slip already paid), then spreads the detail's
     * discount over the debit rows and replaces the deduction reason with the detail's before a
     * third save.
     */
    private BaixaAutomaticaDetalhe geraPagamentoComDesconto(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        Pagamento pagamento = geraPagamento(baixaAutomaticaDetalhe);
        PagamentoBoleto pagamentoBoleto = pagamento.getPagamentoBoleto();
        pagamentoDebitoService.aplicaDescontosNaBaixa(pagamentoBoleto.getPagamentosDebito(), baixaAutomaticaDetalhe.getValorDesconto());
        pagamentoBoleto.setMotivoDeducao(baixaAutomaticaDetalhe.getMotivoDeducao());
        // The payment saved here is the one stored on the detail, so the message built below sees
        // the discounted rows.
        baixaAutomaticaDetalhe.setPagamento(pagamentoRepository.save(pagamento));
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.PAGO_COM_DESCONTO_CONCEDIDO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setMensagemPagoComDesconto(baixaAutomaticaDetalhe.getBoleto(), baixaAutomaticaDetalhe.getPagamento());
        return baixaAutomaticaDetalheService
                .save(baixaAutomaticaDetalhe, null);
    }

    /**
     * Full payment first, then the excess amount is distributed over the debit rows and kept on
     * the payment; the outcome message is the same success type as a normal payment.
     */
    private BaixaAutomaticaDetalhe geraPagamentoAMaior(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        Pagamento pagamento = geraPagamento(baixaAutomaticaDetalhe);
        PagamentoBoleto pagamentoBoleto = pagamento.getPagamentoBoleto();
        BigDecimal valorPagoAMaior = baixaAutomaticaDetalhe.getValorPagoAMaior();
        pagamentoDebitoService.atualizaValorAMaior(pagamentoBoleto.getPagamentosDebito(), valorPagoAMaior);
        pagamento.setValorPagoAMaior(valorPagoAMaior);
        baixaAutomaticaDetalhe.setPagamento(pagamentoRepository.save(pagamento));
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.PAGO_COM_SUCESSO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setMensagemPagoComSucesso(baixaAutomaticaDetalhe.getBoleto(), baixaAutomaticaDetalhe.getPagamento());
        return baixaAutomaticaDetalheService
                .save(baixaAutomaticaDetalhe, null);
    }

    /**
     * Unlike the other variants this calls createPagamento, not geraPagamento, so no parcel is
     * marked paid and the slip is not flagged paid; the debit rows are adjusted to the amount
     * actually paid and the payment is flagged pagoAMenor.
     */
    private BaixaAutomaticaDetalhe geraPagamentoAMenor(BaixaAutomaticaDetalhe baixaAutomaticaDetalhe) {
        Pagamento pagamento = createPagamento(baixaAutomaticaDetalhe);
        PagamentoBoleto pagamentoBoleto = pagamento.getPagamentoBoleto();
        pagamentoDebitoService.atualizaValorAMenor(pagamentoBoleto.getPagamentosDebito(), baixaAutomaticaDetalhe.getValorPago());
        pagamento.setPagoAMenor(TRUE);
        baixaAutomaticaDetalhe.setPagamento(pagamentoRepository.save(pagamento));
        TipoMensagem tipoMensagem = tipoMensagemService.findTipoMensagem(TipoMensagemEnum.PAGO_COM_SUCESSO);
        baixaAutomaticaDetalhe.setSituacao(tipoMensagem.getClassificacao());
        baixaAutomaticaDetalhe.setTipoMensagem(tipoMensagem);
        baixaAutomaticaDetalhe.setMensagemPagoAMenor(baixaAutomaticaDetalhe.getBoleto(), baixaAutomaticaDetalhe.getPagamento());
        return baixaAutomaticaDetalheService
                .save(baixaAutomaticaDetalhe, null);
    }

    public Boolean existePagamentoNaoEstornadoByIdBoleto(Long idBoleto) {
        return pagamentoRepository.existePagamentoNaoEstornadoByIdBoleto(idBoleto);
    }

    /**
     * REQUIRES_NEW makes each call run in its own transaction, separate from any transaction of
     * the caller; the detail is reloaded by id inside it.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public BaixaAutomaticaDetalhe geraPagamentoBaixaAutomatica(BaixaAutomaticaDetalheId id) {
        BaixaAutomaticaDetalhe baixaAutomaticaDetalhe = baixaAutomaticaDetalheService.findOne(id);

        // For SUPER_SIMPLES files debt and slip are generated only when the detail has no slip
        // yet, and the detail is saved so later steps use the saved instance.
        if (SUPER_SIMPLES.equals(baixaAutomaticaDetalhe.getPagamentoLote()
                .getTipoArquivo())
                && Objects.isNull(baixaAutomaticaDetalhe.getBoleto())) {
            processaPagamentoLoteSuperSimplesService.gerarDebitoEBoleto(baixaAutomaticaDetalhe);
            baixaAutomaticaDetalhe = baixaAutomaticaDetalheService
                    .save(baixaAutomaticaDetalhe, null);
        }

        // For SIAFI files generation runs whether or not a slip already exists.
        if (SIAFI.equals(baixaAutomaticaDetalhe.getPagamentoLote()
                .getTipoArquivo())) {
            processaPagamentoLoteSiafiService.gerarDebitoEBoleto(baixaAutomaticaDetalhe);
            baixaAutomaticaDetalhe = baixaAutomaticaDetalheService
                    .save(baixaAutomaticaDetalhe, null);
        }

        // Surcharges are computed on the slip as of the detail's payment date before any variant
        // runs; a slip must exist by this point.
        bloquetoService.calcularAcrescimos(baixaAutomaticaDetalhe.getBoleto(),
                baixaAutomaticaDetalhe.getDataPagamento(), Optional.empty());

        // Dispatch by the detail's message type: two discount types share one path, and
        // duplicate-payment and validated share the normal path. Any other type throws, so no
        // payment is generated for it.
        Long idTipoMensagem = baixaAutomaticaDetalhe.getTipoMensagem().getId();
        switch (TipoMensagemEnum.fromValue(idTipoMensagem)) {
            case DESCONTO_CONCEDIDO:
            case DESCONTO_CONCEDIDO_AUTOMATICO:
                return geraPagamentoComDesconto(baixaAutomaticaDetalhe);
            case BOLETO_VALIDADO_PAGO_A_MAIOR:
                return geraPagamentoAMaior(baixaAutomaticaDetalhe);
            case AUTORIZADO_PAGO_A_MENOR:
                return geraPagamentoAMenor(baixaAutomaticaDetalhe);
            case BOLETO_PAGO_DUPLICIDADE:
            case BOLETO_VALIDADO:
                return geraPagamentoNormal(baixaAutomaticaDetalhe);
            default:
                throw new EloValidationException("Situação inválida para baixa.");
        }
    }

    /**
     * These three lookups pass the payment's composite id to the repository as separate entity,
     * exercise and number values.
     */
    public List<DebitoIdDTO> findIdDebitoItbiListByPagamento(Pagamento pagamento) {
        return pagamentoRepository.findIdDebitoItbiListByPagamento(pagamento.getId().getEntidade(),
                pagamento.getId().getExercicioPagamento(), pagamento.getId().getPagamento());
    }

    public List<DebitoIdDTO> findIdDebitoQuitadoListByPagamento(Pagamento pagamento) {
        return pagamentoRepository.findIdDebitoQuitadoListByPagamento(pagamento.getId().getEntidade(),
                pagamento.getId().getExercicioPagamento(), pagamento.getId().getPagamento());
    }

    public List<Long> findIdDebitoNaoConstituidoByPagamento(Pagamento pagamento) {
        return pagamentoRepository.findIdDebitoNaoConstituidoByPagamento(pagamento.getId().getEntidade(),
                pagamento.getId().getExercicioPagamento(), pagamento.getId().getPagamento());
    }

    /**
     * Loads each not-yet-constituted debt of the payment, marks it constituted with the payment's
     * movement date as accounting date, and saves each one separately.
     */
    public void constituirDebitosDoPagamento(Pagamento pagamento) {
        this.findIdDebitoNaoConstituidoByPagamento(pagamento).stream()
                .map(debitoService::findOne)
                .forEach(debito -> {
                    debito.setConstituido(TRUE);
                    debito.setDataContabilizacao(pagamento.getDataMovimento());
                    debitoService.save(debito);
                });
    }

    public List<Pagamento> buscarPagamentosPorPagamentoLoteId(PagamentoLoteId pagamentoLoteId) {
        return pagamentoRepository.findByLoteId(pagamentoLoteId);
    }

    /**
     * Returns null when the id is not found, unlike findPagamentoById, which throws.
     */
    public PagamentoARestituirDTO findPagamentoParaRestituir(PagamentoId id) {
        Optional<Pagamento> pagamento = findById(id);
        return pagamento
                .map(PagamentoARestituirDTO::from)
                .orElse(null);
    }
}
