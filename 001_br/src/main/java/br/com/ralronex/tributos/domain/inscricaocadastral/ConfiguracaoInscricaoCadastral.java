/*
 * Holds the registration number layout as six embedded parts in one row. validaConfiguracao checks
 * the layout, and formatarInscricaoCadastral builds a number from six raw values. Both walk the
 * parts through getPartes, whose fixed order must match the order of the values passed to the
 * formatter. Call validaConfiguracao before formatting: the formatter reads getAtivo on each part
 * and does not guard against a null part.
 */
package br.com.ralronex.tributos.domain.inscricaocadastral;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.Valid;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * How the property registration number (inscrição cadastral) is built: for each part, in the order
 * quadrícula, distrito, setor, quadra, lote, unidade, whether it is used and its width. The
 * configuration is a single row.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribconfiguracaoinscricaocadastral")
public class ConfiguracaoInscricaoCadastral implements EloEntity<Long>, Serializable {

	/**
	 * No generator is declared, so the id must be set before the row is saved.
	 */
	@Id
	private Long id;

	@Valid
	@Embedded
	@AttributeOverrides({
			// Each of the six parts overrides descricao, tamanho and ativo with a column name
			// suffixed by the part. Without these overrides the embedded parts would all map to
			// the same three columns.
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaoquadricula")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanhoquadricula")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativoquadricula"))
	})
	private ConfiguracaoInscricaoCadastralItem quadricula = new ConfiguracaoInscricaoCadastralItem();

	@Valid
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaodistrito")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanhodistrito")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativodistrito"))
	})
	private ConfiguracaoInscricaoCadastralItem distrito = new ConfiguracaoInscricaoCadastralItem();

	@Valid
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaosetor")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanhosetor")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativosetor"))
	})
	private ConfiguracaoInscricaoCadastralItem setor = new ConfiguracaoInscricaoCadastralItem();

	@Valid
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaoquadra")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanhoquadra")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativoquadra"))
	})
	private ConfiguracaoInscricaoCadastralItem quadra = new ConfiguracaoInscricaoCadastralItem();

	@Valid
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaolote")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanholote")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativolote"))
	})
	private ConfiguracaoInscricaoCadastralItem lote = new ConfiguracaoInscricaoCadastralItem();

	@Valid
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "descricao", column = @Column(name = "descricaounidade")),
			@AttributeOverride(name = "tamanho", column = @Column(name = "tamanhounidade")),
			@AttributeOverride(name = "ativo", column = @Column(name = "ativounidade"))
	})
	private ConfiguracaoInscricaoCadastralItem unidade = new ConfiguracaoInscricaoCadastralItem();

	/**
	 * Builds a new fixed-size list on each call. A part set to null shows up as a null element.
	 */
	private List<ConfiguracaoInscricaoCadastralItem> getPartes() {
		return Arrays.asList(quadricula, distrito, setor, quadra, lote, unidade);
	}

	/**
	 * Throws when a part is missing, an active part has no width, or no part is active.
	 */
	public void validaConfiguracao() {
		final List<ConfiguracaoInscricaoCadastralItem> partes = getPartes();
		// A part is invalid when it is null, has no ativo flag, or is active with a width that is
		// null or below 1. An inactive part may have any width. The null checks come first so that
		// unboxing getAtivo never meets null.
		final boolean parteInvalida = partes.stream().anyMatch(parte -> Objects.isNull(parte)
				|| Objects.isNull(parte.getAtivo())
				|| (parte.getAtivo() && (Objects.isNull(parte.getTamanho()) || parte.getTamanho() < 1)));
		// The || evaluates noneMatch only when no part is invalid, so its lambda never sees a null
		// part. A layout with all six parts inactive still fails.
		if (parteInvalida || partes.stream().noneMatch(parte -> Boolean.TRUE.equals(parte.getAtivo()))) {
			throw new EloValidationException("As configurações da Inscrição Cadastral estão inválidas");
		}
	}

	/**
	 * The registration number from its parts: each active part padded with zeros (or cut) to its
	 * width, joined with no separator; inactive parts are left out. A missing value of an active
	 * part counts as empty, so it becomes zeros.
	 */
	public String formatarInscricaoCadastral(String valorQuadricula, String valorDistrito, String valorSetor,
											 String valorQuadra, String valorLote, String valorUnidade) {
		final List<String> valores = Arrays.asList(valorQuadricula, valorDistrito, valorSetor, valorQuadra,
				valorLote, valorUnidade);
		final List<ConfiguracaoInscricaoCadastralItem> partes = getPartes();
		// Indices pair each part with the value at the same position. Example: with only setor
		// (width 2) and quadra (width 3) active, the values "5" and "12" give "05" and "012",
		// joined as "05012".
		return IntStream.range(0, partes.size())
				.filter(indice -> Boolean.TRUE.equals(partes.get(indice).getAtivo()))
				.mapToObj(indice -> partes.get(indice).formatarValor(Objects.toString(valores.get(indice), "")))
				.collect(Collectors.joining());
	}
}
