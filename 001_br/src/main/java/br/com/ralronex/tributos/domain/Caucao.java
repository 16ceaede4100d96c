/*
 * Persists a caução in tribcaucao: its entity, its number and the alvará number it backs. Imóveis
 * pledged to it point back here from CadastroImobiliarioCaucao, which holds the many-to-one side.
 * This entity keeps no collection of them.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Caução prestada para um alvará; numerada em sequência por entidade. Os imóveis caucionados
 * ficam em {@link CadastroImobiliarioCaucao}.
 */
@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "tribcaucao")
public class Caucao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Loads lazily, and when serialized the entity's brasao property is skipped.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entidade")
    @NotNull
    @JsonIgnoreProperties("brasao")
    private Entidade entidade;

    /**
     * Business number of the caução, kept apart from the surrogate id. Validation rejects null.
     */
    @NotNull
    @Caption("Caução")
    private Long caucao;

    /**
     * Alvará number as text of up to 30 characters in column numeroalvara.
     */
    @Length(max = 30)
    @Column(name = "numeroalvara")
    @Caption("Número do Alvará")
    private String numeroAlvara;

}
