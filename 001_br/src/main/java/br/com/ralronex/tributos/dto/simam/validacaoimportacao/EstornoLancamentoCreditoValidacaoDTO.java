package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the EstornoLancamentoCredito file read for the SIM-AM import rules: nrRegistro is how
 * many rows share the same reversal number and year, nrEstornoAnterior the reversal number before
 * this one, nrCredito/nrAnoCredito/dtLancamento come from the reversed credit and escopoLei is the
 * scope of the law of cdControleLeiAto.
 */
@Data
public class EstornoLancamentoCreditoValidacaoDTO {
    private Long idTceLancCreditoEst;
    private Long nrEstorno;
    private Long nrAnoEstorno;
    private Long nrEstornoAnterior;
    private Long nrCredito;
    private Long nrAnoCredito;
    private LocalDate dtLancamento;
    private LocalDate dtEstorno;
    private Long cdControleLeiAto;
    private Long escopoLei;
    private BigDecimal vlEstorno;
    private String dsMotivo;
    private Long nrRegistro;
}
