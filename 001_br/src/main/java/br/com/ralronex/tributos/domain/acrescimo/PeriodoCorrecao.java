package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * How often a correction index has a value: one per day, month or year. The correction walks the
 * debt's period in steps of this length.
 */
@Getter
public enum PeriodoCorrecao implements EnumConverter<PeriodoCorrecao, String> {
	DIARIO("D", "Diário"),
	MENSAL("M", "Mensal"),
	ANUAL("A", "Anual");

	public static final EnumValues<PeriodoCorrecao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(PeriodoCorrecao.class);

	private final String codigo;
	private final String descricao;

	PeriodoCorrecao(final String codigo, final String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	@JsonCreator
	public static PeriodoCorrecao fromValue(final String codigo) {
		return ENUM_VALUES.getEnum(codigo);
	}

	@JsonValue
	@Override
	public String getValue() {
		return this.codigo;
	}
}
