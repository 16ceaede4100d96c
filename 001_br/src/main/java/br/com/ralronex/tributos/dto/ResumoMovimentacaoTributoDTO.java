package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Total das movimentações de tributo agrupado por classificação, justificativa, fundamentação e
 * tipo de dedução.
 */
@Data
public class ResumoMovimentacaoTributoDTO {

    private String classificacaoTributo;
    private String justificativa;
    private String fundamentacao;
    private String tpDeducao;
    private BigDecimal valorTotal;

}
