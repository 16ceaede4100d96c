/*
 * Composite key embedded by payment-lot line entities. It has four Long parts, each required by
 * Bean Validation with its own message. Lombok generates equality and hash over all four fields,
 * which an embedded id needs for identity lookups, and of builds a key in one call.
 */
package br.com.ralronex.tributos.domain.pagamento;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * A line (sequência) of a payment lot: the lot's entidade, exercicio and lote plus the line's
 * sequence in the file.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class BaixaAutomaticaDetalheId implements Serializable {

	@NotNull(message = "Obrigatório a Entidade da sequência do lote")
	Long entidade;

	@NotNull(message = "Obrigatório o Exercício da sequência do lote")
	Long exercicio;

	@NotNull(message = "Obrigatório o Lote da sequência")
	Long lote;

	@NotNull(message = "Obrigatório a Sequência do arquivo")
	Long sequenciaArquivo;

	/**
	 * Arguments follow key order: entidade, exercicio, lote, sequenciaArquivo. Nulls are accepted
	 * here and are reported only when Bean Validation runs on the key.
	 */
	public static BaixaAutomaticaDetalheId of(Long entidade, Long exercicio, Long lote, Long sequenciaArquivo) {
		BaixaAutomaticaDetalheId id = new BaixaAutomaticaDetalheId();
		id.setEntidade(entidade);
		id.setExercicio(exercicio);
		id.setLote(lote);
		id.setSequenciaArquivo(sequenciaArquivo);
		return id;
	}

}
