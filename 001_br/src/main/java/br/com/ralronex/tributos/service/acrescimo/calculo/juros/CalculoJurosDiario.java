package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Juros diários: a taxa incide uma vez por dia corrido de atraso.
 */
public class CalculoJurosDiario implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		return ChronoUnit.DAYS.between(dataVencimento, dataPagamento);
	}

}
