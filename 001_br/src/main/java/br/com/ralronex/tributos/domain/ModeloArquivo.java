package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Leiaute de arquivo bancário (remessa ou retorno) de um módulo. Os convênios o referenciam pelo
 * módulo e pelo código do modelo.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "modeloarquivo")
public class ModeloArquivo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @NotNull(message = "Módulo é obrigatório")
    @Length(max = 2)
    private String modulo;

    @NotNull(message = "Modelo é obrigatório")
    @Caption("Modelo")
    private Long modeloArquivo;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}
