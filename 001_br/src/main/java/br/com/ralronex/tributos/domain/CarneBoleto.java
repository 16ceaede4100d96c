/*
 * Join row that places one Bloqueto in a Carne, stored in tribcarnebloqueto. Carne.addBoleto
 * builds these rows, and Carne's boletos list cascades every operation and removes orphans. Saving
 * the carnê or trimming that list therefore writes or deletes these rows.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Boleto que faz parte de um carnê.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribcarnebloqueto")
public class CarneBoleto implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Owning side of Carne.boletos. Its three join columns match the three fields of CarneId
     * (entidade, exercicio and carne), so each row stores the carnê's full key, including its
     * number.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "carne", referencedColumnName = "carne")
    })
    private Carne carne;

    /**
     * References the boleto's idkey through column idbloqueto, and loads eagerly by JPA's default
     * for many-to-one.
     */
    @ManyToOne
    @JoinColumn(name = "idbloqueto", referencedColumnName = "idkey")
    private Bloqueto boleto;

}
