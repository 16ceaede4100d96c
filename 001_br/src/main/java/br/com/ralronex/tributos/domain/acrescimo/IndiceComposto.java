package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.FormaCorrecao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The index a correction form uses from dataInicial to dataFinal. With sobreporPeriodo, a step
 * under this index is not moved on by the index's period. utilizaDataAlternativa makes a monthly
 * index start from the alternative monthly date.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "dataInicial", "dataFinal"})
@Entity
@Table(name = "INDICECOMPOSTO")
public class IndiceComposto implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "indicecomposto")
	@EloSequence
	private Long id;

	@JsonIgnore
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "formacorrecao", referencedColumnName = "formacorrecao", nullable = false)
	private FormaCorrecao formaCorrecao;

	@NotNull
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "indicecorrecao", referencedColumnName = "indicecorrecao", nullable = false)
	private IndiceCorrecao indiceCorrecao;

	@NotNull
	private LocalDate dataInicial;

	private LocalDate dataFinal;

	private Boolean sobreporPeriodo = Boolean.FALSE;

	private Boolean utilizaDataAlternativa = Boolean.FALSE;

	/**
	 * True for a monthly index flagged to start from the alternative monthly date.
	 */
	public boolean utilizaDataAlternativaIndiceMensal() {
		return Boolean.TRUE.equals(utilizaDataAlternativa)
				&& Objects.nonNull(indiceCorrecao)
				&& PeriodoCorrecao.MENSAL.equals(indiceCorrecao.getPeriodoCorrecao());
	}
}
