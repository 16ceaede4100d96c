/*
 * Persistent model of one street frontage of a property record, holding its street link, frontage
 * lengths, number, axis, zoning and lowered-curb data, with flags for principal frontage and use
 * in calculation. New instances start with zero lengths, principal false and utilizaParaCalculo
 * true. merge overwrites a loaded frontage from an incoming one field by field, and copy makes an
 * unsaved duplicate.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.Eixo;
import br.com.ralronex.tributos.domain.LogradouroTestada;
import br.com.ralronex.tributos.domain.Zoneamento;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "TRIBIMOBILIARIOTESTADA")
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Audited
public class CadastroImobiliarioTestada implements EloEntity<Long> {

	@Id
	@EloSequence(sequenceName = "S_TRIBIMOBILIARIOTESTADA_ID", applyOnMerge = true)
	@Column(name = "idkey")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "idlogradourotestada", referencedColumnName = "idlogradourotestada")
	@JsonIgnoreProperties({"logradouroTrecho", "setorTrechoInicial",
			"delimitacaoInicial", "setorTrechoFinal", "delimitacaoFinal",
			"logradouroTrechoInicial", "logradouroTrechoFinal", "lado", "logradouroTestadaExercicios"})
	@DiffRevisionIgnoreProperties({
			"faceQuadra", "logradouroInicial", "logradouroFinal", "quadraOposta", "exclusaoLogica",
			"quadricula", "respostasLogradouro", "setorQuadra"
	})
	@Caption(value = "Logradouro Testada")
	private LogradouroTestada logradouroTestada;

	@Caption(value = "Tamanho da Testada")
	private BigDecimal tamanhoTestada = BigDecimal.ZERO;

	@Caption(value = "Tamanho Adicional")
	private BigDecimal tamanhoAdicional = BigDecimal.ZERO;

	/**
	 * The Boolean is stored through BooleanToStringConverter, not as a native boolean column, as
	 * is utilizaParaCalculo below.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Caption(value = "Principal")
	private Boolean principal = Boolean.FALSE;

	@Column(length = 10)
	@Caption(value = "Número")
	private String numero;

	@Convert(converter = BooleanToStringConverter.class)
	@Caption(value = "Utiliza Para Cálculo")
	private Boolean utilizaParaCalculo = Boolean.TRUE;

	@ManyToOne
	@JoinColumn(name = "ideixo", referencedColumnName = "ideixo")
	@Caption(value = "Eixo")
	private Eixo eixo;

	@ManyToOne
	@JoinColumn(name = "idzoneamento", referencedColumnName = "idzoneamento")
	@Caption(value = "Zoneamento")
	private Zoneamento zoneamento;

	@Caption(value = "Guias Rebaixadas")
	private Long guiasRebaixadas;

	@Caption(value = "Tamanho Guia Rebaixada")
	private BigDecimal tamanhoGuiaRebaixada = BigDecimal.ZERO;

	/**
	 * Has a precondition that logradouroTestada is set, since it is dereferenced without a check.
	 * It is marked to be ignored in revision diffs because the relation itself is already
	 * compared.
	 */
	@DiffRevisionIgnore
	public Long getIdLogradouroTestada() {
		return this.logradouroTestada.getId();
	}

	/**
	 * Eight fields are replaced from the argument. The id, guiasRebaixadas and
	 * tamanhoGuiaRebaixada keep their current values.
	 */
	public void merge(CadastroImobiliarioTestada testada) {

		this.logradouroTestada = testada.getLogradouroTestada();
		this.tamanhoTestada = testada.getTamanhoTestada();
		this.tamanhoAdicional = testada.getTamanhoAdicional();
		this.principal = testada.getPrincipal();
		this.numero = testada.getNumero();
		this.utilizaParaCalculo = testada.getUtilizaParaCalculo();
		this.eixo = testada.getEixo();
		this.zoneamento = testada.getZoneamento();
	}

	/**
	 * All bean properties except id are copied, so the clone has a null id and will be saved as a
	 * new row. Related entities such as eixo and zoneamento are shared by reference rather than
	 * duplicated.
	 */
	public CadastroImobiliarioTestada copy() {
		CadastroImobiliarioTestada testada = new CadastroImobiliarioTestada();
		BeanUtils.copyProperties(this, testada, "id");
		return testada;
	}

}
