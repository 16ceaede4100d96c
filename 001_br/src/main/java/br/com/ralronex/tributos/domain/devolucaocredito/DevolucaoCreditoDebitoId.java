/*
 * Composite key of a returned debit, made of the owning credit-return item, reached through its
 * own two-column key, plus sequenciaDebito, which numbers the debit within that item. Lombok's
 * equals and hash compare both parts.
 */
package br.com.ralronex.tributos.domain.devolucaocredito;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A debit returned by an item of a credit return is keyed by the item and the debit's sequence
 * within it.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class DevolucaoCreditoDebitoId implements Serializable {

	/**
	 * Hidden from JSON and toString, so the key shows only sequenciaDebito and printing it does
	 * not touch the lazy item.
	 */
	@JsonIgnore
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// These two columns are the key columns of DevolucaoCreditoItemId, and neither may be
			// null.
			@JoinColumn(name = "IDDEVOLUCAOCREDITO", referencedColumnName = "IDDEVOLUCAOCREDITO", nullable = false),
			@JoinColumn(name = "sequenciaitem", referencedColumnName = "sequenciaitem", nullable = false)
	})
	private DevolucaoCreditoItem devolucaoCreditoItem;

	@Column(name = "sequenciadebito", nullable = false)
	private Long sequenciaDebito;
}
