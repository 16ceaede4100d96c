/*
 * Lookup entity for the groups that project types fall into, stored in tribtipotipoprojeto.
 * Equality and hashing use only the id, and toString prints the id and the description.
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
 * Group of project types.
 */
@Data
@ToString(of = {"id", "descricao"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribtipotipoprojeto")
public class TipoTipoProjeto implements EloEntity<Long> {

	// Column tipotipoprojeto; a new row gets its value from the sequence named here.
	@Id
	@Column(name = "tipotipoprojeto")
	@EloSequence(sequenceName = "s05tribtipotipoprojeto")
	private Long id;

	@Column(length = 100)
	private String descricao;
}
