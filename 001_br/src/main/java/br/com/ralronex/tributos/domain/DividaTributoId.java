package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do tributo de uma dívida: a dívida (entidade, exercício e código) e o código do tributo.
 */
@Embeddable
@Data
public class DividaTributoId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimento")
    private Long divida;

    @NotNull(message = "Tributo é obrigatório")
    @Column(name = "receita")
    private String tributo;

}
