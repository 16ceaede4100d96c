/*
 * JPA entity mapped to table TRIBPROTESTOBLOQUETO, where each row records one bloqueto, keyed by
 * entidade, exercicioBloqueto and bloqueto number, with its due date and the Protesto it belongs
 * to; Lombok generates the accessors, equals, hashCode and toString.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "TRIBPROTESTOBLOQUETO")
public class ProtestoBloqueto{

	@Id
	@Column(nullable = false, updatable = false)
	@EloSequence(sequenceName = "s05tribprotestobloqueto")
	private Long idProtestoBloqueto;
	@Column(precision = 10)
	private Long entidade;
	@Column(precision = 10)
	private Long exercicioBloqueto;
	@Column(precision = 10)
	private Long bloqueto;
	@Column
	private LocalDate dataVencimento;
	/**
	 * Many bloquetos can share one Protesto through the idprotesto foreign key on this table, and
	 * with LAZY fetch the Protesto is only read when first accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "idprotesto", referencedColumnName = "idprotesto")
	private Protesto protesto;

}
