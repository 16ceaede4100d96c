/*
 * Lookup entity for a configuration that groups activities of the cadastro mobiliário, holding an
 * assigned id and a description of up to 150 characters.
 */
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

import org.hibernate.validator.constraints.Length;

/**
 * Configuração que agrupa atividades (CBO) do cadastro mobiliário.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribconfiguracaoatividade")
public class ConfiguracaoAtividade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idconfiguracaoatividade")
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

}
