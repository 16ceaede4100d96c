/*
 * Maps a revenue type of tribreceitatipo with its classification; Tributo rows point here through
 * their tiporeceita column, and equality uses id only.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.dto.ClassificacaoTipoTributo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Tipo de tributo (tipo de receita), com a classificação (imposto, taxa, contribuição...) usada nas
 * isenções e reduções.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribreceitatipo")
public class TipoTributo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tiporeceita")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * May be null, since no NotNull constraint is declared here, unlike the required fields of
     * Tributo.
     */
    @Column(name = "classificacaoreceitatipo")
    @Caption("Classificação")
    private ClassificacaoTipoTributo classificacaoTipoTributo;

}
