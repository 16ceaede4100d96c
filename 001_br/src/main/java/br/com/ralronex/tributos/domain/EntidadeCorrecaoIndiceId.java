package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do índice de incidência: a chave da entidade de correção e o acréscimo a que se refere
 * (código de EntidadeCorrecaoIndiceEnum).
 */
@Data
@Embeddable
public class EntidadeCorrecaoIndiceId implements Serializable {

    private Long entidade;

    private Long exercicio;

    private Long sequencia;

    private String indice;

}
