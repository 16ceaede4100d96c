package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Espelho de um tributo de dívida: o tributo de outra dívida que acompanha o de origem (lançado
 * junto com ele).
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribguiareceitaespelho")
public class DividaTributoEspelho implements EloEntity<DividaTributoEspelhoId>, Serializable {

    @EmbeddedId
    private DividaTributoEspelhoId id;

    @Column(name = "guiarecolhimentoespelho")
    private Long dividaEspelho;

    @Column(name = "receitaespelho")
    private String tributoEspelho;

}
