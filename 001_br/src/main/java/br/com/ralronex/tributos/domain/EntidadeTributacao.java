/*
 * Stores one tax configuration row per entity and fiscal year as a JPA entity: document models,
 * registration-number segment sizes, calculation-base codes, ITBI parameters and boolean flags.
 * The segment sizes feed getMascaraInscricaoCadastral, which calls the private helper once per
 * segment and joins the pieces into a hyphen-separated mask of X characters. The flags are stored
 * as strings through a converter and start as false.
 */
package br.com.ralronex.tributos.domain;

import static java.lang.Boolean.FALSE;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import liquibase.util.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.validator.constraints.Length;

/**
 * Equality and hash code rest only on id, so two instances that both have a null id compare equal.
 */
@Getter @Setter @Entity(name = "TRIBENTIDADETRIBUTACAO") @Table(name = "TRIBENTIDADETRIBUTACAO") @ToString @EqualsAndHashCode(of = "id")
public class EntidadeTributacao implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "idkey")
	@EloSequence(sequenceName = "S_TRIBENTIDADETRIBUTACAO_ID")
	private Long id;

	/**
	 * The join matches the entidade column of the referenced table rather than its primary key.
	 */
	@ManyToOne
	@JoinColumn(name = "entidade", referencedColumnName = "entidade")
	@NotNull
	private Entidade entidade;

	@NotNull
	private Long exercicio;

	/**
	 * Both model relations join on the referenced table's modelo column.
	 */
	@ManyToOne
	@JoinColumn(name = "modelobci", referencedColumnName = "modelo")
	private Modelo modeloBci;

	@ManyToOne
	@JoinColumn(name = "modelobce", referencedColumnName = "modelo")
	private Modelo modeloBce;

	private Long modeloCnae;

	private Long modeloBolLogr;

	private Long modeloRural;

	private Long modeloAvulso;

	private Long modeloCondominio;

	private Long modeloConstCivil;
	
	private Long modeloSetor; 
	
	private Long modeloVistoria;

	/**
	 * Each size is the character count of one registration segment. A null or non-positive size
	 * leaves that segment out of the mask, and tamanhoTrecho is not used by the mask at all.
	 */
	private Long tamanhoDistrito;

	private Long tamanhoSetor;

	private Long tamanhoTrecho;

	private Long tamanhoQuadra;

	private Long tamanhoLote;

	private Long tamanhoUnidade;

	private Long tamanhoQuadricula;

	@Length(max = 30)
	@Column(name = "BASECALCULO_VVT")
	private String baseCalculoVVT;

	@Length(max = 30)
	@Column(name = "BASECALCULO_VVE")
	private String baseCalculoVVE;

	@Length(max = 30)
	@Column(name = "BASECALCULO_VITBI")
	private String baseCalculoVITBI;

	@Length(max = 30)
	@Column(name = "BASECALCULO_VVT_ITBI")
	private String baseCalculoVVTITBI;

	@Length(max = 30)
	@Column(name = "BASECALCULO_VVE_ITBI")
	private String baseCalculoVVEITBI;

	@ManyToOne
	@JoinColumn(name = "parametroitbi")
	private ParametroItbi parametroITBI;

	private Long paramReparcelamento;

	/**
	 * New instances start with this flag false, and the converter persists it as a string.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Aberto")
	private Boolean aberto = FALSE;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO01")
	private String inscricaoCadastralCampo01;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO02")
	private String inscricaoCadastralCampo02;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO03")
	private String inscricaoCadastralCampo03;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO04")
	private String inscricaoCadastralCampo04;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO05")
	private String inscricaoCadastralCampo05;
	
	@Length(max = 30)
	@Column(name = "INSCRICAOCADASTRALCAMPO06")
	private String inscricaoCadastralCampo06; 
	
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Utiliza Mais de Parâmetro ITBI?")
	private Boolean utilizaMaisDeUmParametroITBI = FALSE;
	
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Gera Código Notificação Sequencial?")
	private Boolean geraCodNotificacaoSequencial = FALSE;
	
	private Long codNotificacaoFiscalInicial;
	
	public String getMascaraInscricaoCadastral() {
		// Segments are joined in fixed order: quadricula, distrito, setor, quadra, lote, unidade.
		// For example, with distrito 2, setor 3 and the others null, this yields "XX-XXX-".
		String mascara = getMascaraCampoInscricaoCadastral(tamanhoQuadricula)//campos da esquerda
		.concat(getMascaraCampoInscricaoCadastral(tamanhoDistrito))
		.concat(getMascaraCampoInscricaoCadastral(tamanhoSetor))
		.concat(getMascaraCampoInscricaoCadastral(tamanhoQuadra))
		.concat(getMascaraCampoInscricaoCadastral(tamanhoLote))
		.concat(getMascaraCampoInscricaoCadastral(tamanhoUnidade));//campos da direita
		// Tira a última ocorrência do hífen (-)
		if (mascara.length() > 0) {
			// Every non-empty piece ends with a hyphen, so only the final trailing one is removed,
			// turning "XX-XXX-" into "XX-XXX".
			return mascara.substring(0, mascara.length() - 1);
		}

		// Reached when every size is null or not positive.
		return "";
	}
	
	private String getMascaraCampoInscricaoCadastral(Long tamanhoCampo) {
		// firstNonNull turns a null size into 0, so null and negative sizes both skip the segment.
		if (ObjectUtils.firstNonNull(tamanhoCampo, 0L) > 0L) {
			// For example, size 3 gives "XXX-".
			return StringUtils.repeat("X", tamanhoCampo.intValue()) + "-";
		}
		
		return "";
	}
	
}
