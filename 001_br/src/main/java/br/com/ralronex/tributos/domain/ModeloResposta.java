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
 * Resposta modelo de um campo dos boletins de cadastro antigos. Cada campo do modelo (modeloCampo)
 * tem suas respostas; as respostas de um boletim são casadas pelo campo.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribmodeloresposta")
public class ModeloResposta implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "modeloresposta")
    private Long id;

    @Column(name = "modelocampo", nullable = false)
    @Caption("Campo")
    private Long modeloCampo;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}
