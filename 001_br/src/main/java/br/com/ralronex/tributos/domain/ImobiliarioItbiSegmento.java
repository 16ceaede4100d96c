/*
 * Maps one building segment of a property as recorded for an ITBI transfer. It joins to the ITBI
 * through idsequencia and to its TipoSegmento through the segment-type code. Area and valor venal
 * start at zero, so a fresh instance reads zero rather than null until they are set.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Segmento (edificação) do imóvel incluído na transmissão de um ITBI.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "sequencia"})
@Entity
@Table(name = "tribimobiliarioitbisegmento")
public class ImobiliarioItbiSegmento implements EloEntity<Long>, Serializable {

    // Identity, hashCode and equality rest on this key alone.
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // Kept out of JSON to avoid serializing the back-reference to the parent ITBI.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "idsequencia", referencedColumnName = "idsequencia")
    private ImobiliarioItbi imobiliarioItbi;

    /**
     * Sequence of the segment in the cadastro imobiliário.
     */
    private Long sequencia;

    // Joined through the tiposegmento column on both sides.
    @ManyToOne
    @JoinColumn(name = "tiposegmento", referencedColumnName = "tiposegmento")
    private TipoSegmento tipoSegmento;

    // The zero default only covers construction; calling the setter with null still stores null.
    private BigDecimal areaConstruida = BigDecimal.ZERO;

    private BigDecimal valorVenal = BigDecimal.ZERO;

}
