package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Pagamento de um boleto: liga o pagamento ao boleto pago e às parcelas-tributo que ele quitou.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "TRIBPAGAMENTOBLOQUETO")
public class PagamentoBoleto implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idpagamentobloqueto")
    @EloSequence(sequenceName = "S05IDPAGAMENTOBLOQUETO")
    private Long id;

    @JsonIgnore
    @MetaModelIgnore
    @OneToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicioPagamento", referencedColumnName = "exercicioPagamento"),
        @JoinColumn(name = "pagamento", referencedColumnName = "pagamento")
    })
    private Pagamento pagamento;

    @ManyToOne
    @JoinColumn(name = "idbloqueto", referencedColumnName = "idkey")
    private Bloqueto boleto;

    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducao;

    /**
     * The key of each debit payment carries this payment's id, so the rows are written by the
     * debit payments and only read through this link.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "idpagamentobloqueto", referencedColumnName = "idpagamentobloqueto", insertable = false, updatable = false)
    private List<PagamentoDebito> pagamentosDebito = new ArrayList<>();

}
