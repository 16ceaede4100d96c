/*
 * Lombok generates the no-argument constructor, accessors, equals, hashCode and toString over all
 * six fields, so two parameter sets are equal only when every field, the correction list included,
 * matches.
 */
package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.MudancaMonetaria;
import br.com.ralronex.tributos.domain.Tributo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Agrupa os parâmetros necessários para realizar o cálculo dos acréscimos tributários.
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Data
public class ParametroCalculoAcrescimoDTO {

    private EntidadeCorrecaoDTO entidadeCorrecao;

    private Tributo tributo;

    private FormaCorrecao formaCorrecao;

    private FormaPagamento formaPagamento;

    private DividaFormaPagamentoDTO dividaFormaPagamento;

    /**
     * Starts as an empty list instead of null, so a new instance can be iterated or appended to
     * before any setter is called.
     */
    private List<MudancaMonetaria> correcoesMonetarias = new ArrayList<>();

}
