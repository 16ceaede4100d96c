/*
 * Maps one demolition record to TRIBIMOBILIARIOSEGMENTODML. It keeps no reference back to its
 * segment, which owns the link.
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
 * A demolition of (part of) a building segment. The segment writes the link column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIOSEGMENTODML")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioSegmentoDemolicao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOSEGMENTODML_ID", applyOnMerge = true)
    private Long id;

    private LocalDate dataDemolicao;

    /**
     * Demolished area, zero until set. Scale 4 keeps four decimals, so 12.5 is stored as 12.5000.
     */
    @Column(precision = 15, scale = 4)
    private BigDecimal areaDemolida = BigDecimal.ZERO;

    /**
     * Permit (alvará) number kept as text, at most 50 characters.
     */
    @Column(length = 50)
    private String alvara;

    /**
     * Free notes of up to 4000 characters.
     */
    @Column(length = 4000)
    private String observacao;
}
