/*
 * JPA entity for one generic frontage record, audited by Envers into its own audit table, with
 * Lombok-made accessors and equality and hash code based on id alone. The merge method and the
 * copy method both carry every property except id: merge overwrites this instance from another,
 * and copy builds a new one from this.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.Eixo;
import br.com.ralronex.tributos.domain.Logradouro;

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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.AuditTable;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "TRIBIMOBILIARIOTESTADAGENERICA")
@Audited
@AuditTable(value = "TRIBIMOBTESTADAGENERICA_AUD")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioTestadaGenerica implements EloEntity<Long> {

	/**
	 * The key comes from the named sequence.
	 */
	@Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOTESTADAGENERI", applyOnMerge = true)
	private Long id;
	
	@Caption("C\u00f3digo da Testada Gen\u00e9rica")
	private Long codigoTestadaGenerica;
	
	/**
	 * Envers keeps only the reference to the Logradouro row in revisions, not Logradouro's own
	 * history, since its target audit mode is NOT_AUDITED.
	 */
	@ManyToOne
	@JoinColumn(name = "LOGRADOURO_IDKEY")
	@Caption("Logradouro")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@DiffRevisionIgnoreProperties({"id","descLogradouroInicio","inativo","descricaoAnterior","logradouroInicio","dataCriacao","programa","usuario","idUnico"})
	private Logradouro logradouro;
	
	/**
	 * Tamanho, profundidade and valorM2 start at zero, so a new instance holds no null numbers
	 * until a setter or merge puts one in.
	 */
	@Caption("Tamanho")
	private BigDecimal tamanho = BigDecimal.ZERO;
	
	@Caption("Profundidade")
	private BigDecimal profundidade = BigDecimal.ZERO;
	
	@Column(length = 10)
	@Caption("Face")
	private String face;
	
	@Caption("Valor do metro quadrado")
	private BigDecimal valorM2 = BigDecimal.ZERO;

	/**
	 * Stored through the string converter rather than as a native boolean column, and false by
	 * default.
	 */
	@Convert(converter = BooleanToStringConverter.class)
	@Caption("Principal")
	private Boolean principal = false;
	
	@ManyToOne
	@JoinColumn(name = "IDEIXO")
	@Caption("Eixo")
	private Eixo eixo;
	
	@Caption("N\u00famero")
	private String numero;
	
	/**
	 * Field-for-field overwrite from the argument, leaving this.id unchanged, so a managed row
	 * takes the other's data and keeps its key. A null argument throws NullPointerException at the
	 * first getter. Logradouro and eixo are shared references, not copies.
	 */
	public void merge(CadastroImobiliarioTestadaGenerica testadaGenerica) {
		codigoTestadaGenerica = testadaGenerica.getCodigoTestadaGenerica();
		logradouro = testadaGenerica.getLogradouro();
		tamanho = testadaGenerica.getTamanho();
		profundidade = testadaGenerica.getProfundidade();
		face = testadaGenerica.getFace();
		valorM2 = testadaGenerica.getValorM2();
		principal = testadaGenerica.getPrincipal();
		eixo = testadaGenerica.getEixo();
		numero = testadaGenerica.getNumero();
	}
	
	/**
	 * BeanUtils copies every readable and writable property except "id", so the copy starts with a
	 * null id. The references are shallow, so the copy points to the same Logradouro and Eixo
	 * objects. Because equality uses id only, the copy is not equal to a source that already has
	 * an id.
	 */
	public CadastroImobiliarioTestadaGenerica copy(){
		CadastroImobiliarioTestadaGenerica testadaGenerica = new CadastroImobiliarioTestadaGenerica();
		BeanUtils.copyProperties(this, testadaGenerica, "id");
		return testadaGenerica;
	}
	
}
