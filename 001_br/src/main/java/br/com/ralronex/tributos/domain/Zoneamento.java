package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.envers.Audited;
import org.hibernate.validator.constraints.Length;

/**
 * Zona urbana (zoneamento) em que fica o imóvel. Auditada junto com os cadastros que a referenciam.
 */
@Data
@EqualsAndHashCode(of = "id")
@Audited
@Entity
@Table(name = "tribzoneamento")
public class Zoneamento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idzoneamento")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}
