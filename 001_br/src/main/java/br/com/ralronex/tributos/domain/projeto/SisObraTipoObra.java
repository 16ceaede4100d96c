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
 * Kind of construction of a work (masonry, wood, mixed), as the federal SISOBRA declares it.
 */
@Data
@ToString(of = {"id", "nome"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsisobratipoobra")
public class SisObraTipoObra implements EloEntity<Long> {

	@Id
	@Column(name = "idsisobratipoobra")
	@EloSequence(sequenceName = "s05tribsisobratipoobra")
	private Long id;

	/**
	 * Code of the kind of construction in SISOBRA.
	 */
	private Long codigo;

	@Column(length = 100)
	private String nome;
}
