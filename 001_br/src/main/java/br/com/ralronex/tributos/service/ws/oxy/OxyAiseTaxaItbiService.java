/*
 * Computes the fee revenues for a manual ITBI debit: geraReceitaDasTaxas loads the ParametroItbi
 * linked to the given ImobiliarioItbi and rejects a debit whose divida differs from the
 * parameter's. If the parameter uses a calculation formula, the divida is resolved for the current
 * principal entity and the debit's exercicio, and its CalculoTributo rules are run through
 * CalculoTributoExecucaoService, restricted to the debit's cadastro. Any calculation inconsistency
 * aborts the call. Otherwise each result becomes a DebitoManualTributoDTO, and tributos the
 * request already contains are dropped.
 */
package br.com.ralronex.tributos.service.ws.oxy;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.calculo.dto.CadastroCalculoRoot;
import br.com.ralronex.tributos.calculo.dto.InconsistenciaCalculoDTO;
import br.com.ralronex.tributos.calculo.service.CalculoTributoExecucaoService;
import br.com.ralronex.tributos.calculo.service.CalculoTributoService;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.domain.ParametroItbi;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.DividaService;
import br.com.ralronex.tributos.service.ImobiliarioItbiService;
import br.com.ralronex.tributos.service.exception.ImobiliarioItbiException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OxyAiseTaxaItbiService {

	private final ImobiliarioItbiService imobiliarioItbiService;
	private final CalculoTributoService calculoTributoService;
	private final DividaService dividaService;
	private final CalculoTributoExecucaoService calculoTributoExecucaoService;
	private final ContextService contextService;

	/**
	 * Lookup failures surface as NOT_FOUND exceptions and a divida mismatch as CONFLICT, both
	 * before any calculation runs.
	 */
	public List<DebitoManualTributoDTO> geraReceitaDasTaxas(DebitoManualDTO debitoRequest, Long idImobiliarioItbi) {
		ParametroItbi parametroItbi = findParametroItbiRequired(idImobiliarioItbi);

		lancaErroSeDividaDiferente(debitoRequest, parametroItbi);

		// When the parameter does not use a formula, nothing is calculated and the caller gets an
		// empty list instead of an error.
		return parametroItbi.getUtilizaFormulaCalculo() ? criaReceitas(debitoRequest, parametroItbi) : Collections.emptyList();
	}

	private List<DebitoManualTributoDTO> criaReceitas(DebitoManualDTO debitoRequest, ParametroItbi parametroItbi) {
		List<CadastroCalculoRoot> calculoRoots = calcula(debitoRequest, parametroItbi);
		// Validation runs over all roots before any DTO is built, so a single inconsistency yields
		// no revenues at all rather than a partial list.
		lancaErroSeTiverInconsistencias(calculoRoots);
		List<DebitoManualTributoDTO> tributosGerados = geraReceitas(calculoRoots);
		return filtraTributosQueTemNoDebito(debitoRequest, tributosGerados);
	}

	private List<CadastroCalculoRoot> calcula(DebitoManualDTO debito, ParametroItbi parametroItbi) {
		Divida divida = findDividaRequired(debito, parametroItbi);
		List<CalculoTributo> calculoTributos = findCalculoTributosByDividaAndExercicio(debito, divida);
		Long exercicio = debito.getExercicio();
		LocalDate referencia = debito.getDataLancamento();
		// The filter narrows the calculation to the debit's own cadastro; for example, tipo value
		// 1 and cadastro 123 give "cadastrogeral.tipocadastro = 1 and cadastrogeral.cadastrogeral
		// = 123".
		String filtro = String.format("cadastrogeral.tipocadastro = %s and cadastrogeral.cadastrogeral = %s",
				debito.getTipoCadastro().getValue(), debito.getCadastroGeral());

		// The debit's exercicio and launch date become the calculation year and reference date.
		return calculoTributoExecucaoService.calcular(calculoTributos, exercicio, filtro, false, referencia);
	}

	private void lancaErroSeTiverInconsistencias(List<CadastroCalculoRoot> calculoRoots) {
		for (CadastroCalculoRoot root : calculoRoots) {
			List<InconsistenciaCalculoDTO> inconsistencias = root.getInconsistencias();
			// The exception is thrown at the first root that has inconsistencies, so later roots
			// are not inspected.
			if (!inconsistencias.isEmpty()) {
				// Each inconsistency is rendered as tributo:message and joined with commas, e.g.
				// two entries give "A:msg1,B:msg2".
				String messagesInconsistencias = inconsistencias.stream()
						.map(inconsistencia -> String.format("%s:%s", inconsistencia.getTributo(), inconsistencia.getMessage()))
						.collect(Collectors.joining(","));
				throw new EloValidationException(String.format(
						"Erro ao realizar o cálculo da taxa de ITBI [ CadastroCalculoRoot = id: %s - tipoCadastro: %s - cadastroGeral: %s ]. Inconsistências: %s",
						root.getId(), root.getTipoCadastro(), root.getCadastroGeral(), messagesInconsistencias));
			}
		}
	}

	private List<DebitoManualTributoDTO> geraReceitas(List<CadastroCalculoRoot> calculoRoots) {
		return calculoRoots.stream().map(this::geraReceita).flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Produces one DTO per resultado entry of the root. An empty resultado yields an empty list.
	 * The discount is always zero.
	 */
	private List<DebitoManualTributoDTO> geraReceita(CadastroCalculoRoot root) {
		List<DebitoManualTributoDTO> tributos = new ArrayList<>();
		root.getResultado()
				.forEach((calculoTributo, resultadoDTO) -> {
					DebitoManualTributoDTO tributo = new DebitoManualTributoDTO();
					tributo.setTributo(calculoTributo.getTributo().getTributo());
					// The value passes through double before becoming a BigDecimal, so its
					// precision is limited to what a double holds; the base value at the next step
					// follows the same path.
					tributo.setValorTributo(BigDecimal.valueOf(resultadoDTO.getValor().doubleValue()));
					tributo.setValorDesconto(BigDecimal.ZERO);
					tributo.setValorBaseCalculo(BigDecimal.valueOf(resultadoDTO.getValorBase().doubleValue()));
					tributos.add(tributo);
				});
		return tributos;
	}

	private List<DebitoManualTributoDTO> filtraTributosQueTemNoDebito(DebitoManualDTO debitoManual, List<DebitoManualTributoDTO> tributosGerados) {
		// Only the tributo codes matter here; values of the request's own tributos are not
		// compared.
		List<String> tributosInclusoNoDebitoSigla = debitoManual.getTributos().stream()
				.map(DebitoManualTributoDTO::getTributo)
				.collect(Collectors.toList());
		// Generated tributos whose code already appears in the request are removed, and distinct()
		// then drops repeats according to the DTO's equals.
		return tributosGerados.stream().filter(tributo -> !tributosInclusoNoDebitoSigla.contains(tributo.getTributo()))
				.distinct().collect(Collectors.toList());
	}

	private void lancaErroSeDividaDiferente(DebitoManualDTO debitoManual, ParametroItbi parametroItbi) {
		// Equality is checked with equals on the debit's divida against the parameter's divida.
		if (!debitoManual.getDivida().equals(parametroItbi.getDivida())) {
			throw new RestException(HttpStatus.CONFLICT,
					String.format("Divida do Debito diferente do Parâmetro de ITBI. Dívida do débito:  %s, Divida do Parâmetro: %s",
							debitoManual.getDivida(), parametroItbi.getDivida()));
		}
	}

	private List<CalculoTributo> findCalculoTributosByDividaAndExercicio(DebitoManualDTO debitoRequest, Divida divida) {
		// The single resolved divida is wrapped in a list because the lookup accepts several
		// dividas.
		return calculoTributoService.findByDividasAndExercicio(Collections.singletonList(divida), (debitoRequest.getExercicio()));
	}

	private ParametroItbi findParametroItbiRequired(Long idImobiliarioItbi) {
		ImobiliarioItbi imobiliarioItbi = findImobiliarioItbiRequired(idImobiliarioItbi);
		ParametroItbi parametroItbi = imobiliarioItbi.getParametroItbi();
		if (parametroItbi == null) {
			throw new RestException(HttpStatus.NOT_FOUND,
					String.format("Não foi encontrado ParametroItbi vinculado ao ImobiliarioITBI com o id %s. Não será possível prosseguir", idImobiliarioItbi));
		}
		return parametroItbi;
	}

	private ImobiliarioItbi findImobiliarioItbiRequired(Long id) {
		ImobiliarioItbi imobiliarioItbi = imobiliarioItbiService.findOne(id);
		if (imobiliarioItbi == null) {
			throw new ImobiliarioItbiException(HttpStatus.NOT_FOUND,
					String.format("Não foi encontrado ImobiliarioItbi com o id %s. Não será possível prosseguir", id));
		}
		return imobiliarioItbi;
	}

	private Divida findDividaRequired(DebitoManualDTO debitoRequest, ParametroItbi parametroItbi) {
		// The entity comes from the request context rather than the debit, so the same debit can
		// resolve to different dividas under different principal entities.
		Long entidade = contextService.getEntidadePrincipal();
		Long exercicio = debitoRequest.getExercicio();
		// These locals feed only the error message; the lookup itself reads the same values again.
		Long divida = parametroItbi.getDivida();
		Long idParametro = parametroItbi.getId();

		return dividaService.findByEntidadeAndExercicioAndDivida(entidade, debitoRequest.getExercicio(), parametroItbi.getDivida())
				.orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND, String.format("Não foi encontrado dívida parametrizada no parametro do itbi [id: %s], divida [entidade: %d, exercicio: %d e guiarecolhimento: %d]",
																						 idParametro, entidade, exercicio, divida)));
	}
}
