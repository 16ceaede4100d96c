/*
 * Maps one payment reversal row of TRIBESTORNOPAGAMENTO to a JPA entity with a composite embedded
 * id, linking it to the reversed Pagamento, an optional MotivoDeducao and its EstornoPagamentoItem
 * children. Lombok generates the accessors and toString, and builds equals/hashCode from id alone,
 * so two instances with equal keys count as the same reversal whatever their other fields hold.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

/**
 * Entidade que controla o estorno do pagamento
 */

@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"id"})
@Entity
@Table(name = "TRIBESTORNOPAGAMENTO")
public class EstornoPagamento implements EloEntity<EstornoPagamentoId>, Serializable {

    @EmbeddedId
    private EstornoPagamentoId id;

    @ManyToOne
    @JoinColumnsOrFormulas({
            // The entidade part of the join to Pagamento comes from a formula over this row's
            // entidade column, so Hibernate uses it to find the payment but does not write it
            // through this association. The exercicioPagamento and pagamento parts are ordinary
            // join columns.
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioPagamento", referencedColumnName = "exercicioPagamento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "pagamento", referencedColumnName = "pagamento"))
    })
    private Pagamento pagamento;

    @Column(name = "data")
    private LocalDate dataEstorno;

    // Starts as FALSE, so a newly built reversal reads as not reinstated instead of null.
    private Boolean reabilitado = Boolean.FALSE;

    private LocalDate dataReabilitacao;

    @Length(max = 250)
    private String usuario;

    @Length(max = 600)
    private String motivoEstorno;

    @Length(max = 600)
    private String motivoReabilitacao;

    private Long contaBancariaEstorno;

    private Boolean reabilitacao;

    private Boolean geraCreditoContribuinte;

    private Long exercicioCreditoContribuinte;
    private Long creditoContribuinte;

    private Long idProcesso;

    private Long exercicioProcesso;

    @ManyToOne
    @JoinColumn(name = "motivoDesconto", referencedColumnName = "motivoDesconto")
    private MotivoDeducao motivoDeducao;

    // This reversal owns its items: cascade ALL saves and deletes them with it, and orphanRemoval
    // deletes any item dropped from this list. The list starts empty, so adding to it never meets
    // null.
    @OneToMany(mappedBy = "estornoPagamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<EstornoPagamentoItem> estornoPagamentoItems = new ArrayList<>();

}
