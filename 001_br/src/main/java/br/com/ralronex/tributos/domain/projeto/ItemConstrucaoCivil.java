/*
 * JPA entity for one row of tribitemconstrucaocivil: a described construction item linked lazily
 * to a TipoItemConstrucaoCivil and a TipoProjeto, with Boolean switches and an assunto number.
 * Lombok's @Data generates the accessors, and equality, hashing and toString use id alone.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribitemconstrucaocivil")
public class ItemConstrucaoCivil implements EloEntity<Long> {

	/**
	 * Primary key, stored in column itemconstrucaocivil and tagged with sequence
	 * s05tribitemconstrucaocivil for new ids.
	 */
	@Id
	@Column(name = "itemconstrucaocivil")
	@EloSequence(sequenceName = "s05tribitemconstrucaocivil")
	private Long id;
	
	private String descricao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tipoitemconstrucaocivil", referencedColumnName = "tipoitemconstrucaocivil")
	private TipoItemConstrucaoCivil tipoItemConstrucaoCivil;
	
	private Boolean calculaIss;
	
	@Column(name = "utilizacao")
	private Boolean habilitaUtilizacao;
	
	@Column(name = "tipoconstrucao")
	private Boolean habilitaTipoConstrucao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tipoprojeto", referencedColumnName = "tipoprojeto")
	private TipoProjeto tipoProjeto;
	
	private Boolean obrigatorioProfissional;
	
	private Long assunto;
	
	private Boolean aceitaSubstituicao;
	
	@Column(name = "tiposegmento")	
	private Boolean habilitaTipoSegmento;
	
	private Boolean ativo;

}
