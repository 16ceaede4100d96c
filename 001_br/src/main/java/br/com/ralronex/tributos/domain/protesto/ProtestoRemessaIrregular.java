/*
 * Lookup table of irregularity codes. It is keyed by the code string itself rather than by a
 * generated number, so rows are identified, compared and hashed by that code.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Irregularity code the protest office (CRA) returns for a remitted title, with its description.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
@Entity
@Table(name = "TRIBPROTESTOREMESSAIRREGULAR")
public class ProtestoRemessaIrregular implements EloEntity<String>, Serializable {

    /**
     * Two-character code held in column irregularidade. No sequence is declared, so each row's
     * code must be set before it is saved.
     */
    @Id
    @Column(name = "irregularidade", length = 2)
    private String id;

    @Column(length = 250)
    private String descricao;
}
