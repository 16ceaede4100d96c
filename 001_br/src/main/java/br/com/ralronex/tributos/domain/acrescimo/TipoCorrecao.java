/*
 * Names the kinds of monetary correction, each a one-letter code with a label; JSON uses the code
 * in both directions, through getValue on output and fromValue on input.
 */
package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

@Getter
public enum TipoCorrecao implements EnumConverter<TipoCorrecao, String> {
	DATA_VENCIMENTO("V", "Data de Vencimento"),
	DATA_LANCAMENTO("L", "Data de Lançamento"),
	INDICE_MENSAL_ACUMULADO("I", "Índice Mensal Acumulado");

	public static final EnumValues<TipoCorrecao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoCorrecao.class);

	private final String codigo;
	private final String descricao;

	TipoCorrecao(final String codigo, final String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	/**
	 * Resolves a code through the ENUM_VALUES map built from all constants, for example "L" gives
	 * DATA_LANCAMENTO.
	 */
	@JsonCreator
	public static TipoCorrecao fromValue(final String codigo) {
		return ENUM_VALUES.getEnum(codigo);
	}

	/**
	 * The letter, not the constant name, is what gets written, so stored or sent values must use
	 * "V", "L" or "I".
	 */
	@JsonValue
	@Override
	public String getValue() {
		return this.codigo;
	}

}
