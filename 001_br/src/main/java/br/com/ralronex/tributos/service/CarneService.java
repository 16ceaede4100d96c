/*
 * Builds carnês (payment booklets) from a taxpayer's open debt parcels, generates their boletos
 * through GeraBoletoService, and manages saving, lookup, deletion and status changes of existing
 * carnês. Each generation path first saves an empty Carne so it has an id, then passes lists of
 * DebitoParcelaDTO plus one shared set of surcharge parameters to a boleto creator, adding every
 * returned Bloqueto to that carnê. Creators are passed as method references through two small
 * functional interfaces, so one helper serves several GeraBoletoService methods. Every save goes
 * through save(Carne), which fills the date, user, number and barcode defaults. Status changes are
 * delegated to AlteraSituacaoCarne strategies chosen by the requested situation.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.ReadOnlyService;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.service.VinculoCadastroFormaPagamentoService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneId;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.ParcelamentoCarne;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoFormaPagamento;
import br.com.ralronex.tributos.dto.AtualizaSituacaoCarneDTO;
import br.com.ralronex.tributos.dto.CarneDTO;
import br.com.ralronex.tributos.dto.CarneResumoDTO;
import br.com.ralronex.tributos.dto.CarneRowDTO;
import br.com.ralronex.tributos.dto.DadosCriaBoletoAgrupadoDTO;
import br.com.ralronex.tributos.dto.DebitoAgrupadoPorFormaPagamentoDTO;
import br.com.ralronex.tributos.dto.DebitoCarneDTO;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaCarneDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.dto.acrescimo.CalculaAcrescimoBaseDTO;
import br.com.ralronex.tributos.dto.parcelamento.ImpressaoBoletoParcelamentoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoPassivelQuitacaoDTO;
import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;
import br.com.ralronex.tributos.repository.CarneRepository;
import br.com.ralronex.tributos.repository.ConsultaCarneRepository;
import br.com.ralronex.tributos.repository.DebitoParcelaRepository;
import br.com.ralronex.tributos.repository.ParcelamentoCarneRepository;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;
import br.com.ralronex.tributos.service.carne.AlteraSituacaoCancelado;
import br.com.ralronex.tributos.service.carne.AlteraSituacaoCarne;
import br.com.ralronex.tributos.service.carne.AlteraSituacaoDevolvido;
import br.com.ralronex.tributos.service.carne.AlteraSituacaoEntregue;
import br.com.ralronex.tributos.service.exception.CadastroNaoEncontradoException;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service for the Carne aggregate keyed by CarneId; the ReadOnlyService base supplies
 * getEm(), which geraCarne uses to flush.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CarneService extends ReadOnlyService<Carne, CarneId> {
	/**
	 * All dependencies are final and injected through the Lombok-generated constructor; none of
	 * them hold per-call state in this class.
	 */
	private final CarneRepository carneRepository;
	private final DebitoParcelaRepository debitoParcelaRepository;
	private final GeraBoletoService geraBoletoService;
	private final CalculoAcrescimoService calculoAcrescimoService;
	private final VinculoCadastroFormaPagamentoService vinculoCadastroFormaPagamentoService;
	private final FormaPagamentoService formaPagamentoService;
	private final ContextService contextService;
	private final ParcelamentoCarneRepository parcelamentoCarneRepository;
	private final DebitoEmAbertoService debitoEmAbertoService;
	private final CadastroGeralService cadastroGeralService;
	private final DividaFormaPagamentoService dividaFormaPagamentoService;
	private final ProtestoService protestoService;
	private final ConsultaCarneRepository consultaCarneRepository;

	/**
	 * Creates a grouped carnê for an installment agreement and records it in a ParcelamentoCarne
	 * under the given key. The ids of the requested installment agreements restrict which open
	 * parcels geraCarneAgrupado may pick. The current exercise from ContextService becomes the
	 * carnê's exercise. parcelaInicial and parcelaFinal are only stored on the link; the parcels
	 * actually billed come from the parcelas list.
	 */
	@Transactional
	public ParcelamentoCarne gerarBoletoCarne(ImpressaoBoletoParcelamentoDTO request,
			List<ParcelamentoDebitoParcelasDTO> parcelas, String chave, Long parcelaInicial, Long parcelaFinal) {

		// Fails with a validation error naming the id when the payment form does not exist.
		FormaPagamento formaPagamento = formaPagamentoService.findById(request.getFormaPagamento()).orElseThrow(
				() -> new EloValidationException(String.format("Forma de pagamento %d não encontrado", request.getFormaPagamento())));

		List<Long> parcelamentos = request.getParcelamentos().stream().map(ParcelamentoPassivelQuitacaoDTO::getIdParcelamento)
				.collect(Collectors.toList());

		Carne carne = geraCarneAgrupado(parcelas, formaPagamento, request.getTipoCadastro(), request.getCadastroGeral(),
				request.getEntidade(), contextService.getExercicioAtual(), parcelamentos);

		ParcelamentoCarne parcelamentoCarne = new ParcelamentoCarne(chave, carne, parcelaInicial, parcelaFinal);

		return parcelamentoCarneRepository.save(parcelamentoCarne);
	}

	/**
	 * Generates one AGRUPADO boleto set per parcel number for a PARCELADO payment form and
	 * attaches them all to a newly saved carnê. Flow: load open parcels matching the requested
	 * numbers and agreements, drop overdue ones, load the matching open debts, validate emission
	 * and protest status, then loop over parcel numbers calling geraBoletoAgrupado. Any exception
	 * thrown along the way leaves the carnê without boletos, and the transaction decides whether
	 * the earlier save persists.
	 */
	@Transactional
	public Carne geraCarneAgrupado(List<ParcelamentoDebitoParcelasDTO> parcelas, FormaPagamento formaPagamento,
			Long tipoCadastro, Long cadastroGeral, Long entidade, Long exercicio, List<Long> parcelamentos) {
		
		// An empty parcel list is rejected before anything is written.
		Preconditions.checkArgument(!parcelas.isEmpty(), "Não foram encontrados os débitos para a geração do carnê");

		var id = new CarneId();
		id.setEntidade(entidade);
		id.setExercicio(exercicio);
		Carne carneSavedSemNumero = new Carne();
		carneSavedSemNumero.setId(id);
		carneSavedSemNumero.setTipoCadastro(tipoCadastro);
		carneSavedSemNumero.setCadastroGeral(cadastroGeral);

		// Two passes through save: if the first returns an entity whose id carries a carnê number,
		// the second fills numero and codigoBarras from it, since save only sets them when
		// id.getCarne() is non-null.
		carneSavedSemNumero = this.save(carneSavedSemNumero);
		carneSavedSemNumero = this.save(carneSavedSemNumero);

		final TipoFormaPagamento tipoFormaPagamento = formaPagamento.getTipoFormaPagamento();
		// Only PARCELADO forms are accepted here; the check runs after the carnê was saved, so a
		// failure relies on the transaction to undo that write.
		if (!TipoFormaPagamento.PARCELADO.equals(tipoFormaPagamento)) {
			throw new EloValidationException("O tipo da forma de pagamento deve ser PARCELADO");
		}

		// Loaded once and reused for every parcel's boleto so surcharge lookups are not repeated
		// per iteration.
		ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos = calculoAcrescimoService.createNecessariasCalculaAcrescimo();

		List<Long> numerosParcelas = parcelas.stream().map(ParcelamentoDebitoParcelasDTO::getParcela).collect(Collectors.toList());
		List<DebitoParcela> debitoparcelas = debitoParcelaRepository
				.findByCadastroParcelaAndAberto(entidade, tipoCadastro, cadastroGeral, numerosParcelas, parcelamentos);

		// Because the form is known to be PARCELADO, this filter keeps only parcels whose due date
		// is today or later; a parcel due yesterday is excluded.
		List<DebitoParcelaDTO> debitoParcelasDto = debitoparcelas.stream()
				.filter(dp -> isFormaPagamentoParceladoAndNaoVencido(tipoFormaPagamento.getValue(), dp))
				.map(dp -> DebitoParcelaDTO.convertBoleto(dp, dp.getDebito().getId())).collect(Collectors.toList());

		// Keys are parcel numbers, so parcel 1 of several debts ends up in a single grouped boleto
		// set.
		Map<Long, List<DebitoParcelaDTO>> parcelasDTO = debitoParcelasDto.stream()
				.collect(Collectors.groupingBy(DebitoParcelaDTO::getParcela));

		Stopwatch watch = Stopwatch.createStarted();
		log.debug("geraCarneAgrupado() - Carregando debitos em aberto.");
		List<DebitoEmAbertoDTO> listDebitoEmAberto = debitoEmAbertoService
				.loadDebitoEmAberto(geraBoletoService.mountFiltro(debitoParcelasDto), Boolean.TRUE);
		log.debug("geraCarneAgrupado() - Carregar debitos em aberto levou {}.", watch);

		// Validation runs before any boleto is generated, so a rejected emission adds nothing to
		// the carnê.
		geraBoletoService.validaEmissaoBoleto(exercicio, formaPagamento.getId(), listDebitoEmAberto);
		watch.reset().start();
		log.debug("geraCarneAgrupado() - Carregando cadastro geral.");
		final CadastroGeral cadastroGeralEntity = getCadastroGeral(tipoCadastro, cadastroGeral);
		log.debug("geraCarneAgrupado() - Carregando cadastro geral levou {}.", watch);

		// Only the first open debt's entidade and divida are used to look up the
		// DividaFormaPagamento shared by all parcels; an empty list throws the not-found boleto
		// exception.
		final DebitoEmAbertoDTO debitoEmAbertoDTO = listDebitoEmAberto.stream().findFirst()
				.orElseThrow(BoletoException::debitoBoletoNotFound);
		watch.reset().start();
		log.debug("geraCarneAgrupado() - Carregando DividaFormaPagamento.");
		final DividaFormaPagamento dividaFormaPagamento = dividaFormaPagamentoService
				.findByEntidadeAndExercicioAndDividaAndFormaPagamentoId(debitoEmAbertoDTO.getEntidade(), exercicio,
						debitoEmAbertoDTO.getDivida(), formaPagamento.getId());
		log.debug("geraCarneAgrupado() - Carregando DividaFormaPagamento levou {}.", watch);

		// This DTO is shared across loop iterations; only its tributo list is replaced for each
		// parcel.
		final DadosCriaBoletoAgrupadoDTO dadosCriaBoletoAgrupadoDTO = new DadosCriaBoletoAgrupadoDTO(cadastroGeralEntity,
				dividaFormaPagamento, debitoEmAbertoDTO);

		final List<Long> idDebitoParcelaReceitaList = listDebitoEmAberto.stream()
				.map(DebitoEmAbertoDTO::getIdDebitoParcelaReceita).collect(Collectors.toList());
		watch.reset().start();
		log.debug("geraCarneAgrupado() - carregando debito parcelas tributo.");
		final Map<Long, List<DebitoParcelaTributo>> debitoParcelasTributos = geraBoletoService
				.loadDebitoParcelasTributos(idDebitoParcelaReceitaList);
		log.debug("geraCarneAgrupado() - carregando debito parcelas tributo levou {}.", watch);

		// Flattens the per-receita tributo map into their DebitoParcela entities so the protest
		// check sees every parcel at once.
		List<DebitoParcela> allDebitoParcelaReceitaList = debitoParcelasTributos.values().stream()
				.flatMap(Collection::stream).map(DebitoParcelaTributo::getDebitoParcela).collect(Collectors.toList());

		watch.reset().start();
		log.debug("geraCarneAgrupado() - validando se debitos foram protestados.");
		protestoService.validaDebitoProtestadoList(allDebitoParcelaReceitaList);
		// stop() ends the reused stopwatch; the per-parcel loop uses its own stopwatches.
		log.debug("geraCarneAgrupado() - validando se debitos foram protestados levou {}.", watch.stop());

		// Both maps are keyed by parcel number to match parcelasDTO, so each iteration can pick
		// its own open debts and tributos.
		final Map<Long, List<DebitoEmAbertoDTO>> debitosAbertosPorParcela = listDebitoEmAberto.stream()
				.collect(Collectors.groupingBy(CalculaAcrescimoBaseDTO::getParcela));

		final Map<Long, List<DebitoParcelaTributo>> debitoParcelasTributosPorParcela = debitoParcelasTributos.values()
				.stream().flatMap(Collection::stream).collect(Collectors.groupingBy(DebitoParcelaTributo::getParcela));

		// Iteration order follows the HashMap key order produced by groupingBy, not ascending
		// parcel number.
		for (Long numeroParcela : parcelasDTO.keySet()) {
			Stopwatch stopwatchParcela = Stopwatch.createStarted();
			List<DebitoParcelaDTO> debitoParcelasDTO = parcelasDTO.get(numeroParcela);

			GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
			geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
			geraBoletoDTO.setTipoBoleto(TipoBloqueto.AGRUPADO);
			geraBoletoDTO.setDebitos(debitoParcelasDTO);
			geraBoletoDTO.setExercicio(exercicio);
			geraBoletoDTO.setImpressaoCarne(Boolean.TRUE);
			// The reference date is taken per parcel, so a run crossing midnight could use two
			// different dates.
			geraBoletoDTO.setDataReferencia(LocalDate.now());

			final List<DebitoEmAbertoDTO> debitosAbertosDaParcela = debitosAbertosPorParcela.get(numeroParcela);
			final List<DebitoParcelaTributo> debitoParcelaTributosList = debitoParcelasTributosPorParcela
					.get(numeroParcela);
			List<List<DebitoEmAbertoDTO>> geracaoBoleto = geraBoletoService
					.agregaDebitoPorTipoBoleto(geraBoletoDTO.getTipoBoleto(), debitosAbertosDaParcela);
			// Must be set before calling the creator, because the shared DTO otherwise still
			// carries the previous parcel's tributo list.
			dadosCriaBoletoAgrupadoDTO.setDebitoParcelaTributoList(debitoParcelaTributosList);

			// elapsedTime .toString
			final String elapsedTimeCarregarParcelas = stopwatchParcela.toString();

			// The creator returns boletos that are appended to the same carnê instance; nothing
			// here saves the carnê again.
			geraBoletoEAdicionaNoCarneAgrupado(geraBoletoDTO, carneSavedSemNumero, formaPagamento.getId(),
					parametrosAcrescimos, geracaoBoleto, dadosCriaBoletoAgrupadoDTO,
					this.geraBoletoService::geraBoletoAgrupado);

			stopwatchParcela.stop();
			// The second %s prints the parcel stopwatch's full elapsed time, so it includes the
			// loading time captured earlier.
			log.debug(
					String.format(
							"Tempo gasto para gerar boletos do carne %d/%d:\n" + "carregarParcelas: %s\n"
									+ "gerarBoletoEAdicionarNoCarne: %s",
									carneSavedSemNumero.getId().getCarne(), numeroParcela,
									elapsedTimeCarregarParcelas, stopwatchParcela));
		}

		return carneSavedSemNumero;
	}

	/**
	 * Generates a carnê for one debt, producing boletos for each payment form listed in the
	 * request. All open parcels of the debt are considered; for a PARCELADO form only parcels not
	 * yet past due are billed, while other forms take every open parcel. Boletos are created with
	 * somenteDebitosConstituidos set to TRUE through geraBoleto. Throws when the debt has no open
	 * parcels.
	 */
	@Transactional
	public CarneDTO geraCarne(DebitoCarneDTO debitoCarne) {
		List<DebitoParcela> parcelas = debitoParcelaRepository.findByDebitoAndAberto(debitoCarne.getEntidade(),
				debitoCarne.getExercicio(), debitoCarne.getTipoCadastro(), debitoCarne.getCadastroGeral(),
				debitoCarne.getDivida(), debitoCarne.getSubDivida());
		Preconditions.checkArgument(!parcelas.isEmpty(), "Não foram encontrados os débitos para a geração do carnê");

		Carne carneSavedSemNumero = this.save(debitoCarne.toEntity());

		ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos = calculoAcrescimoService.createNecessariasCalculaAcrescimo();

		debitoCarne.getFormasPagamento().forEach(formaPagamento -> {
			List<DebitoParcelaDTO> debitosBoletoFormaPagamento = new ArrayList<>();

			for (DebitoParcela debitoParcela : parcelas) {
				// The form type is compared as a string value here. The skip only applies to
				// PARCELADO; a parcel due tomorrow is kept, one due yesterday is skipped.
				if (formaPagamento.getTipoFormaPagamento().equals(TipoFormaPagamento.PARCELADO.getValue())
						&& !isFormaPagamentoParceladoAndNaoVencido(formaPagamento.getTipoFormaPagamento(),
								debitoParcela)) {
					continue;
				}

				DebitoParcelaDTO debitoParcelaDTO = DebitoParcelaDTO.convertBoleto(debitoParcela,
						debitoCarne.getIdDebito());
				debitosBoletoFormaPagamento.add(debitoParcelaDTO);
			}

			// Even an empty list is passed on; what the creator does with no debts depends on
			// GeraBoletoService.
			geraBoletoEAdicionaNoCarne(carneSavedSemNumero, debitosBoletoFormaPagamento,
					formaPagamento.getFormaPagamento(), formaPagamento.getTipoFormaPagamento(), Boolean.TRUE,
					parametrosAcrescimos, this.geraBoletoService::geraBoleto);
		});

		// Forces the pending boleto writes to the database before the final save and conversion to
		// a DTO including boletos.
		getEm().flush();
		return CarneDTO.fromWithBoletos(this.save(carneSavedSemNumero));
	}

	/**
	 * True only when the type string equals the PARCELADO value and today is on or before the
	 * parcel's due date. A due date equal to today still counts as not overdue.
	 */
	private boolean isFormaPagamentoParceladoAndNaoVencido(String tipoFormaPagamento, DebitoParcela debitoParcela) {
		return TipoFormaPagamento.PARCELADO.getValue().equals(tipoFormaPagamento)
				&& LocalDate.now().compareTo(debitoParcela.getDataVencimento()) <= 0;
	}

	/**
	 * Delegates grouped generation to the supplied creator and attaches every returned Bloqueto to
	 * the carnê in returned order.
	 */
	private void geraBoletoEAdicionaNoCarneAgrupado(final GeraBoletoDTO geraBoletoDTO, final Carne carne,
			final Long formaPagamento, final ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos,
			final List<List<DebitoEmAbertoDTO>> geracaoBoleto,
			final DadosCriaBoletoAgrupadoDTO dadosCriaBoletoAgrupadoDTO,
			final GeraBoletoCarneAgrupadoFunction creator) {
		creator.apply(geraBoletoDTO, formaPagamento, parametrosAcrescimos, geracaoBoleto, dadosCriaBoletoAgrupadoDTO)
				.forEach(carne::addBoleto);
	}

	/**
	 * Builds the GeraBoletoDTO for a single payment form: boleto type comes from the form's type
	 * string via TipoBloqueto.fromValue, and the exercise comes from the carnê's id. Then it
	 * appends every boleto the creator returns to the carnê.
	 */
	private void geraBoletoEAdicionaNoCarne(Carne carne, List<DebitoParcelaDTO> debitosBoleto, Long formaPagamento,
			String tipoFormaPagamento, Boolean somenteDebitosConstituidos,
			ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos, GeraBoletoCarneFunction creator) {
		GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
		geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
		geraBoletoDTO.setTipoBoleto(TipoBloqueto.fromValue(tipoFormaPagamento));
		geraBoletoDTO.setDebitos(debitosBoleto);
		geraBoletoDTO.setExercicio(carne.getId().getExercicio());
		geraBoletoDTO.setImpressaoCarne(Boolean.TRUE);
		creator.apply(geraBoletoDTO, formaPagamento, somenteDebitosConstituidos, parametrosAcrescimos)
				.forEach(carne::addBoleto);
	}

	/**
	 * Fills defaults only where the field is still null, so values already on the entity are kept.
	 * Numero and barcode need a carnê number in the id. Barcode pads entidade to 2, exercício to 4
	 * and carnê to 8 digits; entidade 7, exercício 5, carnê 35 gives 07000500000035. Larger values
	 * widen the string rather than being cut.
	 */
	public Carne save(Carne carne) {
		if (Objects.isNull(carne.getData())) {
			carne.setData(LocalDate.now());
		}
		if (Objects.isNull(carne.getUsuario())) {
			carne.setUsuario(SecurityUtils.getUserAise());
		}
		if (Objects.isNull(carne.getNumero()) && Objects.nonNull(carne.getId().getCarne())) {
			carne.setNumero(carne.getId().getCarne());
		}
		if (Objects.isNull(carne.getCodigoBarras()) && Objects.nonNull(carne.getId().getCarne())) {
			carne.setCodigoBarras(String.format("%02d%04d%08d", carne.getId().getEntidade(), carne.getId().getExercicio(),
					carne.getId().getCarne()));
		}
		return carneRepository.save(carne);
	}

	/**
	 * Shape of geraBoleto and geraBoletoCarneCalculo, letting geraBoletoEAdicionaNoCarne call
	 * either through a method reference.
	 */
	@FunctionalInterface
	interface GeraBoletoCarneFunction {
		List<Bloqueto> apply(GeraBoletoDTO geraBoletoDTO, Long formaPagamento, Boolean somenteDebitosConstituidos,
				ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos);
	}

	/**
	 * Shape of geraBoletoAgrupado, which also needs the pre-split debt groups and the shared
	 * grouped-boleto data.
	 */
	@FunctionalInterface
	interface GeraBoletoCarneAgrupadoFunction {
		List<Bloqueto> apply(GeraBoletoDTO geraBoletoDTO, Long formaPagamento,
				ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos, List<List<DebitoEmAbertoDTO>> geracaoBoleto,
				DadosCriaBoletoAgrupadoDTO dadosCriaBoletoAgrupadoDTO);
	}

	/**
	 * Adapts a single-form request into a DebitoCarneDTO so geraCarne produces a carnê with
	 * boletos for just that form; params itself serves as the only entry in formasPagamento.
	 */
	@Transactional
	public CarneDTO geraCarnePorFormaPagamento(DebitoAgrupadoPorFormaPagamentoDTO params) {
		DebitoCarneDTO debitoCarneDTO = new DebitoCarneDTO();
		debitoCarneDTO.setIdDebito(params.getIdDebito());
		debitoCarneDTO.setEntidade(params.getEntidade());
		debitoCarneDTO.setExercicio(params.getExercicio());
		debitoCarneDTO.setTipoCadastro(params.getTipoCadastro());
		debitoCarneDTO.setCadastroGeral(params.getCadastroGeral());
		debitoCarneDTO.setDivida(params.getDivida());
		debitoCarneDTO.setSubDivida(params.getSubDivida());
		debitoCarneDTO.setFormasPagamento(Collections.singletonList(params));
		return geraCarne(debitoCarneDTO);
	}

	/**
	 * Generates the carnê for one calculated record. It never throws: any exception, including the
	 * no-boleto case below, is caught, recorded on calculoCadastro as ERRO with the message, and
	 * null is returned. On success the situation becomes GERADO and any previous error text is
	 * cleared.
	 */
	@Transactional
	public CarneDTO geraCarneCalculo(CalculoCadastro calculoCadastro, Long calculoLoteImpressaoOrdem,
			final ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos) {
		try {
			final Debito debito = calculoCadastro.getDebito();
			Carne carneSavedSemNumero = this.save(createCarne(debito, calculoCadastro.getCalculo().getExercicio()));

			// Only forms configured for the debt's own divida are used, in ascending emission
			// order with forms lacking an order placed last. Boletos are therefore added in that
			// order.
			calculoCadastro.getCalculo().getFormasPagamento().stream().filter(
					calculoFormasPagamento -> calculoFormasPagamento.getDividaFormaPagamento().getDivida().equals(debito.getDivida()))
					.sorted(Comparator.comparing(
							calculoFormasPagamento -> calculoFormasPagamento.getDividaFormaPagamento().getFormaPagamento()
									.getOrdemEmissao(),
							Comparator.nullsLast(Comparator.naturalOrder())))
							.forEach(calculoFormaPagamento -> {
								FormaPagamento formaPagamento = calculoFormaPagamento.getDividaFormaPagamento().getFormaPagamento();
								List<DebitoParcelaDTO> debitosBoletoFormaPagamento = new ArrayList<>();

								if (!this.formaDePagamentoPermitido(calculoCadastro.getCadastro(), calculoCadastro.getDivida(),
										formaPagamento)) {
									// Inside the lambda this return skips just this payment form,
									// like a continue.
									return;
								}
								for (DebitoParcela debitoParcela : debito.getParcelas()) {
									// Parcels not open are logged and skipped rather than failing
									// the whole carnê.
									if (!debitoParcela.getSituacaoDebito().isAberto()) {
										log.debug("Tentando gerar boleto para parcela não aberta. Parcela {}", debitoParcela.getId());
										continue;
									}
									// For PARCELADO forms a parcel must also be unexpired and
									// within the configured number of installments; other forms
									// take every open parcel.
									if (formaPagamento.getTipoFormaPagamento().equals(TipoFormaPagamento.PARCELADO) && !this
											.validaFormaPagamentoAndParcela(formaPagamento, debitoParcela,
													calculoFormaPagamento.getQuantidadeParcelas())) {
										continue;
									}
									DebitoParcelaDTO debitoParcelaDTO = DebitoParcelaDTO.convertBoleto(debitoParcela, debito.getId());
									debitosBoletoFormaPagamento.add(debitoParcelaDTO);
								}
								// Forms that end up with no eligible parcels produce no boletos
								// and no creator call.
								if (!debitosBoletoFormaPagamento.isEmpty()) {
									this.geraBoletoEAdicionaNoCarne(carneSavedSemNumero, debitosBoletoFormaPagamento,
											formaPagamento.getId(), formaPagamento.getTipoFormaPagamento().getValue(), Boolean.FALSE,
											parametrosAcrescimos, this.geraBoletoService::geraBoletoCarneCalculo);
								}
							});
			// A carnê with no boletos is removed before raising, so a failed record leaves no
			// empty carnê behind; the exception is then caught below.
			if (carneSavedSemNumero.getBoletos().isEmpty()) {
				carneRepository.delete(carneSavedSemNumero);
				throw new EloValidationException(String.format(
						"Não foi possível gerar o carnê do lote: %d, cadastro: %d - %d. Verifique a situação das parcelas do débito e as formas de pagamento configuradas.",
						calculoLoteImpressaoOrdem, calculoCadastro.getCadastro().getTipoCadastro().getValue(),
						calculoCadastro.getCadastro().getCadastroGeral()));
			}
			CarneDTO dto = CarneDTO.from(this.save(carneSavedSemNumero));
			calculoCadastro.setSituacaoCarne(SituacaoGeracaoCarne.GERADO);
			calculoCadastro.setErroEmissaoBoleto(null);

			return dto;
		} catch (Exception ex) {
			calculoCadastro.setSituacaoCarne(SituacaoGeracaoCarne.ERRO);
			calculoCadastro.setErroEmissaoBoleto(ex.getMessage());
			log.error("Erro ao gerar o carnê: ", ex);
			return null;
		}
	}

	/**
	 * Checks one parcel against a PARCELADO form. All three must hold: the form is PARCELADO,
	 * today is on or before the due date, and the parcel number does not exceed
	 * quantidadeParcelas. A null quantity means no limit. With quantity 3, parcel 3 passes and
	 * parcel 4 fails.
	 */
	private boolean validaFormaPagamentoAndParcela(FormaPagamento formaPagamento, DebitoParcela debitoParcela,
			Long quantidadeParcelas) {

		log.debug(
				"Validando parcela para emitir boleto. Parcela: {}, dataVencimento, {} formaPagamento: {}, quantidadeParcelas: {}",
				debitoParcela.getIdDebitoParcela(), debitoParcela.getDataVencimento(), formaPagamento.getId(),
				quantidadeParcelas);

		final boolean formaPagamentoParcelada = TipoFormaPagamento.PARCELADO
				.equals(formaPagamento.getTipoFormaPagamento());

		final boolean parcelaNaoVencida = LocalDate.now().compareTo(debitoParcela.getDataVencimento()) <= 0;

		final boolean parcelaMenorQueQuantidadeParcelas = Objects.isNull(quantidadeParcelas)
				|| debitoParcela.getId().getParcela() <= quantidadeParcelas;

		log.debug(
				"Resultado da validação: "
						+ "Forma de Pagamento parcelada: {}, " + "Parcela não vencida: {}, "
						+ "parcela Menor que a quantidade:{} "
						,

						formaPagamentoParcelada, parcelaNaoVencida, parcelaMenorQueQuantidadeParcelas);

		return formaPagamentoParcelada && parcelaNaoVencida && parcelaMenorQueQuantidadeParcelas;
	}

	/**
	 * Builds an unsaved carnê for the debt's entity and taxpayer, but with the calculation's
	 * exercise rather than the debt's. The carnê number is left unset.
	 */
	private Carne createCarne(Debito debito, Long exercicioCarne) {
		CarneId id = new CarneId();
		id.setEntidade(debito.getEntidade());
		id.setExercicio(exercicioCarne);
		Carne carne = new Carne();
		carne.setId(id);
		carne.setTipoCadastro(debito.getTipoCadastro());
		carne.setCadastroGeral(debito.getCadastroGeralId());
		return carne;
	}

	/**
	 * Deletes by full key and raises a validation error naming carnê, exercise and entity when no
	 * such carnê exists.
	 */
	public void deleteCarne(Long entidade, Long exercicio, Long numeroCarne) {
		CarneId carneId = new CarneId(entidade, exercicio, numeroCarne);

		Carne carne = carneRepository.findById(carneId).orElseThrow(
				() -> new EloValidationException(String.format("Não encontrado carne %d no exercicio %d para entidade %d.",
						numeroCarne, exercicio, entidade)));

		carneRepository.delete(carne);
	}

	/**
	 * Empty when no carnê links this debt to the given payment form.
	 */
	public Optional<CarneDTO> findByDebito(Long idDebito, Long formaPagamento) {
		return carneRepository.findByDebitoAndFormaPagamento(idDebito, formaPagamento).map(CarneDTO::from);
	}

	/**
	 * Debts whose divida does not require differentiated payment forms accept every form.
	 * Otherwise the form needs a registered link between this taxpayer record, the divida and the
	 * form.
	 */
	private boolean formaDePagamentoPermitido(CadastroGeral cadastroGeral, Divida divida, FormaPagamento formaPagamento) {
		if (divida.getVerificaFormaPagamentoDiferenciada().equals(Boolean.FALSE)) {
			return true;
		}

		return vinculoCadastroFormaPagamentoService.existeVinculoComCadastroGeral(cadastroGeral.getId(), divida,
				formaPagamento);
	}

	/**
	 * Converts the numeric type to TipoCadastro and throws CadastroNaoEncontradoException when no
	 * matching record exists.
	 */
	private CadastroGeral getCadastroGeral(Long tipoCadastro, Long cadastroGeral) {
		return cadastroGeralService.findByTipoCadastroAndCadastroGeral(TipoCadastro.fromValue(tipoCadastro), cadastroGeral)
				.orElseThrow(() -> new CadastroNaoEncontradoException(TipoCadastro.fromValue(tipoCadastro), cadastroGeral));
	}

	/**
	 * Paged search delegated entirely to the query repository.
	 */
	public Page<CarneRowDTO> consultaCarne(FiltroConsultaCarneDTO dto, Pageable pageable) {
		return consultaCarneRepository.consultaCarne(dto, pageable);
	}

	private Carne getCarne(CarneId carneId) {
		return carneRepository.findById(carneId).orElseThrow(() -> new EloValidationException("Carnê não encontrado."));
	}

	public CarneResumoDTO getResumoCarne(CarneId carneId) {
		return CarneResumoDTO.from(getCarne(carneId));
	}

	/**
	 * Applies the chosen status strategy and saves the Carne it returns.
	 */
	@Transactional
	public void atualizaSituacaoCarne(AtualizaSituacaoCarneDTO dto) {
		carneRepository.save(alteraSituacaoCarne(dto).altera());
	}

	/**
	 * A carnê whose situation is already set cannot be changed again, so each carnê moves at most
	 * once from no situation to ENTREGUE, DEVOLVIDO or CANCELADO. Only DEVOLVIDO carries the
	 * reason and observation; any other requested situation is rejected.
	 */
	private AlteraSituacaoCarne alteraSituacaoCarne(AtualizaSituacaoCarneDTO dto) {
		Carne carne = getCarne(
				new CarneId(dto.getCarneIdDTO().getEntidade(), dto.getCarneIdDTO().getExercicio(), dto.getCarneIdDTO().getCarne()));

		if (Objects.nonNull(carne.getSituacaoCarne())) {
			throw new EloValidationException(
					String.format("Não é possível atualizar a situação do carnê pois o mesmo já possui a situação %s",
							carne.getSituacaoCarne().getDescricao()));
		}

		switch (dto.getSituacaoCarne()) {
		case ENTREGUE:
			return new AlteraSituacaoEntregue(carne);
		case DEVOLVIDO:
			return new AlteraSituacaoDevolvido(carne, dto.getMotivoDevolucao(), dto.getObservacaoDevolucao());
		case CANCELADO:
			return new AlteraSituacaoCancelado(carne);
		default:
			throw new EloValidationException("Não foi possível atualizar o carnê com os dados informados.");
		}
	}

}
