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
 * Use a work is meant for, as the federal SISOBRA declares it.
 */
@Data
@ToString(of = {"id", "nome"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsisobradestinacao")
public class SisObraDestinacao implements EloEntity<Long> {

	@Id
	@Column(name = "idsisobradestinacao")
	@EloSequence(sequenceName = "s05tribsisobradestinacao")
	private Long id;

	/**
	 * Code of the destination in SISOBRA.
	 */
	private Long codigo;

	@Column(length = 100)
	private String nome;
}
