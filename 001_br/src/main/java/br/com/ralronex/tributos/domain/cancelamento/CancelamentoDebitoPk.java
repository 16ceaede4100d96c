package br.com.ralronex.tributos.domain.cancelamento;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A cancellation is numbered within its entidade and exercício; both must be set before the
 * number is generated.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CancelamentoDebitoPk implements Serializable {

    @Column(name = "entidade")
    private Long entidade;

    @Column(name = "exercicio")
    private Long exercicio;

    @Column(name = "cancelamentodebito")
    @EloSequence(sequenceName = "S05CANCELAMENTODEBITO_#{entidade}_#{exercicio}", applyOnMerge = true)
    private Long id;
}
