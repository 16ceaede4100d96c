package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the EstornoDeducaoCredito file read for the SIM-AM import rules: nrRegistroEstorno is how
 * many rows share the same reversal number and year, nrRegistroDeducao how many deductions match;
 * the *DeducaoCredito fields come from the reversed deduction and cdControleLeiAtoCgAto/escopoLei
 * from the law table.
 */
@Data
public class EstornoDeducaoCreditoValidacaoDTO {
    private Long id;
    private Long nrEstorno;
    private Long nrAnoEstorno;
    private Long nrDeducao;
    private Long nrAnoDeducao;
    private Long nrDeducaoDeducaoCredito;
    private Long nrAnoDeducaoDeducaoCredito;
    private Long nrAnoCreditoDeducaoCredito;
    private LocalDate dtDeducaoDeducaoCredito;
    private Long cdControleLeiAto;
    private Long cdControleLeiAtoCgAto;
    private Long escopoLei;
    private LocalDate dtEstorno;
    private BigDecimal vlEstorno;
    private String dsMotivo;
    private Long nrRegistroEstorno;
    private Long nrRegistroDeducao;
}
