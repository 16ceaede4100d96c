package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do grupo de vencimento: a dívida (entidade, exercício e código) e o número do grupo.
 */
@Embeddable
@Data
public class DividaGrupoVencimentoId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimento")
    private Long divida;

    @Column(name = "grupovencimento")
    private Long grupoVencimento;

}
