package br.com.ralronex.tributos.service.acrescimo.calculo.juros;

import java.time.LocalDate;

/**
 * Regra de contagem dos juros de mora (TipoJuros): quantas vezes a taxa de juros mora incide
 * entre o vencimento e o pagamento (meses ou dias, conforme a regra).
 */
public interface CalculoJuros {

	Long calculaAliquota(LocalDate dataVencimento, LocalDate dataPagamento);

}
