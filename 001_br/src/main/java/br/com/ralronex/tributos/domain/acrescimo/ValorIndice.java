/*
 * JPA entity for one value of a correction index on a date, keyed by an embedded ValorIndiceId
 * that holds the index and the date. Convenience accessors read and write those key parts through
 * the entity, and a builder assembles the key and value in one step.
 */
package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.Hibernate;

@Entity
@Table(name = "VALORINDICE")
@Data
@EqualsAndHashCode(of = "id")
public class ValorIndice implements EloEntity<ValorIndiceId>, Serializable {

	@EmbeddedId
	private ValorIndiceId id;

	@NotNull
	private BigDecimal valor;

	/**
	 * Returns the index from the key with any Hibernate proxy replaced by the real object, or null
	 * when no key is set; ignored by JSON because the key is already serialised.
	 */
	@JsonIgnore
	public IndiceCorrecao getIndiceCorrecao() {
		return Optional.ofNullable(id)
				.map(ValorIndiceId::getIndiceCorrecao)
				.map(indiceCorrecao -> (IndiceCorrecao) Hibernate.unproxy(indiceCorrecao))
				.orElse(null);
	}

	/**
	 * Creates the key on first use so either key part can be set first without a null check.
	 */
	public void setIndiceCorrecao(IndiceCorrecao indiceCorrecao) {
		if (Objects.isNull(id)) {
			id = new ValorIndiceId();
		}

		id.setIndiceCorrecao(indiceCorrecao);
	}

	/**
	 * Null when no key exists; ignored by JSON since the date is already inside the serialised
	 * key.
	 */
	@JsonIgnore
	public LocalDate getData() {
		return Optional.ofNullable(id)
				.map(ValorIndiceId::getData)
				.orElse(null);
	}

	public void setData(LocalDate data) {
		if (Objects.isNull(id)) {
			id = new ValorIndiceId();
		}

		id.setData(data);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private IndiceCorrecao indiceCorrecao;
		private LocalDate data;
		private BigDecimal valor;

		private Builder() {}

		public Builder indiceCorrecao(IndiceCorrecao indiceCorrecao) {
			this.indiceCorrecao = indiceCorrecao;
			return this;
		}

		public Builder data(LocalDate data) {
			this.data = data;
			return this;
		}

		public Builder valor(BigDecimal valor) {
			this.valor = valor;
			return this;
		}

		/**
		 * Always builds a fresh key from the collected fields, so parts never set stay null in the
		 * key and the value.
		 */
		public ValorIndice build() {
			ValorIndiceId valorIndiceId = new ValorIndiceId();
			valorIndiceId.setIndiceCorrecao(indiceCorrecao);
			valorIndiceId.setData(data);

			ValorIndice valorIndice = new ValorIndice();
			valorIndice.setId(valorIndiceId);
			valorIndice.setValor(valor);

			return valorIndice;
		}
	}

}
