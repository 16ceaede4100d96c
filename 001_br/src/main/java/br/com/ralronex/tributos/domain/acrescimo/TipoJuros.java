/*
 * Maps each interest rule to a one-letter code, a label and the CalculoJuros strategy that
 * computes it, so code holding a TipoJuros can call getCalculoJuros() to get the matching
 * computation. JSON writes and reads the code through getValue and fromValue.
 */
package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJuros;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosAposVencimento;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosDiario;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosMesCompleto;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosMesCorrido;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosMesIncompleto;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosProximoMes;
import br.com.ralronex.tributos.service.acrescimo.calculo.juros.CalculoJurosUnicoNaParcela;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

@Getter
public enum TipoJuros implements EnumConverter<TipoJuros, String> {
	MES_COMPLETO("C", "Mês Completo", new CalculoJurosMesCompleto()),
	MES_INCOMPLETO("I", "Mês Incompleto", new CalculoJurosMesIncompleto()),
	PROXIMO_MES("P", "Próximo Mês", new CalculoJurosProximoMes()),
	DIARIO("F", "Diário", new CalculoJurosDiario()),
	MES_CORRIDO("M", "Mês Corrido", new CalculoJurosMesCorrido()),
	APOS_VENCIMENTO("A", "Após Vencimento", new CalculoJurosAposVencimento()),
	UNICO_NA_PARCELA("U", "Único na Parcela", new CalculoJurosUnicoNaParcela());

	public static final EnumValues<TipoJuros, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoJuros.class);

	private final String codigo;
	private final String descricao;
	/**
	 * Each strategy is created once when the enum loads and the same instance is returned to every
	 * caller, so any state it keeps is shared by all calculations using that constant.
	 */
	private final CalculoJuros calculoJuros;

	TipoJuros(final String codigo, final String descricao, final CalculoJuros calculoJuros) {
		this.codigo = codigo;
		this.descricao = descricao;
		this.calculoJuros = calculoJuros;
	}

	/**
	 * Looks the code up in ENUM_VALUES, for example "C" gives MES_COMPLETO; the letters do not
	 * always match the label's initial, as DIARIO uses "F".
	 */
	@JsonCreator
	public static TipoJuros fromValue(final String codigo) {
		return ENUM_VALUES.getEnum(codigo);
	}

	/**
	 * Serialising the code keeps JSON in the same form fromValue reads, so values round-trip.
	 */
	@JsonValue
	@Override
	public String getValue() {
		return this.codigo;
	}

}
