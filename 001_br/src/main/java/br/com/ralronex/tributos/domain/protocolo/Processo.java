/*
 * JPA entity mapped to table PTCPROCESSO, keyed by the composite ProcessoId and linking each row
 * to an Assunto and a Pessoa. Equality, hash code and toString are built from the id alone.
 */
package br.com.ralronex.tributos.domain.protocolo;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Pessoa;

import java.time.LocalDate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Table(name = "PTCPROCESSO")
public class Processo implements EloEntity<ProcessoId> {

    @EmbeddedId
    private ProcessoId id;
    /**
     * Both associations load lazily, so reading them outside an open persistence context can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assunto")
    private Assunto assunto;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pessoa")
    private Pessoa pessoa;
    private LocalDate dataProcesso;

}
