/*
 * Lookup entity holding the reasons that can be given when a protest is cancelled, stored in
 * TRIBPROTESTOMOTIVOCANCELAMENTO. Identity is the id alone, and the generated toString prints both
 * fields.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;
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
 * Reason chosen when a protest is cancelled.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
@Entity
@Table(name = "TRIBPROTESTOMOTIVOCANCELAMENTO")
public class ProtestoMotivoCancelamento implements EloEntity<Long>, Serializable {

    /**
     * Column idprotestomotivocancelamento; a new row gets its value from the sequence named here.
     */
    @Id
    @EloSequence(sequenceName = "s05idprotestomotivocancelamento")
    @Column(name = "idprotestomotivocancelamento")
    private Long id;

    @Column(length = 250)
    private String descricao;
}
