/*
 * JPA entity for table TRIBACERTOPAGAMENTOITEM, keyed by an embedded AcertoPagamentoItemId that
 * the parent AcertoPagamento maps back through. Each row links two Pagamento records, an origin
 * and a new one, through composite keys of entidade, payment year and payment number. Equality and
 * hash code use the id alone, and both links load lazily.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "TRIBACERTOPAGAMENTOITEM")
public class AcertoPagamentoItem implements EloEntity<AcertoPagamentoItemId>, Serializable {

    @EmbeddedId
    private AcertoPagamentoItemId id;

    /**
     * The three local columns entidade, exercicioPagamentoOrigem and pagamentoOrigem match
     * Pagamento's entidade, exercicioPagamento and pagamento.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicioPagamentoOrigem", referencedColumnName = "exercicioPagamento"),
            @JoinColumn(name = "pagamentoOrigem", referencedColumnName = "pagamento")
    })
    private Pagamento pagamentoOrigem;

    /**
     * entidade is already a writable join column for pagamentoOrigem, so this association reads it
     * through a read-only formula. As a result, both payments always share the same entidade, and
     * only the year and number columns are written for this link.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioPagamentoNovo", referencedColumnName = "exercicioPagamento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "pagamentoNovo", referencedColumnName = "pagamento"))
    })
    private Pagamento pagamentoNovo;
}
