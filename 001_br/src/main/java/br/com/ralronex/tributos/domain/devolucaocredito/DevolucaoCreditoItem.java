/*
 * JPA entity for one row of tribDevolucaoCreditoItem, which is one item of a credit refund. It
 * ties a contributor credit, a payment and a general registry to the refunded, corrected and
 * correction amounts. It also owns the list of debits charged against the item. Every association
 * loads lazily, so reading one outside an open session needs care.
 */
package br.com.ralronex.tributos.domain.devolucaocredito;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.CreditoContribuinte;
import br.com.ralronex.tributos.domain.Pagamento;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribDevolucaoCreditoItem")
public class DevolucaoCreditoItem implements EloEntity<DevolucaoCreditoItemId>, Serializable {
	/**
	 * Lombok equality and hash code use only this embedded id, so two unsaved items whose id is
	 * still null compare equal.
	 */
	@EmbeddedId
	private DevolucaoCreditoItemId id;
	private Long entidade;

	/**
	 * The entidade column is joined through a formula, and Hibernate treats a join formula as
	 * read-only. That lets the same column back the plain entidade field above while also forming
	 * part of the credit's key, with exercicio and creditocontribuinte.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({
			@JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "exercicio", referencedColumnName = "exercicio") ),
			@JoinColumnOrFormula(column = @JoinColumn(name = "creditocontribuinte", referencedColumnName = "creditocontribuinte") )
	})
    private CreditoContribuinte creditoContribuinte;
    private BigDecimal valorDevolucao;
    
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({ @JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral") })
    private CadastroGeral cadastroGeral;

    /**
     * Same pattern as the credit link: entidade is shared through a formula, and
     * exercicioPagamento and pagamento are the writable join columns.
     */
    @ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({@JoinColumnOrFormula(formula = @JoinFormula(value= "entidade", referencedColumnName = "entidade")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "exercicioPagamento", referencedColumnName = "exercicioPagamento"))
			,@JoinColumnOrFormula(column = @JoinColumn(name = "pagamento", referencedColumnName = "pagamento"))}
	 )
    private Pagamento pagamento;
    
    private BigDecimal valorCorrigido;
    private BigDecimal valorCorrecao;
    
    /**
     * The debits are owned here. Cascade ALL and orphan removal mean that removing a debit from
     * this list deletes its row at flush. The inverse side is devolucaoCreditoItem inside each
     * debit's embedded id, so that field must be set for the link to be stored.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "id.devolucaoCreditoItem")
    private List<DevolucaoCreditoDebito> debitos;
}
