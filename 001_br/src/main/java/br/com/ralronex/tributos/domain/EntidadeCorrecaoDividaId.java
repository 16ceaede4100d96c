package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave da dívida vinculada a uma entidade de correção: a chave da entidade de correção e o código
 * da dívida.
 */
@Data
@Embeddable
public class EntidadeCorrecaoDividaId implements Serializable {

    private Long entidade;

    private Long exercicio;

    private Long sequencia;

    @Column(name = "guiarecolhimento")
    private Long divida;

}
