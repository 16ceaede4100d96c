package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Meses corridos de 30 dias: cada 30 dias corridos de atraso contam um mês. Vencimento em 10/01 e
 * pagamento em 09/02 (30 dias) dão 1 mês; 59 dias ainda dão 1.
 */
public class CalculoJurosMesCorrido implements CalculoJuros {

	private static final long DIAS_MES = 30L;

	@Override
	public Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento) {
		if (!dataPagamento.isAfter(dataVencimento)) {
			return 0L;
		}
		return ChronoUnit.DAYS.between(dataVencimento, dataPagamento) / DIAS_MES;
	}

}
