package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;
import br.com.ralronex.tributos.domain.MudancaMonetaria;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

/**
 * What the values of a correction index mean, and so how a step of the correction is worked out:
 * <ul>
 * <li>PERCENTUAL: the value is the percentage of the period; the correction built so far is part
 * of the next step's base (compound).</li>
 * <li>ACUMULADO: the value is the percentage accumulated from the period up to now; steps are not
 * compounded.</li>
 * <li>VARIACAO: the values are index numbers; one step covers the whole index period and the
 * correction is the variation from the start value to the value at the payment date (or the end
 * of the index period).</li>
 * <li>VALOR_ATUAL: the values are the money value of a unit (UFM, UFIR...); one step covers the
 * whole index period, converting the base into units at the start value and back at the value at
 * the payment date (or the end of the index period), across currency changes.</li>
 * </ul>
 * A step without index value gives no correction.
 */
@Getter
public enum FormaCalculo implements EnumConverter<FormaCalculo, String> {
	PERCENTUAL("P", "Percentual", FormaCalculo::percentual),
	ACUMULADO("A", "Acumulado", FormaCalculo::percentual),
	VARIACAO("V", "Variação", FormaCalculo::variacao),
	VALOR_ATUAL("U", "Valor Atual", FormaCalculo::valorAtual);

	public static final EnumValues<FormaCalculo, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(FormaCalculo.class);

	private final String codigo;
	private final String descricao;
	private final CalculoCorrecao calculoCorrecao;

	FormaCalculo(final String codigo, final String descricao, final CalculoCorrecao calculoCorrecao) {
		this.codigo = codigo;
		this.descricao = descricao;
		this.calculoCorrecao = calculoCorrecao;
	}

	@JsonCreator
	public static FormaCalculo fromValue(final String codigo) {
		return ENUM_VALUES.getEnum(codigo);
	}

	@JsonValue
	@Override
	public String getValue() {
		return this.codigo;
	}

	private static BigDecimal percentual(BigDecimal valor, LocalDate dataBase, LocalDate dataPagamento,
										 IndiceComposto indiceComposto, ValorIndice valorIndice,
										 List<MudancaMonetaria> mudancasMonetarias) {
		if (Objects.isNull(valorIndice) || Objects.isNull(valorIndice.getValor())) {
			return BigDecimal.ZERO;
		}
		return valor.multiply(valorIndice.getValor()).divide(BigDecimal.valueOf(100), MathContext.DECIMAL64);
	}

	private static BigDecimal variacao(BigDecimal valor, LocalDate dataBase, LocalDate dataPagamento,
									   IndiceComposto indiceComposto, ValorIndice valorIndice,
									   List<MudancaMonetaria> mudancasMonetarias) {
		final BigDecimal valorFinal = valorIndiceFinal(dataPagamento, indiceComposto);
		if (Objects.isNull(valorIndice) || Objects.isNull(valorIndice.getValor())
				|| valorIndice.getValor().signum() == 0 || Objects.isNull(valorFinal)) {
			return BigDecimal.ZERO;
		}
		return valor.multiply(valorFinal).divide(valorIndice.getValor(), MathContext.DECIMAL64).subtract(valor);
	}

	private static BigDecimal valorAtual(BigDecimal valor, LocalDate dataBase, LocalDate dataPagamento,
										 IndiceComposto indiceComposto, ValorIndice valorIndice,
										 List<MudancaMonetaria> mudancasMonetarias) {
		final BigDecimal valorFinal = valorIndiceFinal(dataPagamento, indiceComposto);
		if (Objects.isNull(valorIndice) || Objects.isNull(valorIndice.getValor())
				|| valorIndice.getValor().signum() == 0 || Objects.isNull(valorFinal)) {
			return BigDecimal.ZERO;
		}
		// The start value is in the currency of its date; the base is already in today's currency.
		BigDecimal valorInicial = valorIndice.getValor();
		final LocalDate dataFinal = dataFinal(dataPagamento, indiceComposto);
		if (Objects.nonNull(mudancasMonetarias)) {
			for (MudancaMonetaria mudanca : mudancasMonetarias) {
				if (mudanca.getDataMudanca().isAfter(valorIndice.getData())
						&& !mudanca.getDataMudanca().isAfter(dataFinal)
						&& mudanca.getFatorConversao().signum() != 0) {
					valorInicial = valorInicial.divide(mudanca.getFatorConversao(), MathContext.DECIMAL64);
				}
			}
		}
		return valor.multiply(valorFinal).divide(valorInicial, MathContext.DECIMAL64).subtract(valor);
	}

	/**
	 * The payment date, or the end of the index period when it comes first.
	 */
	private static LocalDate dataFinal(LocalDate dataPagamento, IndiceComposto indiceComposto) {
		return Objects.nonNull(indiceComposto.getDataFinal()) && indiceComposto.getDataFinal().isBefore(dataPagamento)
				? indiceComposto.getDataFinal() : dataPagamento;
	}

	/**
	 * Latest value of the index dated up to dataFinal(...); null when there is none.
	 */
	private static BigDecimal valorIndiceFinal(LocalDate dataPagamento, IndiceComposto indiceComposto) {
		final LocalDate dataFinal = dataFinal(dataPagamento, indiceComposto);
		return indiceComposto.getIndiceCorrecao().getValores().stream()
				.filter(valorIndice -> Objects.nonNull(valorIndice.getData()) && !valorIndice.getData().isAfter(dataFinal))
				.max(Comparator.comparing(ValorIndice::getData))
				.map(ValorIndice::getValor)
				.orElse(null);
	}
}
