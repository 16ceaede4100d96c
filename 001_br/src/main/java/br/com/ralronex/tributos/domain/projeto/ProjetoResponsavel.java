package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Pessoa;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A technical responsible (professional) of a construction project, with the ART or RRT of the
 * responsibility.
 */
@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribprojetoresponsavel")
public class ProjetoResponsavel implements EloEntity<ProjetoResponsavelPK> {

	@EmbeddedId
	private ProjetoResponsavelPK id;

	/**
	 * The project's key columns are written through the id; this association only reads them.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
		@JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
		@JoinColumn(name = "projeto", referencedColumnName = "projeto", insertable = false, updatable = false)
	})
	private Projeto projeto;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
	private Pessoa pessoa;

	@Column(length = 50)
	private String art;

	@Column(length = 50)
	private String rrt;
}
