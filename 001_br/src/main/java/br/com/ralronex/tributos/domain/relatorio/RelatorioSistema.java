package br.com.ralronex.tributos.domain.relatorio;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * System reports (tipo SISTEMA) the program prints by default, with their number in the report
 * catalogue. The module parameters can name another report instead.
 */
@Getter
@AllArgsConstructor
public enum RelatorioSistema {

	CADASTRO_IMOBILIARIO_COMPLETO(1, "Espelho do cadastro imobiliário completo"),
	CADASTRO_MOBILIARIO_COMPLETO(2, "Espelho do cadastro mobiliário completo");

	private final Integer id;

	private final String descricao;
}
