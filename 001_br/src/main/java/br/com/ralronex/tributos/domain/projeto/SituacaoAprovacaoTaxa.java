package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Approval of an exemption or remission asked for one of the project's charges (fee, permit, ISS, occupancy).
 * The one-letter code is what is stored.
 */
public enum SituacaoAprovacaoTaxa implements EnumConverter<SituacaoAprovacaoTaxa, String> {

	PENDENTE("P", "Pendente"),
	APROVADO("A", "Aprovado"),
	REPROVADO("R", "Reprovado");

	private final String codigo;

	private final String descricao;

	public static final EnumValues<SituacaoAprovacaoTaxa, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoAprovacaoTaxa.class);

	SituacaoAprovacaoTaxa(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	@JsonCreator
	public static SituacaoAprovacaoTaxa fromValue(String codigo) {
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
