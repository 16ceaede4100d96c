package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How the project's owner (pessoa) is bound to the registered property the project is for.
 * The one-letter code is what is stored.
 */
public enum TipoVinculoProjeto implements EnumConverter<TipoVinculoProjeto, String> {

	PROPRIETARIO("P", "Proprietário"),
	POSSUIDOR("O", "Possuidor"),
	COMPROMISSARIO("C", "Compromissário comprador");

	private final String codigo;

	private final String descricao;

	public static final EnumValues<TipoVinculoProjeto, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoVinculoProjeto.class);

	TipoVinculoProjeto(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	@JsonCreator
	public static TipoVinculoProjeto fromValue(String codigo) {
		return ENUM_VALUES.getEnum(codigo);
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
