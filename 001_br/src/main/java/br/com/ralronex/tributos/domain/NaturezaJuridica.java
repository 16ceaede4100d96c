/*
 * Maps the legal-nature table, where each row holds an optional description, a short code and a
 * link to a mobiliary person type. Equality uses only the id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Natureza jurídica de um cadastro mobiliário, própria de um tipo de pessoa mobiliária.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribnaturezajuridica")
public class NaturezaJuridica implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idnaturezajuridica")
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

    /**
     * The code is a text of at most 10 characters, kept apart from the numeric id.
     */
    @Length(max = 10)
    @Caption("Código")
    private String codigo;

    /**
     * This is an optional many-to-one join on idpessoamobiliario, since no constraint requires it.
     */
    @ManyToOne
    @JoinColumn(name = "idpessoamobiliario", referencedColumnName = "idpessoamobiliario")
    private PessoaMobiliario pessoaMobiliario;

}
