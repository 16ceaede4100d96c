package br.com.ralronex.tributos.domain.acrescimo;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * A correction index (IPCA, UFM, ...): how often it has a value, what its values mean
 * (FormaCalculo) and its values by date.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "INDICECORRECAO")
public class IndiceCorrecao implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "indicecorrecao")
	@EloSequence
	private Long id;

	@NotNull(message = "Descrição é obrigatória")
	@Length(max = 50)
	@Caption("Descrição")
	private String descricao;

	@NotNull(message = "Período de correção é obrigatório")
	@Caption("Período de Correção")
	private PeriodoCorrecao periodoCorrecao;

	@NotNull(message = "Forma de cálculo é obrigatória")
	@Caption("Forma de Cálculo")
	private FormaCalculo formaCalculo;

	/**
	 * Saved with the index; each value must point back to it (see setVinculoValor).
	 */
	@OrderBy("id.data")
	@OneToMany(mappedBy = "id.indiceCorrecao", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ValorIndice> valores = new ArrayList<>();

	/**
	 * Points every value at this index, so the values are saved under it.
	 */
	public void setVinculoValor() {
		valores.forEach(valorIndice -> valorIndice.setIndiceCorrecao(this));
	}
}
