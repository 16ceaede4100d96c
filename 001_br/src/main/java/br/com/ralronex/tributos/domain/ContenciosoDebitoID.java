package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do débito de um contencioso: o contencioso e a chave do débito.
 */
@Embeddable
@Data
public class ContenciosoDebitoID implements Serializable {

    @Column(name = "idcontencioso")
    private Long idContencioso;

    private Long entidade;

    private Long exercicio;

    private TipoCadastro tipoCadastro;

    private Long cadastroGeral;

    @Column(name = "guiarecolhimento")
    private Long divida;

    private Long subDivida;

}
