/*
 * Maps the open and closed states of a payment batch to one-letter codes. getValue gives the code
 * that Jackson writes, and fromValue, the Jackson creator, turns a code back into a constant
 * through the ENUM_VALUES lookup.
 */
package br.com.ralronex.tributos.domain.pagamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SituacaoPagamentoLote implements EnumConverter<SituacaoPagamentoLote, String> {

	/**
	 * The one-letter codes are what getValue stores in situacaoLote and serializes.
	 */
	ABERTO("A", "Aberto"), FECHADO("F", "Fechado");

	private final String codigo;

	private final String descricao;

	/**
	 * Enum constants are built before this static field, so every codigo is already set when the
	 * map is made.
	 */
	public static final EnumValues<SituacaoPagamentoLote, String> ENUM_VALUES = EnumUtils
			.getEnumValuesMap(SituacaoPagamentoLote.class);

	SituacaoPagamentoLote(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	/**
	 * What comes back for an unknown or null code is decided by EnumValues.getEnum.
	 */
	@JsonCreator
	public static SituacaoPagamentoLote fromValue(final String indice) {
		return ENUM_VALUES.getEnum(indice);
	}

	@Override
	@JsonValue
	public String getValue() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}
}
