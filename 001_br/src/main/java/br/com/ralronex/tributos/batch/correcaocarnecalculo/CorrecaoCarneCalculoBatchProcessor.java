/*
 * Rebuilds the single-payment slip (cota única) of a carnê for each calculation record the step
 * reads, turning a CalculoCadastro id into the newly generated Bloqueto. Each item is looked up,
 * its carnê is loaded, and the carnê must hold exactly one COTA_UNICA boleto. geraNovaCota builds
 * a new slip from the open parcels of the calculation's debt. When a slip is produced it replaces
 * the old one in the carnê before the carnê is saved. The surcharge lookup lists are loaded once
 * in beforeStep and shared by every item of the step.
 */
package br.com.ralronex.tributos.batch.correcaocarnecalculo;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.service.CalculoCadastroService;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Carne;
import br.com.ralronex.tributos.domain.CarneBoleto;
import br.com.ralronex.tributos.domain.CarneId;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.OrigemEmissao;
import br.com.ralronex.tributos.domain.TipoBloqueto;
import br.com.ralronex.tributos.dto.DebitoParcelaDTO;
import br.com.ralronex.tributos.dto.GeraBoletoDTO;
import br.com.ralronex.tributos.dto.ListasNecessariasCalculaAcrescimoDTO;
import br.com.ralronex.tributos.service.CarneService;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.GeraBoletoService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
@RequiredArgsConstructor
@Slf4j
public class CorrecaoCarneCalculoBatchProcessor implements ItemProcessor<Long, Bloqueto> {

	private final CalculoCadastroService calculoCadastroService;
	private final CarneService carneService;
	private final FormaPagamentoService formaPagamentoService;
	private final GeraBoletoService geraBoletoService;
	private final CalculoAcrescimoService calculoAcrescimoService;

	/**
	 * Loaded once per step execution, since the bean is step-scoped, and passed to every
	 * geraBoleto call.
	 */
	private ListasNecessariasCalculaAcrescimoDTO parametrosAcrescimos;

	@BeforeStep
	public void beforeStep() {
		parametrosAcrescimos = calculoAcrescimoService.createNecessariasCalculaAcrescimo();
	}

	@Override
	public Bloqueto process(Long idCalculoCadastro) throws Exception {

		CalculoCadastro calculoCadastro = calculoCadastroService.findOne(idCalculoCadastro);

		CarneId idCarne = new CarneId(calculoCadastro.getEntidadeCarne(), calculoCadastro.getExercicioCarne(),
				calculoCadastro.getNumeroCarne());

		Carne carne = carneService.findOne(idCarne);

		// Only slips of type COTA_UNICA count; regular installment slips of the carnê are left
		// untouched.
		List<CarneBoleto> boletosDeCotaUnica = carne.getBoletos().stream()
				.filter(cb -> TipoBloqueto.COTA_UNICA.equals(cb.getBoleto().getTipoBloqueto()))
				.collect(Collectors.toList());

		// Both checks throw instead of skipping, so a carnê with zero or several single-payment
		// slips fails this item and goes to the step's failure handling.
		if (boletosDeCotaUnica.isEmpty()) {
			throw new EloValidationException("Carne sem cota unica");
		}

		if (boletosDeCotaUnica.size() > 1) {
			throw new EloValidationException("Carne com mais de uma cota unica");
		}

		CarneBoleto cotaAntiga = boletosDeCotaUnica.get(0);

		// The new slip reuses the payment form of the slip it replaces.
		FormaPagamento formaPagamento = formaPagamentoService.findOne(cotaAntiga.getBoleto().getFormaPagamento());

		Optional<Bloqueto> boletoGerado = geraNovaCota(calculoCadastro, formaPagamento, carne.getId().getExercicio());

		// The carnê is changed and saved only when a new slip exists, so a debt with no open
		// parcel keeps its old slip.
		boletoGerado.ifPresent(novaCota -> {
			carne.addBoleto(novaCota);
			carne.getBoletos().remove(cotaAntiga);

			carneService.save(carne);

			log.debug("Substituindo boletos de cota do carne {}/{}. Boleto antigo: {}, Boleto novo: {}",
					idCarne.getCarne(), idCarne.getExercicio(), cotaAntiga.getBoleto().getId(), novaCota.getId());
		});

		return boletoGerado.orElse(null);
	}

	private Optional<Bloqueto> geraNovaCota(CalculoCadastro calculoCadastro, FormaPagamento formaPagamento,
			Long exercicio) {

		Debito debito = calculoCadastro.getDebito();

		// Parcels that are not open map to null and are then filtered out, so the new slip covers
		// only open parcels.
		List<DebitoParcelaDTO> debitosBoleto = debito.getParcelas().stream().map(parcela -> {

			if (!parcela.getSituacaoDebito().isAberto()) {
				log.warn("Parcela {} do debito {} não está aberta, por isso não vai gerar nova cota unica.",
						parcela.getId().getParcela(), debito.getId());
				return null;
			}

			return DebitoParcelaDTO.convertBoleto(parcela, debito.getId());

		}).filter(Objects::nonNull).collect(Collectors.toList());

		if (debitosBoleto.isEmpty()) {
			log.warn("Não vai ser gerado cota unica para o debito {} pois ele não possui nenhuma parcela aberta.",
					debito.getId());
			return Optional.empty();
		}

		GeraBoletoDTO geraBoletoDTO = new GeraBoletoDTO();
		geraBoletoDTO.setOrigemEmissao(OrigemEmissao.AISE);
		// The slip type is derived from the payment form's type value, not fixed to COTA_UNICA.
		geraBoletoDTO.setTipoBoleto(TipoBloqueto.fromValue(formaPagamento.getTipoFormaPagamento().getValue()));
		geraBoletoDTO.setDebitos(debitosBoleto);
		geraBoletoDTO.setExercicio(exercicio);
		geraBoletoDTO.setImpressaoCarne(Boolean.TRUE);

		// Only the first slip of the returned list is used; an empty list yields Optional.empty
		// and the item is filtered.
		return geraBoletoService
				.geraBoleto(geraBoletoDTO, formaPagamento.getId(), Boolean.FALSE, parametrosAcrescimos).stream()
				.findFirst();
	}

}
