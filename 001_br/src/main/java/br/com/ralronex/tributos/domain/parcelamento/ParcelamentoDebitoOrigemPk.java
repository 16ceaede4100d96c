/*
 * Embedded key for ParcelamentoDebitoOrigem made of three many-to-one associations, each loaded
 * lazily and joined on its own column: idparcelamento, iddebito and iddebitonovo. Lombok's equals
 * and hashCode cover all three fields.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.tributos.domain.Debito;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@Embeddable
public class ParcelamentoDebitoOrigemPk implements Serializable{

	/**
	 * Fixed so that serialized keys stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Because equality compares these associated objects, two keys match only when their
	 * Parcelamento, Debito and new Debito are equal under those classes' own equals.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "idparcelamento" )
	private Parcelamento parcelamento;

	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "iddebito" )
	private Debito debito;

	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "iddebitonovo" )
	private Debito debitoNovo;

	public Parcelamento getParcelamento() {
		return parcelamento;
	}

	public void setParcelamento( Parcelamento parcelamento ) {
		this.parcelamento = parcelamento;
	}

	public Debito getDebito() {
		return debito;
	}

	public void setDebito( Debito debito ) {
		this.debito = debito;
	}

	public Debito getDebitoNovo() {
		return debitoNovo;
	}

	public void setDebitoNovo( Debito debitoNovo ) {
		this.debitoNovo = debitoNovo;
	}



}
