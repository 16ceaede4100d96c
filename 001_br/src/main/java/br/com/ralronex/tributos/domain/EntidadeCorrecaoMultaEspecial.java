package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Multa especial de mora: um percentual por dia de atraso, a partir de uma carência, limitado a um
 * percentual máximo (por exemplo 0,33% ao dia até 20%).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribentcorrmultaespecial")
public class EntidadeCorrecaoMultaEspecial implements EloEntity<EntidadeCorrecaoMultaEspecialId>, Serializable {

    @EmbeddedId
    private EntidadeCorrecaoMultaEspecialId id;

    /**
     * Days after the due date without the special fine.
     */
    private Long diasCarencia = 0L;

    @NotNull(message = "Percentual diário é obrigatório na multa especial")
    private BigDecimal percentualDiario;

    /**
     * Cap of the accumulated percentage; null means no cap.
     */
    private BigDecimal percentualMaximo;

}
