/*
 * Spring component, active only under the "applicationtest" profile, that at startup loads the
 * debt records of one roll, builds an increment-calculation request for each record, runs the
 * calculation in parallel and checks the computed amounts against the amounts stored on the roll.
 * run reads two command-line options and calls testaCalculaAcrescimos only when both are present
 * and non-empty. testaCalculaAcrescimos builds the requests with getListaAcrescimoDTO, pairs them
 * by index with the roll records and hands each pair to comparaValores, which logs every mismatch.
 * The counters are AtomicLong because the parallel stream updates them from several threads.
 */
package br.com.ralronex.tributos;

import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.RolDividaTributoDTO;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.repository.RolRepository;
import br.com.ralronex.tributos.service.FormaPagamentoService;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationtest")
public class CalculoAcrescimoRolComponent implements ApplicationRunner {
	private static final Logger LOG = LoggerFactory.getLogger(CalculoAcrescimoRolComponent.class);
	/**
	 * Padded to 24 characters, the width of VALORES_STRING's output (10 + 4 + 10), so OK cells and
	 * mismatch cells line up in the log.
	 */
	private static final String OK_STRING = String.format("%24s", "OK");
	private static final String VALORES_STRING = "%10.2f <> %10.2f";

	private final CalculoAcrescimoService calculoAcrescimoService;
	private final FormaPagamentoService formaPagamentoService;
	private final RolRepository rolRepository;

	@Autowired
	public CalculoAcrescimoRolComponent(
			final CalculoAcrescimoService calculoAcrescimoService,
			final FormaPagamentoService formaPagamentoService,
			final RolRepository rolRepository) {
		this.calculoAcrescimoService = calculoAcrescimoService;
		this.formaPagamentoService = formaPagamentoService;
		this.rolRepository = rolRepository;
	}

	public void testaCalculaAcrescimos(Long idRol, LocalDate dataReferencia) {
		// One default payment form is looked up once, and its id is copied into every request.
		FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
		LOG.info("Carregando ROL");
		List<RolDividaTributoDTO> listaRol = rolRepository.findRolDividaTributo(idRol);
		LOG.info("Criando lista de acrescimos");
		List<AcrescimoDTO> listaAcrescimos = getListaAcrescimoDTO(dataReferencia, formaPagamento, listaRol);
		
		List<Pair<RolDividaTributoDTO, AcrescimoDTO>> listaRolAcrescimos = new ArrayList<>();
		// Pairing by index relies on getListaAcrescimoDTO returning exactly one request per roll
		// record, in the same order.
		for (int i = 0; i < listaRol.size(); i++) {
			listaRolAcrescimos.add(ImmutablePair.of(listaRol.get(i), listaAcrescimos.get(i)));
		}

		// Integer division: with 1000 items this is 10, so progress is logged at items 10, 20, …
		// as 1%, 2%, ….
		int umPorcento = listaRolAcrescimos.size() / 100;

		StopWatch stopWatch = StopWatch.createStarted();

		AtomicLong contador = new AtomicLong(0);
		AtomicLong inconsistencias = new AtomicLong(0);

		try {
			listaRolAcrescimos
					.parallelStream()
					.forEach(pair -> {
						AcrescimoDTO registroAcrescimo = pair.getRight();
						RolDividaTributoDTO registroRol = pair.getLeft();
						// The return value is ignored; comparaValores reads the amounts from the
						// same request object that was passed in here.
						calculoAcrescimoService.calculaAcrescimos(registroAcrescimo, Optional.empty());
						// This is the order in which items finish across threads, not the item's
						// list position, and it only labels the error line.
						Long processados = contador.incrementAndGet();
						if (comparaValores(processados, registroAcrescimo, registroRol)) {
							inconsistencias.incrementAndGet();
						}
						// Progresso só é registrado quando há ao menos 100 itens
						if (umPorcento > 0 && processados % umPorcento == 0) {
							LOG.info("{}%", processados / umPorcento);
						}
					});

		} catch (RuntimeException re) {
			// Any runtime failure in a worker ends the stream and is rethrown with only its
			// message, so the timing and summary lines are not logged.
			throw new CalculoAcrescimoRolException(re.getMessage());
		}

		stopWatch.stop();
		LOG.info("Tempo gasto: {} ", stopWatch);
		LOG.info("* Total de items: {}", listaRolAcrescimos.size());
		LOG.info("* Total de inconsistências: {}", inconsistencias.get());
	}

	/**
	 * Returns TRUE and logs one error line when any of the four amounts differs. For example, a
	 * stored value of 100.00 against a computed 101.50 fills the valor cell with "    100.00 <>
	 * 101.50". Cells that match keep OK_STRING.
	 */
	private Boolean comparaValores(Long index, AcrescimoDTO dto, RolDividaTributoDTO rol) {
		String textValor = OK_STRING;
		String textValorJuros = OK_STRING;
		String textValorMulta = OK_STRING;
		String textValorCorrecao = OK_STRING;

		if (rol.getValorAtualizado().compareTo(dto.getValor()) != 0) {
			textValor = String.format(VALORES_STRING, rol.getValorAtualizado(), dto.getValor());
		}
		if (rol.getValorJuros().compareTo(dto.getValorJuros()) != 0) {
			textValorJuros = String.format(VALORES_STRING,
					rol.getValorJuros(), dto.getValorJuros());
		}
		if (rol.getValorMulta().compareTo(dto.getValorMulta()) != 0) {
			textValorMulta = String.format(VALORES_STRING, rol.getValorMulta(), dto.getValorMulta());
		}
		if (rol.getValorCorrecao().compareTo(dto.getValorCorrecao()) != 0) {
			textValorCorrecao = String.format(VALORES_STRING, rol.getValorCorrecao(), dto.getValorCorrecao());
		}
		// All four cells still OK means the record agrees, so nothing is logged.
		if (textValor.equals(OK_STRING) &&
				textValorJuros.equals(OK_STRING) &&
				textValorMulta.equals(OK_STRING) &&
				textValorCorrecao.equals(OK_STRING)) {
			return Boolean.FALSE;
		}
		String info = String.format(
				"[%7d][idDebito:%10d, parcela:%3d, tributo:%3s] valor:%s - valorCorrecao:%s - valorMulta:%s - valorJuros:%s",
				index, rol.getIdDebito(), rol.getParcela(),  rol.getTributo(), textValor, textValorCorrecao, textValorMulta, textValorJuros);
		LOG.error(info);

		return Boolean.TRUE;
	}

	/**
	 * Builds one request per roll record, in list order. The date and payment form are shared by
	 * all requests, and the record's own fields are copied. Only the base valor is copied, not the
	 * stored correction, fine or interest, since those are what the calculation must reproduce.
	 */
	private List<AcrescimoDTO> getListaAcrescimoDTO(
			LocalDate dataReferencia, FormaPagamento formaPagamento, List<RolDividaTributoDTO> listaRol) {
		List<AcrescimoDTO> result = new ArrayList<>();
		listaRol.forEach(rol -> {
			AcrescimoDTO dto = new AcrescimoDTO();
			dto.setEntidade(rol.getEntidade());
			dto.setExercicio(rol.getExercicio());
			dto.setDataReferencia(dataReferencia);
			dto.setDataLancamento(rol.getDataLancamento());
			dto.setDataVencimento(rol.getDataVencimento());
			dto.setFormaCorrecao(rol.getFormaCorrecao());
			dto.setFormaPagamento(formaPagamento.getId());
			// The stored legal-situation number is converted to the enum through fromValue.
			dto.setSituacaoLegal(SituacaoLegal.fromValue(rol.getSituacaoLegal().intValue()));
			dto.setParcelado(rol.getParcelado());
			dto.setTributo(rol.getTributo());
			DividaDTO dividaDTO = new DividaDTO();
			dividaDTO.setDivida(rol.getDivida());
			dto.setDivida(dividaDTO);
			dto.setValor(rol.getValor());
			result.add(dto);
		});

		return result;
	}

	@Override
	public void run(ApplicationArguments args) {
		// getOptionValues returns null when the option is absent, which the checks below handle;
		// only the first value of each option is used.
		List<String> idRolValues = args.getOptionValues("calculo.acrescimo.idrol");
		List<String> dataReferenciaValues = args.getOptionValues("calculo.acrescimo.data-referencia");
		String idRolString = idRolValues == null || idRolValues.isEmpty() ? null : idRolValues.get(0);
		String dataReferenciaString = dataReferenciaValues == null || dataReferenciaValues.isEmpty()
				? null : dataReferenciaValues.get(0);

		if (Objects.nonNull(idRolString) && Objects.nonNull(dataReferenciaString) &&
				!idRolString.isEmpty() && !dataReferenciaString.isEmpty()) {
			// Long.valueOf and LocalDate.parse (ISO format, e.g. 2024-01-31) throw on malformed
			// input, which aborts the run.
			Long idRol = Long.valueOf(idRolString);
			LocalDate dataReferencia = LocalDate.parse(dataReferenciaString);
			LOG.info("Iniciando testes do Calculo de Acrescimos...");
			LOG.info("* idRol: {}", idRolString);
			LOG.info("* dataReferência: {}", dataReferenciaString);

			testaCalculaAcrescimos(idRol, dataReferencia);

			LOG.info("Finalizado testes do CalculaAcrescimos.");
		}

	}
}
