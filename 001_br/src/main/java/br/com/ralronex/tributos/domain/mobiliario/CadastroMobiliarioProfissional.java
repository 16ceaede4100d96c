/*
 * Maps a row of the TRIBMOBILIARIOPROFISSIONAL table to a JPA entity that holds a
 * sequence-generated key and a read-only link to a Pessoa.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.Pessoa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBMOBILIARIOPROFISSIONAL")
public class CadastroMobiliarioProfissional implements EloEntity<Long> {

	@Id
	@Column(name = "idkey")
	@EloSequence(sequenceName = "S_TRIBMOBILIARIOPROFISSIONAL_I", applyOnMerge = true)
	private Long id;
	
	@ManyToOne
	@JoinColumns({
		// With insertable and updatable false, this field never writes the pessoa column, so
		// setPessoa changes only the loaded object, not the stored row.
		@JoinColumn(name = "pessoa", referencedColumnName = "pessoa", insertable = false, updatable = false)
	})
	@JsonIgnore
	@MetaModelIgnore
	private Pessoa pessoa;
	
	/* GET BEGIN */
	@Override
	public Long getId() {
		return id;
	}
	
	public Pessoa getPessoa() {
		return pessoa;
	}
	/* GET END */

	/* SET BEGIN */
	@Override
	public void setId(Long id) {
		this.id = id;		
	}
	
	public void setPessoa(Pessoa pessoa) {
		this.pessoa = pessoa;
	}
	
	/* SET END */

}
