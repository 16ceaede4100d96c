/*
 * Builds and persists payment slips (Bloqueto) for open tax debts. The public entry points resolve
 * the payment form and reference date, load the open debts from a filter built from the requested
 * parcels, and validate payment form and agreement. They then split the debts into one group per
 * slip and build a slip from each group. Each slip is filled with dates, payer and debits, then
 * priced with surcharges and totalled. A barcode is then generated, the slip saved, and an
 * optional PIX QR code attached. A separate path builds an unsaved slip for negotiated payments,
 * splitting each debit's paid amount across its entries.
 */
package br.com.ralronex.tributos.service;

import static com.google.common.base.Predicates.not;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoDebito;
import br.com.ralronex.tributos.domain.BoletoException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.Proprietario;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.dto.AgrupamentoTributosDTO;
import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.DadosCriaBoletoAgrupadoDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.DividaFormaPagamentoConvenioDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.StatusPagamentoNegociado;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.repository.BoletoRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;
import br.com.ralronex.tributos.service.exception.CodigoBarrasException;
import br.com.ralronex.tributos.service.exception.ConvenioBoletoNotFoundException;
import br.com.ralronex.tributos.service.exception.DividaFormaPagamentoException;
import br.com.ralronex.tributos.service.exception.FormaPagamentoPadraoNotFoundException;
import br.com.ralronex.tributos.service.exception.GeraBoletoException;
import br.com.ralronex.tributos.service.exception.ModeloBoletoNotFoundException;
import br.com.ralronex.tributos.service.exception.NossoNumeroException;
import br.com.ralronex.tributos.service.exception.TipoCodigoBarrasBoletoNotFoundException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistradoReceiver;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPixReceiver;
import br.com.ralronex.tributos.service.ws.AisePdfService;

import com.google.common.base.Stopwatch;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
@Transactional
public class GeraBoletoService {

    /**
     * Used to find reusable unexpired slips, assign slip codes and save slips; each built slip is
     * saved once, and saved again when a PIX QR code is added.
     */
    private final BoletoRepository boletoRepository;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    /**
     * Source of the current date, current fiscal year and principal entity; these fill defaults
     * and are the baseline for the reference-date check.
     */
    private final ContextService contextService;
    private final CadastroGeralService cadastroGeralService;
    private final DividaFormaPagamentoService dividaFormaPagamentoService;
    private final ValidaEmissaoBoletoService validaEmissaoBoletoService;
    private final DebitoEmAbertoService debitoEmAbertoService;
    private final DebitoParcelaTributoService debitoParcelaTributoService;
    private final MotivoDeducaoService motivoDeducaoService;
    private final ParametroGeralService parametroGeralService;
    private final IntegracaoBoletoRegistradoReceiver integracaoBoletoRegistradoReceiver;
    private final IntegracaoPixReceiver integracaoPixReceiver;
    private final PessoaService pessoaService;
    private final EntityManager em;
    private final ProtestoService protestoService;
    private final AisePdfService aisePdfService;

    /**
     * Shortest entry point: it takes the default payment form from the entity/year parameter and
     * the "only constituted" flag from the request, with no preloaded surcharge lists.
     */
    public List<Bloqueto> geraBoleto(GeraBoletoDTO geraBoletoDTO) {
        return this.geraBoleto(geraBoletoDTO, this.getFormaPagamento(), geraBoletoDTO.getSomenteConstituidos());
    }

    /**
     * Normalizes the request's reference date in place, since later steps read it back from the
     * same DTO to compute due dates and surcharges.
     */
    private void verificaDataReferenciaGuiaAgrupada(GeraBoletoDTO geraBoletoDTO) {
        Boolean utilizaDataReferencia = parametroGeralService.getParamValueAsBoolean(
                ParametroGeralEnum.DATA_REFERENCIA_GUIA_AGRUPADA);

        // Because && binds tighter than ||, this reads as: carnê printing, OR (the parameter is
        // off AND no date was given). In either case the date becomes today. A carnê request
        // therefore always drops any date the caller sent.
        if (TRUE.equals(geraBoletoDTO.getImpressaoCarne())
                || !utilizaDataReferencia && isNull(geraBoletoDTO.getDataReferencia())) {
            geraBoletoDTO.setDataReferencia(contextService.getDataAtual());
        }

        // Runs after the defaulting above, so a date set to today always passes; only a
        // caller-supplied date earlier than today is rejected. A null date also passes and later
        // leaves due dates at the installments' own dates.
        if (nonNull(geraBoletoDTO.getDataReferencia()) && geraBoletoDTO.getDataReferencia().isBefore(
                contextService.getDataAtual())) {
            throw GeraBoletoException.dataReferenciaMenor();
        }
    }

    /**
     * Exceptions still reach the caller, but the caller's transaction is not marked for rollback:
     * the boletos are made in a transaction of their own. Boletos saved for earlier groups of the
     * same call stay persisted.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Bloqueto> geraBoletoCarneCalculo(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
            Boolean somenteDebitosConstituidos, ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos) {
        return this.geraBoleto(geraBoletoDTO, formaPagamento, somenteDebitosConstituidos, parametrosAcrescimos);
    }

    /**
     * Delegates with null surcharge lists, so the surcharge service receives no preloaded
     * parameters.
     */
    public List<Bloqueto> geraBoleto(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
            Boolean somenteDebitosConstituidos) {
        return this.geraBoleto(geraBoletoDTO, formaPagamento, somenteDebitosConstituidos, null);
    }

    /**
     * Main pipeline: validate the reference date, load the open debts, validate payment form and
     * agreement, split into slip groups, then build or reuse one slip per group. The returned list
     * has one slip per group, in group order.
     */
    public List<Bloqueto> geraBoleto(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
            Boolean somenteDebitosConstituidos, ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos) {
        final Stopwatch stopwatch = Stopwatch.createStarted();

        log.debug("gerarBoleto() - Verificando data de referência de guia agrupada.");
        this.verificaDataReferenciaGuiaAgrupada(geraBoletoDTO);
        log.debug("gerarBoleto() - verificação de data de referência levou {}.", stopwatch);
        stopwatch.reset().start();

        log.debug("gerarBoleto() - Carregando debitos em aberto.");
        // The filter string comes from mountFiltro, one OR-joined condition per requested
        // debit/parcel pair. The flag restricts loading to constituted debts.
        List<DebitoEmAbertoDTO> listDebitoEmAberto = debitoEmAbertoService.loadDebitoEmAberto(
                mountFiltro(geraBoletoDTO.getDebitos()), somenteDebitosConstituidos);
        log.debug("gerarBoleto() - Carregar debitos em aberto levou {}.", stopwatch);

        // An explicit fiscal year on the request wins; otherwise the context's current year is
        // used to look up payment-form settings and to stamp the slip.
        Long exercicioBoleto = nonNull(geraBoletoDTO.getExercicio()) ? geraBoletoDTO.getExercicio()
                : contextService.getExercicioAtual();
        validaEmissaoBoleto(exercicioBoleto, formaPagamento, listDebitoEmAberto);

        stopwatch.reset().start();
        log.debug("gerarBoleto() - Agregar debitos por tipo parcela.");
        List<List<DebitoEmAbertoDTO>> debitosPorBoleto = agregaDebitoPorTipoBoleto(geraBoletoDTO.getTipoBoleto(),
                listDebitoEmAberto);
        log.debug("gerarBoleto() - Agregar debitos por tipo parcela levou {}.", stopwatch.stop());

        // Read once, before the stream, so every group in this call follows the same reuse
        // setting.
        Boolean reaproveitaBoleto = parametroGeralService.getParamValueAsBoolean(
                ParametroGeralEnum.REAPROVEITA_BOLETO);

        return debitosPorBoleto.stream()
                .map(debitos -> {
                    if (TRUE.equals(reaproveitaBoleto)) {

                        // Reuse looks only at existing slips containing these parcels that are not
                        // yet expired at the reference date.
                        List<Bloqueto> boletos = getBoletos(debitos, geraBoletoDTO.getDataReferencia());
                        // A candidate is accepted when its debit count equals the group size. For
                        // example, for a group of 3 parcels, an unexpired slip holding exactly 3
                        // debits is returned as is, and no new slip is built.
                        Optional<Bloqueto> boleto = boletos.stream()
                                .filter(blt -> blt.getDebitos().size() == debitos.size())
                                .findFirst();

                        return boleto.orElseGet(() -> this.createBoleto(geraBoletoDTO, exercicioBoleto,
                                formaPagamento, debitos, FALSE, parametrosAcrescimos));
                    } else {
                        // With reuse off, each group always gets a freshly built, saved slip;
                        // FALSE selects the full path with surcharges, online registration and
                        // PIX.
                        return this.createBoleto(geraBoletoDTO, exercicioBoleto, formaPagamento, debitos, FALSE, parametrosAcrescimos);
                    }
                })
                .collect(Collectors.toList());
    }


    /**
     * Método de geração de boleto agrupado combinado com parcelamento e cota única.
     */

    public List<Bloqueto> geraBoletoAgrupado(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
            ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos, List<List<DebitoEmAbertoDTO>> debitosPorBoleto,
            DadosCriaBoletoAgrupadoDTO dadosCriaBoletoAgrupadoDTO) {

        // All groups share the same aggregated data (payment-form setting, registration, tribute
        // parcels), so every slip built here uses the same template and payer source.
        return debitosPorBoleto.stream().map(debitos -> this.createBoletoAgrupado(geraBoletoDTO, formaPagamento, debitos, parametrosAcrescimos, dadosCriaBoletoAgrupadoDTO))
                .collect(Collectors.toList());
    }

    /**
     * Simplified path: current fiscal year, default payment form, all open debts (not only
     * constituted), and slips built with the simplified flag. That flag skips surcharges, online
     * registration and PIX, and uses the earliest installment due date as is.
     */
    public List<Bloqueto> geraBoletoSuperSimples(GeraBoletoDTO geraBoletoDTO) {
        final Long formaPagamento = getFormaPagamento();
        final Long exercicioAtual = contextService.getExercicioAtual();
        final Boolean somenteConstituidos = FALSE;

        // Only an explicit FALSE resets the reference date to today; a null flag keeps whatever
        // date the caller sent.
        if (FALSE.equals(geraBoletoDTO.getUsaExercicioEspecificado())) {
            geraBoletoDTO.setDataReferencia(contextService.getDataAtual());
        }

        List<DebitoEmAbertoDTO> listDebitoEmAberto = debitoEmAbertoService.loadDebitoEmAberto(
                mountFiltro(geraBoletoDTO.getDebitos()), somenteConstituidos);
        validaEmissaoBoleto(exercicioAtual, formaPagamento, listDebitoEmAberto);

        List<List<DebitoEmAbertoDTO>> debitosPorBoleto = agregaDebitoPorTipoBoleto(geraBoletoDTO.getTipoBoleto(),
                listDebitoEmAberto);
        return debitosPorBoleto.stream()
                .map(debitos -> this.createBoleto(geraBoletoDTO, exercicioAtual, formaPagamento, debitos, TRUE, null))
                .collect(Collectors.toList());
    }

    /**
     * Runs the simplified path in a transaction that is not marked for rollback when an exception
     * escapes, so work already flushed for earlier groups can still commit.
     */
    @Transactional(noRollbackFor = Exception.class)
    public List<Bloqueto> geraBoletoSanepar(GeraBoletoDTO geraBoletoDTO) {
        return this.geraBoletoSuperSimples(geraBoletoDTO);
    }

    /**
     * Shared validation run before any slip is built. An empty debt list fails at once. Otherwise
     * the payment-form/agreement rows for all the debts are loaded in a single query and checked
     * in order: payment form configured, agreement configured and unique, then the emission rules
     * of the dedicated service.
     */
    public void validaEmissaoBoleto(Long exercicioAtual, Long formaPagamento, List<DebitoEmAbertoDTO> listaDebitosBoletoDTO) {
        if (listaDebitosBoletoDTO.isEmpty()) {
            throw GeraBoletoException.debitoNaoEmiteBoleto();
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("Carregando divida, forma de pagamento e convenio.");
        List<DividaFormaPagamentoConvenioDTO> listDividaFormaPagamentoConvenio =
                dividaFormaPagamentoService.findDividaFormaPagamentoByIdDebitoAndFormaPagamentoAndExercicio(
                        listaDebitosBoletoDTO.stream().map(CalculaAcrescimoBaseDTO::getIdDebito).collect(Collectors.toList()), formaPagamento,
                        exercicioAtual);
        log.debug("Carregar divida, forma de pagamento e convenio levou {}", stopwatch);

        stopwatch.reset().start();
        log.debug("Iniciando a validação de forma de pagamento.");
        validaFormaPagamento(listDividaFormaPagamentoConvenio, formaPagamento);
        log.debug("Validação de forma de pagamento levou {}.", stopwatch);

        stopwatch.reset().start();
        log.debug("Iniciando a validação de convenio.");
        validaConvenio(listDividaFormaPagamentoConvenio);
        log.debug("Validação de convenio levou {}.", stopwatch);

        stopwatch.reset().start();
        log.debug("Iniciando a validação de emissão de boleto.");
        validaEmissaoBoletoService.validaEmissaoBoleto(listaDebitosBoletoDTO);
        log.debug("Validação de emissão de boleto levou {}.", stopwatch.stop());
    }

    /**
     * Parcels without a revenue-parcel id are dropped before the query, so reuse matching
     * considers only identifiable parcels.
     */
    private List<Bloqueto> getBoletos(List<DebitoEmAbertoDTO> debitos, LocalDate dataReferencia) {
        List<Long> ids = debitos.stream()
                .map(DebitoEmAbertoDTO::getIdDebitoParcelaReceita)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        return boletoRepository.findByListIdDebitoParcelaReceitaAndNaoVencido(ids, dataReferencia);
    }

    /**
     * Método que cria o boleto agrupado combinado com parcelamento e cota única.
     */

    private Bloqueto createBoletoAgrupado(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
            List<DebitoEmAbertoDTO> debitos, ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos, DadosCriaBoletoAgrupadoDTO dadosCriaBoletoAgrupadoDTO) {
        log.debug("Inicio da geração do boleto");

        // Template, agreement and barcode type are checked before anything is built, so a
        // misconfigured payment form fails with no slip code generated.
        ModeloBoleto modeloBoleto = validaModeloBoleto(geraBoletoDTO.getExercicio(), formaPagamento, dadosCriaBoletoAgrupadoDTO.getDividaFormaPagamento(),
                dadosCriaBoletoAgrupadoDTO.getDebitoEmAbertoDTO());

        Bloqueto boleto = new Bloqueto();
        OrigemEmissao origemEmissao = Optional.ofNullable(geraBoletoDTO.getOrigemEmissao()).orElse(OrigemEmissao.AISE);
        boleto.setOrigemEmissao(origemEmissao);
        boleto.setEntidade(contextService.getEntidadePrincipal());
        boleto.setExercicioBloqueto(geraBoletoDTO.getExercicio());
        boleto.setTipoBloqueto(geraBoletoDTO.getTipoBoleto());
        boleto.setDataEmissao(contextService.getDataAtual());
        boleto.setDireitoDescontoCotaUnica(FALSE);
        boleto.setUtilizaValorBloqueto(FALSE);

        // Single-payment slips take both due date and payment deadline from the payment-form
        // setting; other types derive them from the earliest installment in the group.
        if (TipoBloqueto.COTA_UNICA.equals(geraBoletoDTO.getTipoBoleto())) {
            boleto.setDataVencimento(dadosCriaBoletoAgrupadoDTO.getDividaFormaPagamento().getVencimento());
            boleto.setDataLimitePagamento(dadosCriaBoletoAgrupadoDTO.getDividaFormaPagamento().getVencimento());
        } else {
            // The earliest due date among the group's debits; the orElseThrow only fires for an
            // empty group.
            LocalDate menorDataVencimento = debitos.stream()
                    .map(CalculaAcrescimoBaseDTO::getDataVencimento)
                    .min(Comparator.comparing(LocalDate::toEpochDay))
                    .orElseThrow(BoletoException::debitoBoletoNotFound);

            // The due date is the later of that earliest date and the reference date; the deadline
            // may then extend it by the payment form's validity days for installment slips.
            boleto.setDataVencimento(calcularDataVencimento(geraBoletoDTO.getDataReferencia(), menorDataVencimento));
            boleto.setDataLimitePagamento(
                    getDataLimiteVencimento(geraBoletoDTO.getTipoBoleto(), boleto.getDataVencimento(), dadosCriaBoletoAgrupadoDTO.getDividaFormaPagamento()));
        }

        // A blank or missing user on the request falls back to the authenticated user.
        String usuario = Optional.ofNullable(geraBoletoDTO.getUsuario())
                .filter(StringUtils::isNotBlank)
                .orElseGet(SecurityUtils::getUserAise);

        boleto.setUsuario(usuario);
        boleto.setFormaPagamento(formaPagamento);
        boleto.setModeloBloqueto(modeloBoleto);

        boleto.setObservacao(geraBoletoDTO.getObservacao());
        boleto.setCadastroGeral(dadosCriaBoletoAgrupadoDTO.getCadastroGeral());
        adicionaPessoaAoBoleto(geraBoletoDTO, dadosCriaBoletoAgrupadoDTO.getCadastroGeral(), boleto);

        // The slip code is assigned here, after the header fields are set and before debits,
        // surcharges and barcode.
        boletoRepository.geraCodigoBoleto(boleto);

        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("createBoleto() - calculo acrescimos.");
        // Surcharges are computed per debit at the carnê reference date or at the slip's due date
        // (see resolveDataReferencia), so the due date must be set before this call.
        List<DebitoEmAbertoDTO> debitosEmAberto = calculoAcrescimoService.calculaAcrescimos(debitos, formaPagamento,
                resolveDataReferencia(geraBoletoDTO, boleto), parametrosAcrescimos);

        log.debug("createBoleto() - calculo acrescimos levou {}.", stopwatch);
        adicionaDebitosBoletoAgrupado(debitosEmAberto, dadosCriaBoletoAgrupadoDTO.getDebitoParcelaTributoList(), boleto);

        // Totals are recomputed from the attached debits; the discount check below reads the
        // discount total computed here.
        boleto.atualizaValoresBoleto();

        validaMotivoDesconto(geraBoletoDTO.getExercicio(), formaPagamento, boleto, dadosCriaBoletoAgrupadoDTO.getDividaFormaPagamento(),
                dadosCriaBoletoAgrupadoDTO.getDebitoEmAbertoDTO());
        Convenio convenio = modeloBoleto.getConvenio();
        // FALSE allows online registration when the agreement enables it.
        CodigoBarrasDTO codigoBarrasDTO = geraCodigoBarrasDTO(convenio, boleto, FALSE);

        // The barcode result is checked before it is copied onto the slip, so an incomplete
        // response aborts before save.
        validaDadosCodigoBarras(codigoBarrasDTO);
        boleto.setCodigoBarras(codigoBarrasDTO);
        boleto.setNossoNumero(codigoBarrasDTO.getNossoNumero());
        boleto.setDvNossoNumero(codigoBarrasDTO.getDvNossoNumero());
        Bloqueto boletoSalvo = boletoRepository.save(boleto);

        // The PIX step needs the saved slip; it may replace the returned instance with a re-saved
        // one.
        boletoSalvo = geraQrCodePix(boletoSalvo, FALSE);

        log.debug("Fim da geração do boleto - identificação boleto {}.", boleto.getBloqueto());

        return boletoSalvo;
    }

    /**
     * Resolves the slip template from the payment-form setting and requires it to carry an
     * agreement with a barcode type, because barcode generation reads both. Each missing level
     * raises its own exception, identified by the entity/year/debt/payment form, the template id
     * or the agreement id.
     */
    private ModeloBoleto validaModeloBoleto(Long exercicioAtual, Long formaPagamento, DividaFormaPagamento dividaFormaPagamento,
            DebitoEmAbertoDTO debitoEmAbertoDTO) {
        ModeloBoleto modeloBoleto = Optional
                .ofNullable(dividaFormaPagamento.getModeloBoleto())
                .orElseThrow(() -> new ModeloBoletoNotFoundException(debitoEmAbertoDTO.getEntidade(), exercicioAtual,
                        debitoEmAbertoDTO.getDivida(), formaPagamento));

        if (Optional.ofNullable(modeloBoleto.getConvenio()).isEmpty()) {
            throw new ConvenioBoletoNotFoundException(modeloBoleto.getId());
        }

        if (Optional.ofNullable(modeloBoleto.getConvenio().getTipoCodigoBarras()).isEmpty()) {
            throw new TipoCodigoBarrasBoletoNotFoundException(modeloBoleto.getConvenio().getId());
        }
        return modeloBoleto;
    }

    /**
     * Two barcode sources: registration through the online integration, used only when the
     * agreement asks for it and the call is not simplified, or local generation by the barcode
     * type's nosso-número generator. Both return the same DTO, which is then checked by
     * validaDadosCodigoBarras.
     */
    private CodigoBarrasDTO geraCodigoBarrasDTO(Convenio convenio, Bloqueto boleto, Boolean isSimplesOrSanepar) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        CodigoBarrasDTO codigoBarrasDTO;

        if (TRUE.equals(convenio.getRegistraBoletoOnline())
                && FALSE.equals(isSimplesOrSanepar)) {
            log.debug("createBoleto() - Integração código de barras.");
            codigoBarrasDTO = integracaoBoletoRegistradoReceiver.receiveRequest(boleto);
            log.debug("createBoleto() - Integração código de barras levou {}.", stopwatch.stop());
        } else {
            log.debug("createBoleto() - gerando código de barras...");
            codigoBarrasDTO = convenio.getTipoCodigoBarras().getNossoNumero().gerar(boleto);
            log.debug("createBoleto() - gerando código de barras levou {}.", stopwatch.stop());
        }
        return codigoBarrasDTO;
    }


    /**
     * The first debit of the group stands for the whole group: its registration, entity and debt
     * select the registration record, the payment-form setting and the template. The group is
     * assumed to be uniform in these respects, which the agreement checks and the grouping help
     * ensure.
     */
    private Bloqueto createBoleto(GeraBoletoDTO geraBoletoDTO, Long exercicioAtual, Long formaPagamento, List<DebitoEmAbertoDTO> debitos, Boolean isSimplesOrSanepar, ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos) {
        log.debug("Inicio da geração do boleto");
        DebitoEmAbertoDTO debitoEmAbertoDTO = debitos.stream()
                .findFirst()
                .orElseThrow(BoletoException::debitoBoletoNotFound);

        Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("createBoleto() - Carregando cadastro geral.");
        CadastroGeral cadastroGeral = this.getCadastroGeral(debitoEmAbertoDTO.getTipoCadastro(), debitoEmAbertoDTO.getCadastroGeral());
        log.debug("createBoleto() - Carregando cadastro geral levou {}.", stopwatch);

        stopwatch.reset().start();
        log.debug("createBoleto() - Carregando DividaFormaPagamento.");
        DividaFormaPagamento dividaFormaPagamento = dividaFormaPagamentoService
                .findByEntidadeAndExercicioAndDividaAndFormaPagamentoId(debitoEmAbertoDTO.getEntidade(), exercicioAtual,
                        debitoEmAbertoDTO.getDivida(), formaPagamento);
        log.debug("createBoleto() - Carregando DividaFormaPagamento levou {}.", stopwatch);

        ModeloBoleto modeloBoleto = validaModeloBoleto(exercicioAtual, formaPagamento, dividaFormaPagamento,
                debitoEmAbertoDTO);

        Bloqueto boleto = new Bloqueto();
        OrigemEmissao origemEmissao = Optional.ofNullable(geraBoletoDTO.getOrigemEmissao()).orElse(OrigemEmissao.AISE);
        boleto.setOrigemEmissao(origemEmissao);
        boleto.setEntidade(contextService.getEntidadePrincipal());
        boleto.setTipoBloqueto(geraBoletoDTO.getTipoBoleto());
        boleto.setDireitoDescontoCotaUnica(FALSE);
        boleto.setUtilizaValorBloqueto(FALSE);

        // With a specified fiscal year, the slip takes the request's year and uses its reference
        // date as emission date; otherwise the lookup year and today.
        if (TRUE.equals(geraBoletoDTO.getUsaExercicioEspecificado())) {
            boleto.setExercicioBloqueto(geraBoletoDTO.getExercicio());
            boleto.setDataEmissao(geraBoletoDTO.getDataReferencia());
        } else {
            boleto.setExercicioBloqueto(exercicioAtual);
            boleto.setDataEmissao(contextService.getDataAtual());
        }

        if (TipoBloqueto.COTA_UNICA.equals(geraBoletoDTO.getTipoBoleto())) {
            boleto.setDataVencimento(dividaFormaPagamento.getVencimento());
            boleto.setDataLimitePagamento(dividaFormaPagamento.getVencimento());
        } else {
            LocalDate menorDataVencimento = debitos.stream()
                    .map(CalculaAcrescimoBaseDTO::getDataVencimento)
                    .min(Comparator.comparing(LocalDate::toEpochDay))
                    .orElseThrow(BoletoException::debitoBoletoNotFound);

            // The simplified path uses the earliest installment date unchanged, ignoring the
            // reference date and the validity days.
            if (isSimplesOrSanepar) {
                boleto.setDataVencimento(menorDataVencimento);
                boleto.setDataLimitePagamento(menorDataVencimento);
            } else {
                boleto.setDataVencimento(
                        calcularDataVencimento(geraBoletoDTO.getDataReferencia(), menorDataVencimento));
                boleto.setDataLimitePagamento(getDataLimiteVencimento(geraBoletoDTO.getTipoBoleto(),
                        boleto.getDataVencimento(), dividaFormaPagamento));
            }
        }

        String usuario = Optional.ofNullable(geraBoletoDTO.getUsuario())
                .filter(StringUtils::isNotBlank)
                .orElseGet(SecurityUtils::getUserAise);

        boleto.setUsuario(usuario);
        boleto.setFormaPagamento(formaPagamento);

        boleto.setModeloBloqueto(modeloBoleto);
        boleto.setObservacao(geraBoletoDTO.getObservacao());
        boleto.setCadastroGeral(cadastroGeral);
        adicionaPessoaAoBoleto(geraBoletoDTO, cadastroGeral, boleto);

        // An explicit deduction reason is loaded by id and fails when it does not exist. Setting
        // it here also stops validaMotivoDesconto from replacing it with the payment form's
        // default.
        if (nonNull(geraBoletoDTO.getMotivoDeducao())) {
            stopwatch.reset().start();
            log.debug("createBoleto() - Carregando MotivoDeducao.");
            MotivoDeducao motivoDeducao = motivoDeducaoService.findById(geraBoletoDTO.getMotivoDeducao())
                    .orElseThrow(() -> new EloValidationException(
                            String.format("Não foi possível encontrar o motivo dedução %d.",
                                    geraBoletoDTO.getMotivoDeducao().intValue())));
            log.debug("createBoleto() - Carregando MotivoDeducao levou {}.", stopwatch);

            boleto.setMotivoDeducao(motivoDeducao);
        }

        boletoRepository.geraCodigoBoleto(boleto);

        // Simplified slips carry the debits as loaded, with no surcharge, interest or discount
        // recalculation.
        boolean deveCalcularAcrescimos = !isSimplesOrSanepar;
        stopwatch.reset().start();
        log.debug("createBoleto() - deve calcular acrescimos ? {}.", deveCalcularAcrescimos);
        List<DebitoEmAbertoDTO> debitosEmAberto = deveCalcularAcrescimos ? calculoAcrescimoService
                .calculaAcrescimos(debitos, formaPagamento, resolveDataReferencia(geraBoletoDTO, boleto),
                        parametrosAcrescimos) : debitos;
        log.debug("createBoleto() - calculo acrescimos levou {}.", stopwatch);

        // Tribute parcels are fetched in one query for all debits, keyed by id, instead of per
        // debit.
        List<Long> ids = debitosEmAberto.stream()
                .filter(dto -> nonNull(dto.getIdDebitoParcelaReceita()))
                .map(DebitoEmAbertoDTO::getIdDebitoParcelaReceita)
                .collect(Collectors.toList());
        Map<Long, List<DebitoParcelaTributo>> debitoParcelasTributos = loadDebitoParcelasTributos(ids);
        adicionaDebitosBoleto(debitosEmAberto, debitoParcelasTributos, boleto);

        // Must follow adicionaDebitosBoleto so the slip totals include every attached debit.
        boleto.atualizaValoresBoleto();

        // Runs after totals exist: a positive discount with no reason takes the payment form's
        // default reason or aborts.
        validaMotivoDesconto(exercicioAtual, formaPagamento, boleto, dividaFormaPagamento, debitoEmAbertoDTO);

        // Applied after pricing, so a regenerated expired single payment gets its new due date
        // without the surcharges being recomputed for that date.
        verificaRegerarCotaUnicaVencida(geraBoletoDTO, boleto);
        Convenio convenio = modeloBoleto.getConvenio();

        CodigoBarrasDTO codigoBarrasDTO = geraCodigoBarrasDTO(convenio, boleto, isSimplesOrSanepar);

        validaDadosCodigoBarras(codigoBarrasDTO);
        boleto.setCodigoBarras(codigoBarrasDTO);
        boleto.setNossoNumero(codigoBarrasDTO.getNossoNumero());
        boleto.setDvNossoNumero(codigoBarrasDTO.getDvNossoNumero());
        Bloqueto boletoSalvo = boletoRepository.save(boleto);

        boletoSalvo = geraQrCodePix(boletoSalvo, isSimplesOrSanepar);
        log.debug("Fim da geração do boleto");

        return boletoSalvo;
    }


    /**
     * Regeneration applies only to single-payment slips with the flag set. It overrides both due
     * date and deadline with the requested date, marks installment 1 and copies the process
     * year/number. It also makes the slip use its stored value. The single-payment discount right
     * is granted only when the slip already holds a deduction reason, which at this point may come
     * from the request or from validaMotivoDesconto.
     */
    private void verificaRegerarCotaUnicaVencida(GeraBoletoDTO geraBoletoDTO, Bloqueto boleto) {
        if (TipoBloqueto.COTA_UNICA.equals(geraBoletoDTO.getTipoBoleto()) && geraBoletoDTO.getRegerarCotaUnicaVencida()
                .equals(TRUE)) {
            boleto.setDataVencimento(geraBoletoDTO.getDataVencimento());
            boleto.setDataLimitePagamento(geraBoletoDTO.getDataVencimento());
            boleto.setParcelaCotaUnica(1L);
            boleto.setAnoProcesso(geraBoletoDTO.getAnoProcesso());
            boleto.setNumeroProcesso(geraBoletoDTO.getNumeroProcesso());

            if (nonNull(boleto.getMotivoDeducao())) {
                boleto.setDireitoDescontoCotaUnica(TRUE);
            }

            boleto.setUtilizaValorBloqueto(TRUE);
        }
    }

    /**
     * A person id on the request overrides the registration's payer and must exist; otherwise the
     * payer is derived from the registration.
     */
    private void adicionaPessoaAoBoleto(GeraBoletoDTO geraBoletoDTO, CadastroGeral cadastroGeral, Bloqueto boleto) {
        Pessoa pessoa = Optional.ofNullable(geraBoletoDTO.getPessoa())
                .map(this::getPessoa)
                .orElseGet(() -> getPessoaBoleto(cadastroGeral));
        boleto.setPessoa(pessoa);
    }

    /**
     * Groups by the tribute parcel's own id, so each key normally maps to a one-element list.
     * adicionaDebitosBoleto takes any element of each list.
     */
    public Map<Long, List<DebitoParcelaTributo>> loadDebitoParcelasTributos(List<Long> ids) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("createBoleto() - Carregando Mapa de DebitoParcelaTributo.");
        Map<Long, List<DebitoParcelaTributo>> debitoParcelasTributos = debitoParcelaTributoService
                .findByIds(ids)
                .stream()
                .collect(Collectors.groupingBy(DebitoParcelaTributo::getId));
        log.debug("createBoleto() - Carregar Mapa de DebitoParcelaTributo levou {}.", stopwatch.stop());
        return debitoParcelasTributos;
    }

    /**
     * Only acts when the computed discount is positive and no reason was set. With a discount of
     * 5.00 and no reason, the payment form's reason is copied onto the slip. If the payment form
     * has none either, emission fails with a message naming payment form, debt and year.
     */
    private void validaMotivoDesconto(Long exercicioAtual, Long formaPagamento, Bloqueto boleto, DividaFormaPagamento dividaFormaPagamento,
            DebitoEmAbertoDTO debitoEmAbertoDTO) {
        if (boleto.getValorDesconto().compareTo(BigDecimal.ZERO) > 0
                && isNull(boleto.getMotivoDeducao())) {
            if (isNull(dividaFormaPagamento.getMotivoDeducao())) {
                throw new EloValidationException(
                        String.format(
                                "Não foi possível gerar o boleto, pois este possui valor de desconto mas não possui motivo de desconto configurado. Forma pagamento %d, dívida %d, exercício de %d.",
                                formaPagamento, debitoEmAbertoDTO.getDivida(), exercicioAtual));
            } else {
                boleto.setMotivoDeducao(dividaFormaPagamento.getMotivoDeducao());
            }
        }
    }

    /**
     * Runs only when the agreement uses PIX and the call is not simplified. Any exception is
     * logged and swallowed, so the slip is still returned without a QR code. In that case the
     * instance returned is the one saved before this step.
     */
    private Bloqueto geraQrCodePix(Bloqueto boletoSalvo, Boolean isSimplesOrSanepar) {
        try {
            if (TRUE.equals(boletoSalvo.getModeloBloqueto()
                    .getConvenio()
                    .getUtilizaPix()) && FALSE.equals(isSimplesOrSanepar)) {
                final Stopwatch stopwatch = Stopwatch.createStarted();
                log.debug("createBoleto() - Gerando QrCode PIX.");
                boletoSalvo = integracaoPixReceiver.gerarQrCodePix(boletoSalvo);
                // Atualiza o boleto após gerar o QR Code
                boletoSalvo = boletoRepository.save(boletoSalvo);

                log.debug("createBoleto() - Gerando QrCode PIX.", stopwatch.stop());
            }
        } catch (Exception e) {
            log.error("Erro ao gerar o codigo qrcode do pix", e);
        }
        return boletoSalvo;
    }

    /**
     * Matches each priced debit to its tribute parcel by linear search over the preloaded list; a
     * debit with no match fails the whole slip.
     */
    private void adicionaDebitosBoletoAgrupado(List<DebitoEmAbertoDTO> debitosEmAberto,
            List<DebitoParcelaTributo> debitoParcelaTributos, Bloqueto boleto) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("createBoleto() - Adicionando debitos ao boleto.");
        debitosEmAberto.stream()
                .map(boletoDebitoDTO -> {

                    DebitoParcelaTributo debitoParcelaTributo = debitoParcelaTributos.stream()
                            .filter(debitoParcela -> boletoDebitoDTO.getIdDebitoParcelaReceita().equals(debitoParcela.getId()))
                            .findFirst()
                            .orElseThrow(() -> new EloValidationException(String.format("Debito Parcela Tributo %d não encontrado.",
                                    boletoDebitoDTO.getIdDebitoParcelaReceita())));

                    return BoletoDebito.of(boleto, debitoParcelaTributo, boletoDebitoDTO);

                }).forEach(boleto.getDebitos()::add);

        log.debug("createBoleto() - Adicionando debitos ao boleto levou {}.", stopwatch);
    }

    /**
     * Each debit needs an entry in the preloaded map, or the slip fails. Every matched parcel goes
     * through the protest check before being attached, so a protested parcel blocks the slip.
     */
    private void adicionaDebitosBoleto(List<DebitoEmAbertoDTO> debitosEmAberto, Map<Long, List<DebitoParcelaTributo>> debitoParcelasTributos, Bloqueto boleto) {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        log.debug("createBoleto() - Adicionando debitos ao boleto.");
        debitosEmAberto.stream()
                .map(boletoDebitoDTO -> {
                    List<DebitoParcelaTributo> debitoParcelaTributos = Optional
                            .ofNullable(debitoParcelasTributos.get(boletoDebitoDTO.getIdDebitoParcelaReceita()))
                            .orElseThrow(() -> new EloValidationException(
                                    String.format("Debito Parcela Tributo %d não encontrado.",
                                            boletoDebitoDTO.getIdDebitoParcelaReceita())));
                    DebitoParcelaTributo debitoParcelaTributo = debitoParcelaTributos.stream().findAny().orElseThrow();

                    protestoService.validaDebitoProtestado(debitoParcelaTributo.getDebitoParcela());

                    return BoletoDebito.of(boleto, debitoParcelaTributo, boletoDebitoDTO);
                }).forEach(boleto.getDebitos()::add);
        log.debug("createBoleto() - Adicionando debitos ao boleto levou {}.", stopwatch);
    }

    /**
     * Carnê printing prices surcharges at the reference date so every slip of the carnê shares one
     * basis. Other slips are priced at their own due date, which must already be set.
     */
    private LocalDate resolveDataReferencia(GeraBoletoDTO geraBoletoDTO, Bloqueto boleto) {
        // Na impressão de carnê os acréscimos são calculados pela data de referência
        return geraBoletoDTO.getImpressaoCarne() ? geraBoletoDTO.getDataReferencia()
                : boleto.getDataVencimento();
    }

    /**
     * Builds a grouped slip for a negotiated payment with the default payment form, due today and
     * flagged to use its stored value. The first debit selects the payment-form setting and
     * template; missing either throws. The slip gets a code and barcode but is returned without
     * being saved here.
     */
    public Bloqueto createBoletoForPagamentoNegociado(List<DebitoPagamentoNegociadoDTO> debitos,
                                                      MotivoDeducao motivoDeducao, CadastroGeral cadastroGeral) {
        DebitoPagamentoNegociadoDTO primeiroDebito = debitos.stream()
                .findFirst()
                .orElseThrow(() -> new EloValidationException(
                        "Não foram encontrados débitos para abater no pagamento negociado"));

        final Long formaPagamentoPadrao = getFormaPagamento();
        DividaFormaPagamento dividaFormaPagamento = Optional.ofNullable(
                        dividaFormaPagamentoService.findByEntidadeAndExercicioAndDividaAndFormaPagamentoId(
                                primeiroDebito.getEntidade(), primeiroDebito.getExercicio(),
                                primeiroDebito.getDivida(), formaPagamentoPadrao))
                .orElseThrow(() -> new DividaFormaPagamentoException(primeiroDebito.getDivida(),
                        formaPagamentoPadrao));

        ModeloBoleto modeloBoleto = Optional.ofNullable(dividaFormaPagamento.getModeloBoleto())
                .orElseThrow(() -> new ModeloBoletoNotFoundException(primeiroDebito.getEntidade(),
                        primeiroDebito.getExercicio(), primeiroDebito.getDivida(), formaPagamentoPadrao));

        Bloqueto boleto = new Bloqueto();
        boleto.setOrigemEmissao(OrigemEmissao.AISE_WEB);
        boleto.setEntidade(contextService.getEntidadePrincipal());
        boleto.setExercicioBloqueto(contextService.getExercicioAtual());
        boleto.setTipoBloqueto(TipoBloqueto.AGRUPADO);
        boleto.setDataEmissao(contextService.getDataAtual());
        boleto.setDireitoDescontoCotaUnica(FALSE);
        boleto.setUtilizaValorBloqueto(TRUE);
        boleto.setUsuario(SecurityUtils.getUserAise());
        boleto.setFormaPagamento(formaPagamentoPadrao);
        boleto.setDataVencimento(contextService.getDataAtual());

        boleto.setModeloBloqueto(modeloBoleto);

        boleto.setCadastroGeral(cadastroGeral);
        boleto.setPessoa(this.getPessoaBoleto(cadastroGeral));
        boleto.setMotivoDeducao(motivoDeducao);

        boletoRepository.geraCodigoBoleto(boleto);
        // Debits are added to a new list, dropping anything the slip carried before.
        boleto.setDebitos(new ArrayList<>());

        debitos.stream()
                .forEach(debito -> {
                    // The partial-payment percentage is applied per debit; valorRateado collects
                    // what the built entries sum to, so the rounding gap can be found.
                    BigDecimal percentualBaixaParcial = debito.getPercentualBaixaParcial();
                    AtomicReference<BigDecimal> valorRateado = new AtomicReference<>(BigDecimal.ZERO);

                    // A debit without grouped tributes becomes a single entry, and any rounding
                    // difference goes straight to its principal.
                    if (debito.getTributosAgrupados().isEmpty()) {
                        BoletoDebito boletoDebito = BoletoDebito.of(boleto, debito, percentualBaixaParcial);
                        valorRateado.set(valorRateado.get().add(boletoDebito.getValorTotal()));

                        // With a paid amount of 100.00 and an entry total of 99.99, the difference
                        // of 0.01 is added to the principal, so the entry matches the paid amount.
                        BigDecimal diferencaRateio = getDiferencaRateio(debito, valorRateado);
                        if (diferencaRateio.compareTo(BigDecimal.ZERO) != 0) {
                            boletoDebito.setValorPrincipal(boletoDebito.getValorPrincipal().add(diferencaRateio));
                        }

                        boleto.getDebitos().add(boletoDebito);
                    } else {
                        List<BoletoDebito> debitosDoDebito = new ArrayList<>();
                        // Each grouped tribute gets its own entry at the same percentage; the
                        // entries are also kept in a local list so the rounding adjustment can
                        // target them.
                        for (AgrupamentoTributosDTO tributo : debito.getTributosAgrupados()) {
                            BoletoDebito boletoDebito = BoletoDebito.of(boleto, tributo, percentualBaixaParcial);
                            boleto.getDebitos().add(boletoDebito);
                            debitosDoDebito.add(boletoDebito);

                            valorRateado.set(valorRateado.get().add(boletoDebito.getValorTotal()));
                        }

                        // With grouped tributos, the rounding difference is added to the principal
                        // of the entry with the largest principal among this debit's entries.
                        BigDecimal diferencaRateio = getDiferencaRateio(debito, valorRateado);
                        if (diferencaRateio.compareTo(BigDecimal.ZERO) != 0) {
                            debitosDoDebito
                                    .stream()
                                    .max(Comparator.comparing(BoletoDebito::getValorPrincipal))
                                    .ifPresent(receita -> receita.setValorPrincipal(
                                            receita.getValorPrincipal().add(diferencaRateio)));
                        }
                    }

                });

        // Totals are computed after the rounding adjustments so they include them.
        boleto.atualizaValoresBoleto();

        // The barcode always comes from the local generator here, never from the online
        // registration, and no PIX code is requested.
        CodigoBarrasDTO codigoBarrasDTO = modeloBoleto.getConvenio()
                .getTipoCodigoBarras()
                .getNossoNumero()
                .gerar(boleto);
        validaDadosCodigoBarras(codigoBarrasDTO);

        boleto.setCodigoBarras(codigoBarrasDTO);
        boleto.setNossoNumero(codigoBarrasDTO.getNossoNumero());
        boleto.setDvNossoNumero("0");

        return boleto;
    }

    /**
     * A fully paid debit gets no adjustment. Otherwise the difference is paid amount minus
     * distributed total, which can be negative when the entries summed to more than was paid.
     */
    private BigDecimal getDiferencaRateio(DebitoPagamentoNegociadoDTO debito, AtomicReference<BigDecimal> valorRateado) {
        if (StatusPagamentoNegociado.TOTAL.equals(debito.getStatus())) {
            return BigDecimal.ZERO;
        }

        return debito.getValorAbatido().subtract(valorRateado.get());
    }

    /**
     * Registration type codes map to the enum; a missing registration throws with the type and id.
     */
    private CadastroGeral getCadastroGeral(Long tipoCadastro, Long cadastroGeral) {
        return cadastroGeralService
                .findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(tipoCadastro), cadastroGeral)
                .orElseThrow(() -> new CadastroNaoEncontradoException(TipoCadastro.fromValue(tipoCadastro),
                        cadastroGeral));
    }

    /**
     * Any row lacking an agreement fails first, naming its debt. The rows are then grouped by
     * agreement, and more than one distinct agreement is rejected, since a single slip carries one
     * agreement's barcode.
     */
    public void validaConvenio(List<DividaFormaPagamentoConvenioDTO> listDividaFormaPagamentoConvenio) {
        listDividaFormaPagamentoConvenio.stream()
                .filter(not(DividaFormaPagamentoConvenioDTO::hasConvenio)).findAny()
                .ifPresent(debito -> {
                    throw new GeraBoletoException(
                            String.format("Não há convênio configurado para dívida %d.", debito.getDivida()));
                });

        if (listDividaFormaPagamentoConvenio.stream()
                .collect(
                        Collectors.groupingBy(DividaFormaPagamentoConvenioDTO::getConvenio)
                ).size() > 1) {
            throw new GeraBoletoException("As dívidas selecionadas são de convênios diferentes.");
        }
    }

    /**
     * <pre>
     * Método usado para agregar os debitos por parcela ou debito, que posteriormente serão gerados os boletos.
     * Sendo cada item da lista um boleto.
     * </pre>
     */
    public List<List<DebitoEmAbertoDTO>> agregaDebitoPorTipoBoleto(TipoBloqueto tipoBoleto, List<DebitoEmAbertoDTO> listaDebitosBoletoDTO) {
        List<List<DebitoEmAbertoDTO>> debitosAgrupadosPorBoleto = new ArrayList<>();
        if (TipoBloqueto.PARCELADO.equals(tipoBoleto)) {
            Map<Long, Map<Long, List<DebitoEmAbertoDTO>>> debitosAgrupadosPorParcela =
                    listaDebitosBoletoDTO
                            .stream()
                            .collect(Collectors.groupingBy(CalculaAcrescimoBaseDTO::getIdDebito,
                                    Collectors.groupingBy(CalculaAcrescimoBaseDTO::getParcela)));

            debitosAgrupadosPorParcela.forEach((idDebito, parcelas) -> parcelas.forEach((parcela, values) -> {
                debitosAgrupadosPorBoleto.add(values);
            }));

            return debitosAgrupadosPorBoleto;
        }

        if (TipoBloqueto.COTA_UNICA.equals(tipoBoleto)) {
            Map<Long, List<DebitoEmAbertoDTO>> debitosAgrupadosPorDebito = listaDebitosBoletoDTO
                    .stream()
                    .collect(Collectors.groupingBy(CalculaAcrescimoBaseDTO::getIdDebito));

            debitosAgrupadosPorDebito.forEach((idDebito, debito) -> debitosAgrupadosPorBoleto.add(debito));
            return debitosAgrupadosPorBoleto;
        }
        debitosAgrupadosPorBoleto.add(listaDebitosBoletoDTO);
        return debitosAgrupadosPorBoleto;
    }


    /**
     * For installment slips it looks up the payment form using the slip's own entity and fiscal
     * year and adds the validity days to the due date. A missing setting or a null validity keeps
     * the due date; other types always keep it.
     */
    public LocalDate getDataLimiteVencimentoBoletoEspecial(Bloqueto boleto, Long divida, Long formaPagamento) {
        if (TipoBloqueto.PARCELADO.equals(boleto.getTipoBloqueto())) {
            DividaFormaPagamento dividaFormaPagamento = dividaFormaPagamentoService
                    .findByEntidadeAndExercicioAndDividaAndFormaPagamentoId(boleto.getEntidade(),
                            boleto.getExercicioBloqueto(), divida, formaPagamento);
            return Optional.ofNullable(dividaFormaPagamento)
                    .map(DividaFormaPagamento::getValidade)
                    .map(validade -> boleto.getDataVencimento().plusDays(validade))
                    .orElse(boleto.getDataVencimento());
        }
        return boleto.getDataVencimento();
    }

    /**
     * Only installment slips with a validity get an extended deadline: due on day 10 with validity
     * 5 gives day 15. All other cases return the due date unchanged.
     */
    public LocalDate getDataLimiteVencimento(TipoBloqueto tipoBloqueto, LocalDate dataVencimento,
            DividaFormaPagamento dividaFormaPagamento) {
        if (TipoBloqueto.PARCELADO.equals(tipoBloqueto) && nonNull(dividaFormaPagamento.getValidade())) {
            return dataVencimento.plusDays(dividaFormaPagamento.getValidade());
        }
        return dataVencimento;
    }

    /**
     * Reads the tax module's default payment-form parameter; a missing parameter throws its own
     * exception, and a non-numeric value fails in Long.valueOf.
     */
    public Long getFormaPagamento() {
        return Long.valueOf(Optional.ofNullable(parametroEntidadeExercicioService.findByModuloAndParametro(
                        ModuloEnum.MODULO_TRIBUTARIO.getValue(),
                        ParametroEntidadeExercicioEnum.FORMA_PAGAMENTO_PADRAO.getValue()))
                .orElseThrow(FormaPagamentoPadraoNotFoundException::new)
                .getValor());
    }

    /**
     * Picks the later of the two dates, or the installment date when no reference is set.
     * Installment due on day 10 with reference day 15 gives day 15; installment due on day 20 with
     * reference day 15 gives day 20.
     */
    private LocalDate calcularDataVencimento(LocalDate dataReferencia, LocalDate dataVencimentoParcela) {
        return isNull(dataReferencia) || dataVencimentoParcela.isAfter(dataReferencia) ? dataVencimentoParcela : dataReferencia;
    }

    /**
     * Fails on the first row found without a configured payment form, naming its debt and the
     * requested form.
     */
    public void validaFormaPagamento(List<DividaFormaPagamentoConvenioDTO> listDividaFormaPagamentoConvenio, Long formaPagamento) {
        listDividaFormaPagamentoConvenio.stream()
                .filter(not(DividaFormaPagamentoConvenioDTO::hasFormaPagamento)).findAny()
                .ifPresent(debito -> {
                    throw new DividaFormaPagamentoException(debito.getDivida(), formaPagamento);
                });
    }

    /**
     * Checks nosso número, then barcode, then typed line; each missing or empty one raises its own
     * exception, so the first gap found decides the error.
     */
    public void validaDadosCodigoBarras(CodigoBarrasDTO dto) {
        if (Optional.ofNullable(dto.getNossoNumero()).isPresent() && !dto.getNossoNumero().isEmpty()) {
            if (Optional.ofNullable(dto.getCodigoBarras()).isPresent() && !dto.getCodigoBarras().isEmpty()) {
                if (!(Optional.ofNullable(dto.getLinhaDigitavel()).isPresent() && !dto.getLinhaDigitavel().isEmpty())) {
                    throw NossoNumeroException.linhaDigitavelNotFound();
                }
            } else {
                throw new CodigoBarrasException();
            }
        } else {
            throw new NossoNumeroException();
        }
    }

    private Pessoa getPessoa(Long pessoa) {
        return pessoaService.findById(pessoa)
                .orElseThrow(() -> new EloValidationException(
                        String.format("Não foi possível encontrar pessoa com o id %d",
                                pessoa)));
    }

    /**
     * Mobiliário registrations use their own person. Otherwise the first owner flagged main
     * co-responsible with a CORESPONSAVEL link wins. Next comes the first owner flagged principal
     * with a PRINCIPAL link, and the registration's person is the last fallback.
     */
    public Pessoa getPessoaBoleto(CadastroGeral cadastroGeral) {
        if (cadastroGeral.getTipoCadastro().isMobiliario()) {
            return cadastroGeral.getPessoa();
        }

        Optional<Proprietario> proprietario = cadastroGeral.getProprietarios().stream()
                .filter(prop -> TRUE.equals(prop.getCoResponsavelPrincipal())
                        && nonNull(prop.getVinculo())
                        && TipoVinculo.CORESPONSAVEL.equals(prop.getVinculo().getTipoVinculo()))
                .findFirst();


        if (proprietario.isPresent()) {
            return proprietario.get().getPessoa();
        }

        proprietario = cadastroGeral.getProprietarios().stream()
                .filter(prop -> TRUE.equals(prop.getPrincipal())
                        && nonNull(prop.getVinculo())
                        && TipoVinculo.PRINCIPAL.equals(prop.getVinculo().getTipoVinculo()))
                .findFirst();

        if (proprietario.isPresent()) {
            return proprietario.get().getPessoa();
        }

        return cadastroGeral.getPessoa();
    }


    /**
     * Produces a SQL condition fragment for the open-debt loader: one parenthesized
     * debit-and-parcel test per requested parcel, joined with OR. Two parcels give two tests
     * joined by a single OR.
     */
    public String mountFiltro(List<DebitoParcelaDTO> parcelas) {
        return parcelas.stream()
                .map(parcela -> String.format(
                        " (tribdebito.iddebito = %d  and tribdebitoparcela.parcela = %d) ",
                        parcela.getIdDebito(), parcela.getParcela()))
                .collect(Collectors.joining(" or "));
    }

    /**
     * Public check matching the checks in the private overload, for callers that already hold a
     * template: agreement present, then barcode type present.
     */
    public void validaModeloBoleto(ModeloBoleto modeloBoleto) {
        if (!Optional.ofNullable(modeloBoleto.getConvenio()).isPresent()) {
            throw new ConvenioBoletoNotFoundException(modeloBoleto.getId());
        } else if (!Optional.ofNullable(modeloBoleto.getConvenio().getTipoCodigoBarras()).isPresent()) {
            throw new TipoCodigoBarrasBoletoNotFoundException(modeloBoleto.getConvenio().getId());
        }
    }

    /**
     * The report model comes from the general parameter for installment slips. The fiscal year is
     * taken from the first slip in the list, or the current year when the list is empty. Slip
     * numbers are passed in list order.
     */
    public String getUrlImpressaoParcelado(List<BloquetoDTO> boletosDTO) {
        Long modeloRelatorio = parametroGeralService
                .getParamValueAsLong(ParametroGeralEnum.RELATORIO_BLOQUETO_PARCELADO,
                        ModuloEnum.MODULO_TRIBUTARIO.getValue());

        List<Long> value = boletosDTO.stream().map(BloquetoDTO::getBloqueto).collect(Collectors.toList());

        Long exercicioBloqueto = boletosDTO.stream()
                .map(BloquetoDTO::getExercicioBloqueto)
                .findFirst()
                .orElseGet(contextService::getExercicioAtual);

        return aisePdfService.fetchBloquetoParceladoByExercicio(value, exercicioBloqueto, modeloRelatorio);
    }
}
