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
 * A municipality served by the protest comarca of another one: titles of people living in the
 * covered municipality (codIbgeComarcaAbrangente) go to the principal municipality's comarca.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
@Entity
@Table(name = "TRIBIBGEPROTESTOABRANGENTE")
public class IbgeProtestoAbrangente implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "s05idibgeprotestoabrangente")
    private Long id;

    @Column(nullable = false)
    private Long codIbgeComarcaPrincipal;

    @Column(length = 250)
    private String descricaoMunicipioPrincipal;

    @Column(nullable = false, unique = true)
    private Long codIbgeComarcaAbrangente;

    @Column(length = 250)
    private String descricaoMunicipioAbrangente;
}
