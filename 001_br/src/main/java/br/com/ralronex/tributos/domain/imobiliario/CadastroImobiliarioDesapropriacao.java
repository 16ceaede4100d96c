/*
 * Maps one expropriation record to TRIBIMOBILIARIODESAPROPRIACAO. It holds no reference to its lot
 * and has no merge or copy, so edits go straight through the setters.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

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
 * An expropriation of (part of) a lot: when, how much area and under which decree. The parent
 * writes the link column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIODESAPROPRIACAO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioDesapropriacao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIODESAPROPRIACAO_ID", applyOnMerge = true)
    private Long id;

    private LocalDate dataDesapropriacao;

    /**
     * Starts at zero rather than null. Precision 15 with scale 4 allows 11 integer digits and 4
     * decimals, e.g. 12345678901.2345.
     */
    @Column(precision = 15, scale = 4)
    private BigDecimal areaDesapropriada = BigDecimal.ZERO;

    /**
     * Decree number kept as text, at most 50 characters.
     */
    @Column(length = 50)
    private String decreto;

    @Column(length = 4000)
    private String observacao;
}
