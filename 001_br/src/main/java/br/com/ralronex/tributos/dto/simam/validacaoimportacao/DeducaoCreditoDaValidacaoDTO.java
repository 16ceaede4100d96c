package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the DeducaoCreditoDividaAtiva file read for the SIM-AM import rules:
 * qtdRegistrosDeducaoDa is how many rows share the same deduction number and year,
 * qtdRegistrosDivida how many debts match, nrDeducaoAnterior the deduction number before this one
 * (0 for the first); dtInscricao comes from the debt inscription and escopolei is the scope of the
 * law of cdControleLeiAto.
 */
@Data
public class DeducaoCreditoDaValidacaoDTO {
    private Long idTceDeducaoCreditoDa;
    private Long nrDeducao;
    private Long nrAnoDeducao;
    private Long nrDeducaoAnterior;
    private Long nrDivida;
    private Long nrAnoDivida;
    private Long tipoDeducao;
    private Long cdControleLeiAto;
    private Long escopolei;
    private LocalDate dtDeducao;
    private LocalDate dtInscricao;
    private BigDecimal vlDeducao;
    private String dsMotivo;
    private Long qtdRegistrosDeducaoDa;
    private Long qtdRegistrosDivida;
}
