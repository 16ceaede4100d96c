/*
 * JPA entity for the table tribbloquetomanual, keyed by a composite BoletoManualID, holding
 * reference and new due dates, a process year and id, a filter text and a note.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribbloquetomanual")
public class BoletoManual implements EloEntity<BoletoManualID> {

    /**
     * Composite key, and the only value used by equals, hashCode and toString.
     */
    @EmbeddedId
    private BoletoManualID id;
    private LocalDate dataReferencia;
    private LocalDate novoVencimento;
    private Long exercicioProcesso;
    private Long idProcesso;
    private String filtro;
    private String observacao;

}
