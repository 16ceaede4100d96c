package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Mês ou fração: a fração de mês de atraso conta como mês inteiro. Vencimento em 10/01 e
 * pagamento em 11/01 dão 1 mês; pagamento em 11/02 dá 2.
 */
public class CalculoJurosMesIncompleto implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		final long mesesCompletos = ChronoUnit.MONTHS.between(dataVencimento, dataPagamento);
		return dataVencimento.plusMonths(mesesCompletos).isBefore(dataPagamento) ? mesesCompletos + 1 : mesesCompletos;
	}

}
