/*
 * Maps a stored contributor credit, keyed by CreditoContribuinteId, to its payment lote, bank
 * account, person and the value entries that make it up. The lote and account links take entidade
 * from the credit's own entidade column through a join formula; only exercicioLote, lote and
 * contabancaria are separate link columns. The credit owns its entries: saving or removing it
 * cascades to them. Equality and toString use only the key.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * Crédito do contribuinte: valor recebido sem débito a quitar (pago a maior, em duplicidade ou
 * estornado), guardado para devolução ou compensação.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TRIBCREDITOCONTRIBUINTE")
public class CreditoContribuinte implements EloEntity<CreditoContribuinteId>, Serializable {

    /**
     * Composite key whose credit number is drawn from a sequence named after the key's entidade
     * and exercício.
     */
    @EmbeddedId
    private CreditoContribuinteId id;

    /**
     * The lote and account are read within the credit's own entidade.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioLote", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "lote", referencedColumnName = "lote"))
    })
    private PagamentoLote lote;

    /**
     * Unlike the lote, the account is not hidden from JSON, so it is serialized with the credit.
     */
    @ManyToOne
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "contabancaria", referencedColumnName = "contabancaria"))
    })
    private ContaBancaria contaBancaria;

    private LocalDate dataMovimento;

    private LocalDate dataPagamento;

    private Long sequenciaArquivo;

    /**
     * A plain foreign key on the pessoa column, without the shared entidade the two links above
     * use.
     */
    @ManyToOne
    @JoinColumn(name = "pessoa")
    private Pessoa pessoa;

    /**
     * The item's creditoContribuinte field owns the link, so an added item must point back here to
     * get its key columns written. With orphanRemoval, an item dropped from this list has its row
     * deleted on flush.
     */
    @OneToMany(mappedBy = "creditoContribuinte", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CreditoContribuinteItem> itens = new ArrayList<>();

}
