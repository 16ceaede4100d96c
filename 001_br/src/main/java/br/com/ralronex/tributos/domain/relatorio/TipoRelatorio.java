/*
 * Enum of report types, each with a one-letter code and a display description. fromValue maps a
 * code back to its constant through a lookup table built once from all constants.
 */
package br.com.ralronex.tributos.domain.relatorio;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

public enum TipoRelatorio implements EnumConverter<TipoRelatorio, String> {

	SISTEMA("S","Sistema"),
	USUARIO("U","Usuário");

	private final String tipo;
	private final String descricao;

	/**
	 * Enum constants are created before static fields, so this initializer sees every constant
	 * when it builds the table.
	 */
	private static final EnumValues<TipoRelatorio, String> VALUES = EnumUtils.getEnumValuesMap(TipoRelatorio.class);

	TipoRelatorio(String tipo, String descricao) {
		this.tipo = tipo;
		this.descricao = descricao;
	}

	public String getTipo() {
		return tipo;
	}

	public static TipoRelatorio fromValue(String value) {
		return VALUES.getEnum(value);
	}

	@Override
	public String getValue() {
		return tipo;
	}

	public String getDescricao() {
		return descricao;
	}
	
}
