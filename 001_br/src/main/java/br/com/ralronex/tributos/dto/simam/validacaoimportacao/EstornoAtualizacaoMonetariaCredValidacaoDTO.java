package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the EstornoAtualizacaoMonetariaCredito file read for the SIM-AM import rules:
 * qtdRegistros is how many rows share the same reversal number and year, nrEstornoAnterior the
 * reversal number before this one and nrAtualizacao/nrAnoAtualizacao/dtAtualizacao/nrAnoCredito
 * come from the reversed update.
 */
@Data
public class EstornoAtualizacaoMonetariaCredValidacaoDTO {
    private Long idTceAtualizaMoneCredEst;
    private Long nrEstorno;
    private Long nrAnoEstorno;
    private Long nrEstornoAnterior;
    private Long nrAtualizacao;
    private Long nrAnoAtualizacao;
    private LocalDate dtAtualizacao;
    private Long nrAnoCredito;
    private LocalDate dtEstorno;
    private Long cdControleLeiAto;
    private Long escopoLei;
    private BigDecimal vlEstorno;
    private String dsMotivo;
    private Long qtdRegistros;
}
