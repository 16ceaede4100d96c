/*
 * Batch types, each with a one-letter code and a label; JSON and the lookup map use the code.
 */
package br.com.ralronex.tributos.domain.pagamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TipoPagamentoLote implements EnumConverter<TipoPagamentoLote, String> {

	ARQUIVO("A", "Arquivo"), MANUAL("M", "Manual"), PIX("P", "Pix");

	private final String codigo;

	private final String descricao;

	/**
	 * Declared after the constants, so the map is built once they all exist.
	 */
	public static final EnumValues<TipoPagamentoLote, String> ENUM_VALUES = EnumUtils
			.getEnumValuesMap(TipoPagamentoLote.class);

	TipoPagamentoLote(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	@JsonCreator
	public static TipoPagamentoLote fromValue(final String indice) {
		// Resolves a code to its constant through ENUM_VALUES; for example, "P" gives PIX.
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
