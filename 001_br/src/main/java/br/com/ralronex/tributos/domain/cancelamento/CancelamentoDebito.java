/*
 * Maps one debt cancellation to the TRIBCANCELAMENTODEBITO table, keyed by an embedded composite
 * id. It owns its cancellation items through a one-to-many link that cascades every operation and
 * deletes items dropped from the list. Lombok supplies the accessors, and equality, hash code and
 * toString use only the id. getSituacao reads the estornado flag of every item to label the
 * cancellation as fully, not or partly reversed.
 */
package br.com.ralronex.tributos.domain.cancelamento;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Ato;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.TipoDeducao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

@Data
@NoArgsConstructor
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBCANCELAMENTODEBITO")
public class CancelamentoDebito implements EloEntity<CancelamentoDebitoPk>, Serializable {

    @EmbeddedId
    private CancelamentoDebitoPk id;

    private LocalDate dataCancelamento;

    private LocalDate dataInclusao;

    @Length(max = 250)
    private String usuario;

    /**
     * The Ato is matched on two keys: entidade comes from a formula, so Hibernate reads it for the
     * join but never writes it through this link, while idato is a real join column.
     */
    @ManyToOne()
    @JoinColumnsOrFormulas({
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "idato", referencedColumnName = "idato"))
    })
    private Ato ato;

    @ManyToOne()
    private TipoDeducao tipoDeducao;

    private Long situacaoLegal;

    private Long idProcesso;

    private Long exercicioProcesso;

    /**
     * Joins this row's motivocancelamento column to the motivodesconto column of MotivoDeducao
     * rather than to its primary key.
     */
    @ManyToOne()
    @JoinColumn(name = "motivocancelamento", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoCancelamento;

    @Length(max = 1000)
    private String motivo;

    /**
     * Stored through the boolean-to-string converter; new instances start as false rather than
     * null, as does alterado below.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean cancelamentoAutomatico = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean alterado = Boolean.FALSE;

    /**
     * Items load ordered by the debitoParcelaTributo part of their id; removing one from this list
     * deletes its row on flush.
     */
    @JsonIgnoreProperties("id.cancelamentoDebito")
    @OneToMany(mappedBy = "id.cancelamentoDebito", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id.debitoParcelaTributo")
    private List<CancelamentoDebitoItem> itens = new ArrayList<>();

    private Boolean porTributo;

    public String getSituacao() {
        // Checked first because allMatch on an empty stream is true, which would otherwise report
        // an item-less cancellation as fully reversed.
        if (itens.isEmpty()) {
            return "Sem Itens";
        }
        // For flags [true, true] this gives Sim, [false, false] gives Não, and [true, false] fails
        // both tests and falls through to Parcial.
        Boolean estornado = itens.stream().allMatch(CancelamentoDebitoItem::getEstornado);
        Boolean naoEstornado = itens.stream().noneMatch(CancelamentoDebitoItem::getEstornado);
        if (estornado) {
            return "Sim";
        }
        if (naoEstornado) {
            return "Não";
        }
        return "Parcial";
    }

}
