package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

/**
 * Os juros incidem logo após o vencimento: o mês do vencimento conta assim que a parcela vence e
 * cada virada de mês soma outro. Vencimento em 10/01 e pagamento em 11/01 dão 1 mês; pagamento em
 * 01/02 dá 2.
 */
public class CalculoJurosAposVencimento implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		return ChronoUnit.MONTHS.between(YearMonth.from(dataVencimento), YearMonth.from(dataPagamento)) + 1;
	}

}
