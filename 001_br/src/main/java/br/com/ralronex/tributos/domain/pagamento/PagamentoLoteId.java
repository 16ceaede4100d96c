/*
 * Composite key of a payment batch: entity, fiscal year and batch number, with a factory, value
 * equality over all three fields and a slash-joined text form.
 */
package br.com.ralronex.tributos.domain.pagamento;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Embeddable
@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class PagamentoLoteId implements Serializable {

	@NotNull(message = "Obrigatório a Entidade para o Pagamento Lote")
	Long entidade;

	@NotNull(message = "Obrigatório o Exercício vigente para o Pagamento Lote")
	Long exercicio;

	@NotNull(message = "Obrigatório lote para o Pagamento Lote")
	@EloSequence(sequenceName = "S05LOTE_#{entidade}_#{exercicio}")
	Long lote;

	public static PagamentoLoteId of(Long entidade, Long exercicio, Long lote) {
		PagamentoLoteId id = new PagamentoLoteId();
		id.setEntidade(entidade);
		id.setExercicio(exercicio);
		id.setLote(lote);
		return id;
	}

	@Override
	public String toString() {
		// Nulls print as "null"; for example, of(3L, 5L, 12L) gives "3/5/12".
		return String.format("%s/%s/%s", entidade, exercicio, lote);
	}

}
