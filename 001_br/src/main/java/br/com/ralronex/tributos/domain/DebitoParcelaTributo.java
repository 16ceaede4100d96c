/*
 * JPA entity for one row of TRIBDEBITOPARCELARECEITA, the share of a debt installment that belongs
 * to a single tribute, with its base value and its interest, fine, correction, discount and update
 * amounts. The installment key columns are read-only mirrors of the lazy link to DebitoParcela, so
 * the row is keyed to its installment through that association. The amount getters treat a null as
 * zero, and getValorTotal combines them.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;

@Entity
@Table(name = "TRIBDEBITOPARCELARECEITA")
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class DebitoParcelaTributo implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "s05debitoparcelareceitaid")
    @Column(unique = true, name = "iddebitoparcelareceita")
    private Long id;

    /**
     * The seven join columns make up the installment's composite key, and this association is the
     * only mapping that writes them. Reading it goes through a lazy load.
     */
    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida"),
            @JoinColumn(name = "parcela", referencedColumnName = "parcela")})
    private DebitoParcela debitoParcela;

    /**
     * This and the other key fields below are neither inserted nor updated, so values set on them
     * are not persisted. They only reflect what the debitoParcela join columns store.
     */
    @Column(updatable = false, insertable = false)
    private Long entidade;

    @Column(updatable = false, insertable = false)
    private Long exercicio;

    @Column(updatable = false, insertable = false)
    private Long tipoCadastro;

    @Column(updatable = false, insertable = false)
    private Long cadastroGeral;

    /**
     * Maps the guiarecolhimento column, which is also one of the join columns above.
     */
    @Column(name = "guiarecolhimento", updatable = false, insertable = false)
    private Long divida;

    @Column(updatable = false, insertable = false)
    private Long subDivida;

    @Column(updatable = false, insertable = false)
    private Long parcela;

    /**
     * Backed by the column receita.
     */
    @Column(name = "receita")
    private String tributo;

    /**
     * Starts at 0 rather than null on a new instance.
     */
    private Long tipoCalculoDebito = 0L;

    private Long calculo = 0L;

    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    private BigDecimal valorDesconto = BigDecimal.ZERO;

    private BigDecimal valorOriginal = BigDecimal.ZERO;

    private BigDecimal valorAtualizacao = BigDecimal.ZERO;

    /**
     * Goes through debitoParcela and then its debito. Both must be set, and each step may trigger
     * a lazy load.
     */
    public Long getIdDebito() {
        return debitoParcela.getDebito().getId();
    }

    /**
     * This getter and the four after it return zero in place of a stored null, so sums over them
     * need no null checks.
     */
    public BigDecimal getValorJuros() {
        return ObjectUtils.defaultIfNull(valorJuros, BigDecimal.ZERO);
    }

    public BigDecimal getValorMulta() {
        return ObjectUtils.defaultIfNull(valorMulta, BigDecimal.ZERO);
    }

    public BigDecimal getValorCorrecao() {
        return ObjectUtils.defaultIfNull(valorCorrecao, BigDecimal.ZERO);
    }

    public BigDecimal getValorDesconto() {
        return ObjectUtils.defaultIfNull(valorDesconto, BigDecimal.ZERO);
    }

    public BigDecimal getValorAtualizacao() {
        return ObjectUtils.defaultIfNull(valorAtualizacao, BigDecimal.ZERO);
    }

    /**
     * Computed as valor plus juros, multa and correcao, minus desconto. valorOriginal and
     * valorAtualizacao are not part of it. For example, 100 + 5 + 2 + 3 - 10 gives 100.
     */
    public BigDecimal getValorTotal() {
        return valor.add(getValorJuros())
                .add(getValorMulta())
                .add(getValorCorrecao())
                .subtract(getValorDesconto());
    }
}
