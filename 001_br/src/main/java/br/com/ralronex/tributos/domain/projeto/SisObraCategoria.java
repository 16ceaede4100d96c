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
 * Category of a work as the federal SISOBRA declares it (new work, extension, renovation, demolition).
 */
@Data
@ToString(of = {"id", "nome"})
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsisobracategoria")
public class SisObraCategoria implements EloEntity<Long> {

	@Id
	@Column(name = "idsisobracategoria")
	@EloSequence(sequenceName = "s05tribsisobracategoria")
	private Long id;

	/**
	 * Code of the category in SISOBRA.
	 */
	private Long codigo;

	@Column(length = 100)
	private String nome;
}
