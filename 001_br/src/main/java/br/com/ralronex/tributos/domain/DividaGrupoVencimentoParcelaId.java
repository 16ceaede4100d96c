/*
 * Key of a grupo de vencimento parcela; the first four parts repeat the grupo's own key.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave da parcela de um grupo de vencimento.
 */
@Embeddable
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DividaGrupoVencimentoParcelaId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimento")
    private Long divida;

    @Column(name = "grupovencimento")
    private Long grupoVencimento;

    /**
     * While null, DividaGrupoVencimentoParcela.getParcela falls back to its transient number.
     */
    private Long parcela;

}
