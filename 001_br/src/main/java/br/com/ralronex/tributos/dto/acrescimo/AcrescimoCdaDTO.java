package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * What the surcharge calculation of one CDA item needs, as the CDA item query selects it.
 */
@Data
public class AcrescimoCdaDTO {
    private Long entidade;
    private Long exercicio;
    private Long idDivida;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataVencimento;
    private Long formaCorrecao;
    private Boolean parcelado = Boolean.FALSE;
    private SituacaoLegal situacaoLegal;
    private String tributo;
    private BigDecimal valor = BigDecimal.ZERO;
    private Boolean calculaValorDesconto = Boolean.FALSE;
}
