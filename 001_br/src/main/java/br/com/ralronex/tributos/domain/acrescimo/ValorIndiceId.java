/*
 * Composite key of an index value, made of the index and the date. Lombok's equals and hashCode
 * use both fields, and IndiceCorrecao compares by id, so two keys match when they have the same
 * index id and the same date.
 */
package br.com.ralronex.tributos.domain.acrescimo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Key of an index value: the index and the date the value is for.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ValorIndiceId implements Serializable {

	/**
	 * IndiceCorrecao.valores maps back through this field as id.indiceCorrecao. It is kept out of
	 * toString and JSON, so printing a key does not touch the lazy index.
	 */
	@JsonIgnore
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "indicecorrecao", referencedColumnName = "indicecorrecao", nullable = false)
	private IndiceCorrecao indiceCorrecao;

	/**
	 * IndiceCorrecao sorts its values by this date (id.data).
	 */
	@Column(name = "data", nullable = false)
	private LocalDate data;
}
