package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * Descontos, em percentual, que uma forma de pagamento da dívida concede sobre um tributo: no
 * principal e nos acréscimos.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribguiaformapagreceita")
public class DividaFormaPagamentoTributo implements EloEntity<DividaFormaPagamentoTributoId>, Serializable {

    @EmbeddedId
    private DividaFormaPagamentoTributoId id;

    private BigDecimal desconto = BigDecimal.ZERO;

    private BigDecimal descontoJuros = BigDecimal.ZERO;

    private BigDecimal descontoMulta = BigDecimal.ZERO;

    private BigDecimal descontoCorrecao = BigDecimal.ZERO;

    /**
     * Resolved from the key's entidade, exercicio and tributo code.
     */
    @ManyToOne
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "receita", referencedColumnName = "receita"))
    })
    private Tributo tributo;

    /**
     * True when the principal discount is above zero; the acréscimo discounts are checked apart.
     */
    public boolean possuiDesconto() {
        return desconto != null && desconto.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * A new entry, without discounts, for the given form of payment and tributo of the dívida.
     * The form of payment must have its keys set.
     */
    public static DividaFormaPagamentoTributo of(DividaFormaPagamento formaPagamento, DividaTributo dividaTributo) {
        final DividaFormaPagamentoTributoId id = new DividaFormaPagamentoTributoId();
        id.setEntidade(formaPagamento.getEntidade());
        id.setExercicio(formaPagamento.getExercicio());
        id.setDivida(formaPagamento.getGuiaRecolhimento());
        id.setFormaPagamento(formaPagamento.getFormaPagamento().getId());
        id.setTributo(dividaTributo.getTributo().getTributo());

        final DividaFormaPagamentoTributo tributo = new DividaFormaPagamentoTributo();
        tributo.setId(id);
        tributo.setTributo(dividaTributo.getTributo());
        return tributo;
    }
}
