package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.tributos.domain.MudancaMonetaria;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Correction of one step of a debt's period under an index, by the index's FormaCalculo.
 */
@FunctionalInterface
public interface CalculoCorrecao {

	/**
	 * @param valor               base of the step
	 * @param dataBase            start of the step
	 * @param dataPagamento       date the debt is corrected to
	 * @param indiceComposto      index period the step falls in
	 * @param valorIndice         value of the index for the start of the step
	 * @param mudancasMonetarias  currency changes of the entity
	 * @return correction of the step (not the corrected value)
	 */
	BigDecimal calculoValorCorrecao(BigDecimal valor, LocalDate dataBase, LocalDate dataPagamento,
									IndiceComposto indiceComposto, ValorIndice valorIndice,
									List<MudancaMonetaria> mudancasMonetarias);
}
