package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do espelho de um tributo: a dívida e o tributo de origem.
 */
@Data
@Embeddable
public class DividaTributoEspelhoId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimentoorigem")
    private Long dividaOrigem;

    @Column(name = "receitaorigem")
    private String tributoOrigem;

}
