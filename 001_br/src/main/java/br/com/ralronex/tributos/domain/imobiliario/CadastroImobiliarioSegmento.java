/*
 * Persistent model of one building segment of a property record, with its area, type, situation
 * and questionnaire answers. A service can update a loaded segment from an incoming one with
 * merge, which overwrites a few scalar fields and reconciles the answer list by answer id. It can
 * also clone the segment with copy, which gives each copied answer a back-reference to the clone.
 * isNew decides whether the row counts as unsaved, and lancaImposto turns an absent situation into
 * a plain false for tax logic.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.SituacaoSegmentoImob;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.DynamicValidation;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.util.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "TRIBIMOBILIARIOSEGMENTO")
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Audited
public class CadastroImobiliarioSegmento implements EloEntity<Long> {

	@Id
	@EloSequence(sequenceName = "S_TRIBIMOBILIARIOSEGMENTO_ID", applyOnMerge = true)
	@Column(name = "idkey")
	private Long id;

	@NotNull
	@Caption(value = "Sequência")
	private Long sequencia;

	/**
	 * The scalar id and the tipoSegmento relation below share the TIPOSEGMENTO column. Only this
	 * field writes it, because the relation is declared insertable and updatable false, so
	 * changing the type means setting idTipoSegmento.
	 */
	@Column(name = "tiposegmento")
	@DiffRevisionIgnore
	@DynamicValidation(label = "Tipo de Segmento")
	private Long idTipoSegmento;

	@ManyToOne
	@JoinColumn(name = "TIPOSEGMENTO", referencedColumnName = "TIPOSEGMENTO", updatable = false, insertable = false)
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@Caption(value = "Tipo de Segmento")
	@DiffRevisionIgnoreProperties({
			"utilizacao",
			"classificacaoEdificacao",
			"classificacaoUso"
	})
	private TipoSegmento tipoSegmento;

	@Column(precision = 15, scale = 4)
	@Min(0)
	private BigDecimal areaConstruida = BigDecimal.ZERO;

	@Convert(converter = BooleanToStringConverter.class)
	@Caption(value = "Principal")
	private Boolean principal = Boolean.FALSE;

	@ManyToOne
	@JoinColumn(name = "idsituacaosegmento", referencedColumnName = "idsituacaosegmento")
	@Caption(value = "Situação")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@DiffRevisionIgnoreProperties({"lancaImposto", "situacaoRegular", "permiteDemolicao", "desativada"})
	private SituacaoSegmentoImob situacaoSegmento;

	@Caption(value = "Área Coberta")
	private BigDecimal areaCoberta = BigDecimal.ZERO;

	@Caption(value = "Área Descoberta")
	private BigDecimal areaDescoberta = BigDecimal.ZERO;

	@EloSequence(sequenceName = "S05IDSEGMENTOIMOBILIARIO")
	@DiffRevisionIgnore
	private Long idSegmentoImobiliario;

	/**
	 * The field is final, so the list can never be swapped for another one; updates must change
	 * its contents in place.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "segmento")
	@Caption(value = "Boletim Segmento")
	private final List<RespostaSegmento> respostasSegmento = new ArrayList<>();

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "TRIBIMOBILIARIOSEGMENTO_IDKEY", updatable = false, nullable = false)
	@Caption(value = "Segmento Demolição")
	@NotAudited()
	@DiffRevisionIgnore
	private final List<CadastroImobiliarioSegmentoDemolicao> cadastroImobiliarioSegmentoDml = new ArrayList<>();

	@NotNull
	@NotAudited
	private TipoCadastro tipoCadastro;

	@NotNull
	@NotAudited
	private Long cadastroGeral;

	@Override
	public boolean isNew() {
		// A segment with an id but no sequencia still counts as new.
		return id == null || getSequencia() == null;
	}

	/**
	 * Only the type id and relation, areaConstruida, situacaoSegmento and the answers are taken
	 * from the argument. Sequencia, principal, the covered and uncovered areas, cadastroGeral and
	 * the demolition list keep their current values.
	 */
	public void merge(CadastroImobiliarioSegmento segmento) {

		this.idTipoSegmento = segmento.getIdTipoSegmento();
		this.tipoSegmento = segmento.getTipoSegmento();
		this.areaConstruida = segmento.getAreaConstruida();
		this.situacaoSegmento = segmento.getSituacaoSegmento();
		mergeRespostasSegmento(segmento.getRespostasSegmento());

	}

	/**
	 * ListUtils.merge pairs current and incoming answers by Resposta::getId and combines them with
	 * RespostaSegmento::merge. The result is then written back into the same final list instance.
	 */
	public void mergeRespostasSegmento(List<RespostaSegmento> respostas) {

		List<RespostaSegmento> merged = ListUtils.merge(
				getRespostasSegmento(),
				respostas,
				Resposta::getId,
				RespostaSegmento::merge
		);
		getRespostasSegmento().clear();
		getRespostasSegmento().addAll(merged);
	}

	/**
	 * Returns an unsaved clone. With id and cadastroGeral excluded both stay null, so isNew is
	 * true, and the demolition list stays empty.
	 */
	public CadastroImobiliarioSegmento copy() {
		CadastroImobiliarioSegmento segmento = new CadastroImobiliarioSegmento();
		BeanUtils.copyProperties(this, segmento, "id", "cadastroGeral", "respostasSegmento", "cadastroImobiliarioSegmentoDml");
		// Answers are copied one by one and attached through addRespostaSegmento, so every copy
		// points to the new segment and not to this one.
		respostasSegmento
				.stream()
				.map(RespostaSegmento::copy)
				.forEach(segmento::addRespostaSegmento);
		return segmento;
	}

	/**
	 * Setting the owning side is needed because the relation is mapped by "segmento" on
	 * RespostaSegmento; adding to the list alone would not link the row.
	 */
	private void addRespostaSegmento(RespostaSegmento respostaSegmento) {
		respostaSegmento.setSegmento(this);
		this.respostasSegmento.add(respostaSegmento);
	}

	@JsonIgnore
	public Boolean lancaImposto() {
		// If there is no situation, or the situation's flag is null, the empty Optional yields
		// FALSE, so callers never receive null.
		return Optional.ofNullable(getSituacaoSegmento()).map(SituacaoSegmentoImob::getLancaImposto).orElse(Boolean.FALSE);
	}

}
