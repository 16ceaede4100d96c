/*
 * Maps the link between a contested case and one debt (tribcontenciosodebito) together with that
 * debt's installments. The composite key ContenciosoDebitoID is shared with the Debito association
 * through MapsId, and ContenciosoDebitoParcela rows hang off the same key columns plus
 * idcontencioso. The derived getters read display values from debito and return empty or zero
 * values when it is null.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "tribcontenciosodebito")
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
public class ContenciosoDebito implements Serializable, EloEntity<ContenciosoDebitoID> {

    @EmbeddedId
    private ContenciosoDebitoID id;

    /**
     * Joins on six key columns of Debito that also sit in the embedded id; it is kept out of JSON
     * and the metamodel, so clients see the debt only through the derived getters below.
     */
    @MapsId("entidade,exercicio,divida,tipocadastro,cadastrogeral,subdivida")
    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida")})
    private Debito debito;

    @Convert(converter = SituacaoContenciosoDebitoConverter.class)
    private SituacaoContenciosoDebito situacao;

    /**
     * Unidirectional: the seven join columns sit on the installment table and are written on
     * insert only; installments removed from this list are deleted, and saves cascade to them.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumns({@JoinColumn(name = "idcontencioso", referencedColumnName = "idcontencioso", updatable = false),
            @JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro", updatable = false),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastrogeral", updatable = false),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento", updatable = false),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida", updatable = false)})
    private List<ContenciosoDebitoParcela> parcelas = new ArrayList<>();

    /**
     * Yields 0 rather than null when debito is null, so 0 means no linked debt.
     */
    public Long getIdDebito() {
        return Optional.ofNullable(debito).map(Debito::getId).orElse(0l);
    }

    public String getSituacaoDetalhada() {
        return Optional.ofNullable(situacao).map(SituacaoContenciosoDebito::getDescricao).orElse("");
    }

    /**
     * Takes Debito's own total; BigDecimal.ZERO keeps sums over several debts free of nulls.
     */
    public BigDecimal getValorTotal() {
        return Optional.ofNullable(debito).map(Debito::getValorTotalDebito).orElse(BigDecimal.ZERO);
    }

    /**
     * Without a debito this returns a fresh empty list, so anything added to it is not kept.
     */
    public List<DebitoTributo> getTributos() {
        return Optional.ofNullable(debito).map(Debito::getTributos).orElse(new ArrayList<>());
    }

    /**
     * Empty string when either debito or its divida is null.
     */
    public String getDividaDetalhada() {
        return Optional.ofNullable(debito).map(Debito::getDivida).map(Divida::getDescricao).orElse("");
    }
}
