package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the AtualizacaoMonetariaCredito file read for the SIM-AM import rules:
 * qtdRegistrosAttMoneCredito is how many rows share the same update number and year,
 * nrAtualizacaoAnterior the update number before this one and nrAtualizacaoCredito how many
 * updates the credit has in the month.
 */
@Data
public class AttMonetariaCreditoValidacaoDTO {
    private Long idTceAtualizaMoneCred;
    private Long nrAtualizacao;
    private Long nrAnoAtualizacao;
    private Long nrAtualizacaoAnterior;
    private Long nrCredito;
    private Long nrAnoCredito;
    private Long idTipoAtualizacaoCredito;
    private LocalDate dtAtualizacao;
    private Long cdControleLeiAto;
    private Long escopoLei;
    private BigDecimal vlAtualizacao;
    private Long nrAtualizacaoCredito;
    private Long qtdRegistrosAttMoneCredito;
}
