package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Item of a lot sent to accounting: the values of one revenue grouped by classification, legal
 * situation and deduction operation.
 */
@Data
public class LoteItemIntegracaoContabilDTO {
    private String tributo;
    private String descricaoTributo;
    private ClassificacaoTributo classificacao;
    private SituacaoLegal situacaoLegal;
    private TipoMovimento tipoMovimento;
    private Long tipoTributo;
    private Boolean inscrito;
    private BigDecimal valorTributo = BigDecimal.ZERO;
    private Long tipoOperacaoDeducao;
    private BigDecimal valorDeducao = BigDecimal.ZERO;
}
