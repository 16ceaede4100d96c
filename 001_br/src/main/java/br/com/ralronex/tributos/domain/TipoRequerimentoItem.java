/*
 * Maps one charged line of a request type, with its description, tributo code and unit price; it
 * belongs to the TipoRequerimento that cascades its lifecycle.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Item cobrado num tipo de requerimento: o tributo lançado e o seu valor unitário.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribtiporequerimentoitem")
public class TipoRequerimentoItem implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // Hidden from JSON so that serializing a request type does not loop back from its items to
    // itself; an item read from JSON therefore has no parent until one is set.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "tiporequerimento", referencedColumnName = "tiporequerimento")
    private TipoRequerimento tipoRequerimento;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

    /**
     * Code of the tributo launched for the item.
     */
    @Column(name = "receita")
    @Length(max = 20)
    private String tributo;

    // Starts at zero, so an item saved without a price charges nothing rather than holding null.
    private BigDecimal valorUnitario = BigDecimal.ZERO;

}
