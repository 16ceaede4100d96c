/*
 * Lookup entity for the situations a construction project can be in, stored in
 * tribsituacaoprojeto. Equality and hashing use only the id, so two unsaved instances, both with a
 * null id, compare equal.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Situation of a construction project (in analysis, approved, ...).
 */
@Data
@ToString(of = {"id", "descricao"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsituacaoprojeto")
public class SituacaoProjeto implements EloEntity<Long> {

	// Column situacaoprojeto; a new row gets its value from the sequence named here.
	@Id
	@Column(name = "situacaoprojeto")
	@EloSequence(sequenceName = "s05tribsituacaoprojeto")
	private Long id;

	@Column(length = 100)
	private String descricao;
}
