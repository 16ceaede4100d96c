/*
 * JPA entity mapped to table tribtipooperacaotce that holds a TCE operation type with its
 * description, state code, TCE code and a flag marking the default type; equality and hash code
 * use only the id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "tribtipooperacaotce")
@Data
@EqualsAndHashCode(of = "id")
public class TipoOperacaoTce implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "idtipooperacaotce")
	private Long id;

	private String descricao;

	private String uf;
	
	private String codigoTce;
	
	/**
	 * The flag is stored as a one-character column defaulting to 'N', converted to and from
	 * Boolean by BooleanToStringConverter, and starts as FALSE in new instances.
	 */
	@Column(name = "tipooperacaopadrao", columnDefinition = "varchar(1) default 'N'")
	@Convert(converter = BooleanToStringConverter.class)
	private Boolean tipoOperacaoPadrao = Boolean.FALSE;	

	/**
	 * Explicit id accessors satisfy the EloEntity contract; Lombok does not generate a method that
	 * is already declared.
	 */
	@Override
	public void setId(final Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}
}
