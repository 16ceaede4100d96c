package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A request for a permit (alvará) that reached the program through the geo integration.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribsolicitacaoalvara")
public class SolicitacaoAlvara implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;
}
