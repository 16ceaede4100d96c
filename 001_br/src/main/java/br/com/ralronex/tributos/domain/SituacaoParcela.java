/*
 * Maps an instalment status of table tribsituacaoparcela, pairing a sequence-generated id with a
 * TipoSituacaoParcela, an optional TipoDeducao and short texts. Its predicates answer status
 * questions from that type.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "tribsituacaoparcela")
public class SituacaoParcela implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "situacaoparcela")
    @EloSequence
    private Long id;

    @Length(max = 100)
    private String descricao;

    private TipoSituacaoParcela tipoSituacaoParcela;

    @ManyToOne
    private TipoDeducao tipoDeducao;

    @Length(max = 20)
    private String descricaoAbreviada;

    @Length(max = 5)
    private String sigla;

    /**
     * Delegates to the type itself, so the type must be set; isValid checks this.
     */
    public Boolean isAberto() {
        return tipoSituacaoParcela.isAberto();
    }

    public Boolean isPago() {
        // Comparing from the constant's side makes a missing type yield false instead of throwing.
        return TipoSituacaoParcela.PAGO.equals(tipoSituacaoParcela);
    }

    /**
     * True only when both the id and the type are present.
     */
    public Boolean isValid() {
        return Objects.nonNull(id) && Objects.nonNull(tipoSituacaoParcela);
    }
}
