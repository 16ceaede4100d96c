/*
 * Composite key of a credit-return item, made of a lazy link to the return plus sequenciaItem. Its
 * columns IDDEVOLUCAOCREDITO and sequenciaitem are the ones DevolucaoCreditoDebitoId joins on.
 */
package br.com.ralronex.tributos.domain.devolucaocredito;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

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
 * An item of a credit return is keyed by the return and the item's sequence within it.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class DevolucaoCreditoItemId implements Serializable {

	/**
	 * Kept out of JSON and toString, so serializing or printing a key does not load the return.
	 */
	@JsonIgnore
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "IDDEVOLUCAOCREDITO", referencedColumnName = "IDDEVOLUCAOCREDITO", nullable = false)
	private DevolucaoCredito devolucaoCredito;

	@Column(name = "sequenciaitem", nullable = false)
	private Long sequenciaItem;
}
