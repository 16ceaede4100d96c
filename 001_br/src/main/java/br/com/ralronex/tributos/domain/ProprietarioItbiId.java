/*
 * Composite key embedded by ProprietarioItbi. The role is part of key equality, so the same person
 * can appear twice on one ITBI only under different roles.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave da parte de um ITBI: o ITBI, a pessoa e o seu papel na transmissão.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"imobiliarioItbi", "pessoa", "tipoProprietario"})
@ToString(of = {"pessoa", "tipoProprietario"})
@Embeddable
public class ProprietarioItbiId implements Serializable {

    // Hidden from Jackson and left out of toString, but still part of equals and hashCode.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumn(name = "idsequencia", referencedColumnName = "idsequencia")
    private ImobiliarioItbi imobiliarioItbi;

    @ManyToOne
    @JoinColumn(name = "pessoa", referencedColumnName = "pessoa")
    private Pessoa pessoa;

    // Stored in a column one character wide.
    @Column(name = "tipoproprietario", length = 1)
    private TipoProprietarioItbi tipoProprietario;

}
