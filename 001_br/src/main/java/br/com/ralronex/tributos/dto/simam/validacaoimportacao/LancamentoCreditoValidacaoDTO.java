package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the LancamentoCredito file read for the SIM-AM import rules: nrRegistro is how many rows
 * share the same credit number and year, nrCreditoAnterior the credit number before this one,
 * escopoLei the scope of the law of cdControleLeiAto.
 */
@Data
public class LancamentoCreditoValidacaoDTO {
    private Long idTceLancCredito;
    private Long nrCredito;
    private Long nrAnoCredito;
    private Long nrCreditoAnterior;
    private Long idTipoCredito;
    private Long idTipoNaturezaCredito;
    private Long idTipoOperacaoCredito;
    private LocalDate dtLancamento;
    private Long nrAnoBase;
    private Long nrMesBase;
    private Long cdControleLeiAto;
    private Long escopoLei;
    private BigDecimal vlLancamento;
    private Long nrRegistro;
}
