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
 * Faixa de multa por atraso: o percentual aplicado quando os dias de atraso caem entre o dia
 * inicial e o final, para parcelas no exercício ou em dívida ativa/juízo, parceladas ou não.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribentcorrmulta")
public class EntidadeCorrecaoMulta implements EloEntity<EntidadeCorrecaoMultaId>, Serializable {

    @EmbeddedId
    private EntidadeCorrecaoMultaId id;

    @NotNull(message = "Dia inicial é obrigatório na faixa de multa")
    private Long diaInicial;

    /**
     * A null final day leaves the range open.
     */
    private Long diaFinal;

    @NotNull(message = "Percentual é obrigatório na faixa de multa")
    private BigDecimal percentual;

    /**
     * The range applies to parcels in dívida ativa or juízo, otherwise to parcels in the exercise.
     */
    private Boolean dividaAtiva = Boolean.FALSE;

    /**
     * The range applies to parcelled debts, otherwise to debts not parcelled.
     */
    private Boolean parcelado = Boolean.FALSE;

}
