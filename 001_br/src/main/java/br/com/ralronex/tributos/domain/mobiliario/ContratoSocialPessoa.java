/*
 * Maps one partner of a social contract to the audited TribContratoSocialPessoa table, linking a
 * Pessoa and a TipoSocio with a capital percentage and a responsible flag. Lombok's @Data
 * generates the other accessors. merge copies the editable values from another instance into this
 * one.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoSocio;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.hibernate.search.annotations.IndexedEmbedded;

@Entity
@Table(name = "TribContratoSocialPessoa")
@Audited
@Data
@EqualsAndHashCode(of = "id")
public class ContratoSocialPessoa implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "idkey")
	@EloSequence(sequenceName = "S_TRIBCONTRATOSOCIALPESSOA_ID", applyOnMerge = true)
	private Long id;
	
	/**
	 * The person is required and indexed as an embedded object. Its own changes are not audited.
	 * The listed names mark Pessoa properties to skip when revisions are compared.
	 */
	@IndexedEmbedded
	@ManyToOne
	@JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
	@NotNull
	@Caption(value = "Pessoa")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@DiffRevisionIgnoreProperties({
		/*Ignorando ao máximo dados da pessoa*/
		"id",
		"enderecos",
		"bancos",
		"contatos",
		"rg",
		"orgaoEmissor",
		"dataEmissao",
		"inscricaoEstadual",
		"sequenciaEndereco",
		"sequenciaContato", 
		"sequenciaBanco", 
		"contribuinte", 
		"fornecedor", 
		"pessoal",
		"dataInclusao",
		"observacao",
		"usuarioInclusao", 
		"estadoEmissor", 
		"microEmpresa", 
		"dataAlteracao",
		"estrangeiro",
		"autonomo",
		"atividadePrincipal", 
		"inscricaoMunicipal",
		"dataIssqn", 
		"fornecedorSiscop", 
		"codigoSistemaAnterior", 
		"inativo",
		"sequenciaImagem", 
		"activeFormOrigem", 
		"dataNascimento", 
		"nit", 
		"nire",
		"pis", 
		"dataAberturaCnpj", 
		"idTcePR",
		"idUnico",
		"enderecoPrincipal",
		"contatoPrincipal",
		"contaBancariaPrincipal"
	})
	private Pessoa pessoa;
	
	@ManyToOne
	@JoinColumn(name = "tiposocio", referencedColumnName = "tiposocio")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@Caption(value = "Tipo Sócio")
	private TipoSocio tipoSocio;
	
	@Caption(value = "Percentual Capital")
	private BigDecimal percentualCapital = BigDecimal.ZERO;
	
	@Column(name = "RESPONSAVEL")
	@Caption(value = "Responsável")
	private Boolean responsavel = Boolean.FALSE;
	
	/**
	 * This id is left out of revision comparisons and is not touched by merge.
	 */
	@DiffRevisionIgnore
	private Long idSocioIss;
	
	/**
	 * merge copies person, percentage, partner type and responsible flag but keeps this entity's
	 * id and idSocioIss. A null argument throws NullPointerException.
	 */
	public void merge(ContratoSocialPessoa contratoSocialPessoa) {
		
		setPessoa(contratoSocialPessoa.pessoa);
		setPercentualCapital(contratoSocialPessoa.getPercentualCapital());
		setTipoSocio(contratoSocialPessoa.getTipoSocio());
		setResponsavel(contratoSocialPessoa.getResponsavel());
	
	}
	
	/* GET BEGIN */
	@Override
	public Long getId() {
		return id;
	}
	/* GET END */

	/* SET BEGIN */
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	/* SET END */

}
