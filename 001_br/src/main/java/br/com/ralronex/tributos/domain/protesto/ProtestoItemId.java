/*
 * Composite key of a protest item, embedded in ProtestoItem: the owning Protesto, joined through
 * idprotesto, plus a sequence number. Lombok generates the static factory of(protesto, sequencia).
 * Equality covers both fields, so items of the same protest are told apart only by their sequence.
 */
package br.com.ralronex.tributos.domain.protesto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Key of a protest item: its protest and its sequence within it.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@EqualsAndHashCode
@ToString
public class ProtestoItemId implements Serializable {

    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprotesto", referencedColumnName = "idprotesto", nullable = false)
    private Protesto protesto;

    @Column(nullable = false)
    private Long sequencia;
}
