package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Conta só os meses completos de atraso: vencimento em 10/01 e pagamento em 09/03 dão 1 mês.
 */
public class CalculoJurosMesCompleto implements CalculoJuros {

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		return ChronoUnit.MONTHS.between(dataVencimento, dataPagamento);
	}

}
