/*
 * Maps one legal representative: the mobiliário record it belongs to, the person, an optional job
 * title, and start and end dates.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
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
 * Representante legal de um cadastro mobiliário num período.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribrepresentantelegal")
public class RepresentanteLegal implements EloEntity<Long>, Serializable {

    /**
     * toString prints only this id, so logging the object leaves the lazy record association
     * untouched.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Lazy, so Hibernate loads the record on first access, and reading it after the session closes
     * can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROMOBILIARIO_IDKEY")
    private CadastroMobiliario cadastroMobiliario;

    @ManyToOne
    @JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
    @Caption("Pessoa")
    private Pessoa pessoa;

    @Length(max = 100)
    @Caption("Cargo")
    private String cargo;

    /**
     * Neither date is required, and nothing in this class checks their order.
     */
    private LocalDate dataInicio;

    private LocalDate dataFim;

}
