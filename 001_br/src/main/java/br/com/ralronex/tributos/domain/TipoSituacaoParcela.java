/*
 * Lists the situations an instalment can be in, each with a label, a stable numeric code used for
 * JSON and lookup, and a group letter, "A" for still owed and "B" otherwise. fromValue and
 * fromTipo resolve constants by scanning all values, and isAberto tests the group.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

public enum TipoSituacaoParcela implements EnumConverter<TipoSituacaoParcela, Long> {
	ABERTO("Aberto/Devedor", 1L, "A"),
	PAGO("Pago", 2L, "B"),
	REPARCELADO("Reparcelado", 3L, "B"),
	PRESCRITO("Prescrito", 4L, "B"),
	RESTITUIDO("Restituido", 5L, "B"),
	ISENTO("Isento", 6L, "B"),
	CANCELADO("Cancelado", 7L, "B"),
	REMIDO("Remido", 8L, "B"),
	CONTENCIOSO("Contencioso", 9L, "B"),
	IMPUGNADO("Impugnado", 10L, "B"),
	ISENTO_ORIGEM("Isento de Origem", 11L, "B"),
	SEM_MOVIMENTACAO("Sem Movimentação", 12L, "B"),
	ENGLOBADO("Englobado", 13L, "B"),
	ARQUIVADO("Arquivado", 14L, "B"),
	SUSPENSO("Suspenso", 15L, "B"),
	ANISTIADO("Anistiado", 16L, "B"),
	AGUARDANDO_REPASSE_JUDICIAL("Aguardando Repasse Judicial", 17L, "B"),
	EXCLUSAO_LOGICA("Exclusão lógica", 18L, "B"),
	CONVERSAO("Conversão", 19L, "B"),
	LEILOADO("Leiloado", 20L, "B"),
	TRANSFERIDO_CADASTRO("Transferido para outro Cadastro", 21L, "B"),
	RECURSO_ADMINISTRATIVO("Recurso Administrativo", 22L, "A"),
	SUBJUDICE("Sub-Júdice", 23L, "A"),
	DIVIDA_SUSPENSA("Divida Suspensa", 24L, "A"),
	REPARCELAMENTO_CANCELADO("Reparcelamento Cancelado", 25L, "B"),
	DACAO_EM_PAGAMENTO("Dação em Pagamento da Dívida Ativa", 26L, "B"),
	INSCRITO_DIVIDA_ATIVA("Inscrito em Dívida Ativa", 27L, "B"),
	PARCELADO("Parcelado", 28L, "B"),
	PARCELAMENTO_CANCELADO("Parcelamento Cancelado", 29L, "B"),
	REPARCELAMENTO_CANCELADO_DESFEITO("Reparcelamento Cancelado Desfeito", 30L, "B"),
	PARCELAMENTO_CANCELADO_DESFEITO("Parcelamento Cancelado Desfeito", 31L, "B"),
	ESTORNADO("Estornado", 32L, "B"),
	PAGO_TOTEM("Pago Totem", 33L, "B"),
	PAGO_POR_ESTORNO_REPARCELAMENTO("Pago por Estorno de Reparcelamento", 34L, "B"),
	PAGO_POR_PAGAMENTO_NEGOCIADO("Pago por Pagamento Negociado", 35L, "B"),
	PAGO_POR_PIX("Pago via WebHook Pix", 36L, "B");

	/**
	 * Lookup map built from every constant at class initialisation; fromValue below scans values()
	 * instead of using it.
	 */
	public static final EnumValues<TipoSituacaoParcela, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoSituacaoParcela.class);

	private final Long codigo;
	private final String descricao;

	/**
	 * The group letter; many constants share one value, so it does not identify a constant.
	 */
	private String tipo;

	TipoSituacaoParcela(final String descricao, final Long codigo, final String tipo) {
		this.descricao = descricao;
		this.codigo = codigo;
		this.tipo = tipo;
	}

	/**
	 * Linear scan by numeric code, for example 2 gives PAGO; an unknown or null code matches
	 * nothing and throws RecordNotFoundException, whose message shows the code.
	 */
	@JsonCreator
	public static TipoSituacaoParcela fromValue(final Long codigo) {
		return Stream.of(values())
				.filter(t -> t.getValue().equals(codigo))
				.findFirst()
				.orElseThrow(() -> new RecordNotFoundException(String.format("O TipoSituacaoParcela '%d' não existe.", codigo)));
	}

	/**
	 * Returns the first constant in declaration order with the given group, so "A" always yields
	 * ABERTO and "B" yields PAGO, never the others in the group; any other letter or null throws
	 * RecordNotFoundException.
	 */
	@JsonCreator
	public static TipoSituacaoParcela fromTipo(final String tipo) {
		return Stream.of(values())
				.filter(t -> t.getTipo().equals(tipo))
				.findFirst()
				.orElseThrow(() -> new RecordNotFoundException(String.format("O tipo da situação da parcela '%s' não existe.", tipo)));
	}

	/**
	 * True for exactly four constants: ABERTO, RECURSO_ADMINISTRATIVO, SUBJUDICE and
	 * DIVIDA_SUSPENSA.
	 */
	public boolean isAberto() {
		return this.tipo.equals("A");
	}

	/**
	 * Serialised as the numeric code, which fromValue accepts back, so values round-trip through
	 * JSON.
	 */
	@JsonValue
	@Override
	public Long getValue() {
		return this.codigo;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public String getTipo() {
		return this.tipo;
	}

}
