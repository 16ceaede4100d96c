/*
 * Composite key that pairs a ComunicadoCadastro, joined through four columns, with an
 * idDebitoParcelaReceita. Equality uses both parts, so the same parcela may appear once under each
 * comunicado cadastro.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave do débito de um comunicado: o cadastro do comunicado e a parcela-tributo comunicada.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"comunicadoCadastro", "idDebitoParcelaReceita"})
@ToString(of = "idDebitoParcelaReceita")
@Embeddable
public class ComunicadoDebitoId implements Serializable {

    // The four join columns are not updatable, so changing this reference on a saved row does not
    // move it to another comunicado cadastro. The reference loads lazily and is hidden from JSON.
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @MetaModelIgnore
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
            @JoinColumn(name = "idComunicado", referencedColumnName = "idComunicado", updatable = false),
            @JoinColumn(name = "sequencia", referencedColumnName = "sequencia", updatable = false)})
    private ComunicadoCadastro comunicadoCadastro;

    // Only this value appears in toString, so logging a key does not touch the lazy reference.
    @Column(name = "iddebitoparcelareceita")
    private Long idDebitoParcelaReceita;

}
