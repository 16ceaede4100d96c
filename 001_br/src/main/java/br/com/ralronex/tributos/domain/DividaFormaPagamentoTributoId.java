/*
 * Embedded key of a tributo discount entry; @Data gives equality over all five parts.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do tributo de uma forma de pagamento da dívida.
 */
@Embeddable
@Data
public class DividaFormaPagamentoTributoId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimento")
    private Long divida;

    @Column(name = "formapagamento")
    private Long formaPagamento;

    /**
     * A String code in receita, which the Tributo join formula in DividaFormaPagamentoTributo
     * reads.
     */
    @Column(name = "receita")
    private String tributo;

}
