/*
 * Maps one row that links a Parcelamento to a Debito and a new Debito; all three columns make up
 * the embedded key.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table( name = "tribparcelamentodebitoorigem" )
public class ParcelamentoDebitoOrigem {

	@EmbeddedId
	private ParcelamentoDebitoOrigemPk id;

	public ParcelamentoDebitoOrigemPk getId() {
		return id;
	}

	public void setId( ParcelamentoDebitoOrigemPk id ) {
		this.id = id;
	}

}
