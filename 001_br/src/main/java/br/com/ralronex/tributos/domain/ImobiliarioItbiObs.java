/*
 * Maps a dated free-text note attached to an ImobiliarioItbi, stored in its own table and linked
 * back through the idsequencia column. The convenience constructor stamps the note with today's
 * date. The no-args constructor, which JPA uses, leaves data null.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Observação registrada num ITBI.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "observacao"})
@Entity
@Table(name = "tribimobiliarioitbiobs")
public class ImobiliarioItbiObs implements EloEntity<Long>, Serializable {

    // Equality and hashCode use only this key, so two unsaved notes whose ids are both null
    // compare equal.
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // Kept out of JSON so that serializing a note does not walk back into its ITBI.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "idsequencia", referencedColumnName = "idsequencia")
    private ImobiliarioItbi imobiliarioItbi;

    @Length(max = 4000)
    private String observacao;

    private LocalDate data;

    public ImobiliarioItbiObs(String observacao) {
        this.observacao = observacao;
        // LocalDate.now() reads the JVM default time zone, so the stamped date follows the
        // server's clock.
        this.data = LocalDate.now();
    }
}
