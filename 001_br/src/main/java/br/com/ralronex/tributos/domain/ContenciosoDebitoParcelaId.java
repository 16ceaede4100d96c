package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave da parcela de um débito em contencioso: o contencioso e a chave da parcela.
 */
@Embeddable
@Data
public class ContenciosoDebitoParcelaId implements Serializable {

    /**
     * The contencioso's id.
     */
    @Column(name = "idcontencioso")
    private Long id;

    private Long entidade;

    private Long exercicio;

    private TipoCadastro tipoCadastro;

    private Long cadastroGeral;

    @Column(name = "guiarecolhimento")
    private Long divida;

    private Long subDivida;

    private Long parcela;

}
