package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A project is numbered within its entidade and exercício; both must be set before the number is
 * generated.
 */
@Embeddable
@Data
@NoArgsConstructor
public class ProjetoPK implements Serializable {

	@Column(name = "entidade")
	private Long entidade;

	@Column(name = "exercicio")
	private Long exercicio;

	@Column(name = "projeto")
	@EloSequence(sequenceName = "s05tribprojeto_#{entidade}_#{exercicio}")
	private Long projeto;

	public static ProjetoPK from(Long entidade, Long exercicio, Long projeto) {
		ProjetoPK pk = new ProjetoPK();
		pk.setEntidade(entidade);
		pk.setExercicio(exercicio);
		pk.setProjeto(projeto);
		return pk;
	}
}
