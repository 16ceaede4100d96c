/*
 * Interest calculation whose calculaAliquota ignores both dates and always returns 1, even when
 * they are null.
 */
package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;

public class CalculoJurosUnicoNaParcela implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		return 1L;
	}

}
