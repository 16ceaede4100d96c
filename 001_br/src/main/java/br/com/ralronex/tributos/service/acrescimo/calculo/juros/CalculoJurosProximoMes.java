package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

/**
 * Os juros incidem a partir do primeiro dia do mês seguinte ao vencimento, um mês a cada virada
 * de mês: vencimento em 10/01 e pagamento em 31/01 não dão juros; pagamento em 01/02 dá 1 mês e
 * em 15/03 dá 2.
 */
public class CalculoJurosProximoMes implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		return ChronoUnit.MONTHS.between(YearMonth.from(dataVencimento), YearMonth.from(dataPagamento));
	}

}
