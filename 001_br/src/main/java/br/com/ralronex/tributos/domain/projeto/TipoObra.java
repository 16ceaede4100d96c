/*
 * Lookup entity for the kinds of work of a construction project, stored in tribtipoobra. Equality
 * and hashing use only the id, and toString prints the id and the description.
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
 * Kind of work of a construction project.
 */
@Data
@ToString(of = {"id", "descricao"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribtipoobra")
public class TipoObra implements EloEntity<Long> {

	// Column idtipoobra; a new row gets its value from the sequence named here.
	@Id
	@Column(name = "idtipoobra")
	@EloSequence(sequenceName = "s05tribtipoobra")
	private Long id;

	@Column(length = 100)
	private String descricao;
}
