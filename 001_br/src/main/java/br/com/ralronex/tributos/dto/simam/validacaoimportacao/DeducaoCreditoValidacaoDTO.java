package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Row of the DeducaoCredito file read for the SIM-AM import rules: nrRegistroDeducao is how many
 * rows share the same deduction number and year, nrRegistroCredito how many credits match,
 * nrDeducaoAnterior the deduction number before this one; the *LancCredito fields come from the
 * credit launch, tipoDeducaoTribTipoDeducao from the deduction type table and
 * cdControleLeiAtoCgAto/escopoLei from the law table.
 */
@Data
public class DeducaoCreditoValidacaoDTO {
    private Long id;
    private Long nrDeducao;
    private Long nrAnoDeducao;
    private Long nrDeducaoAnterior;
    private Long nrCredito;
    private Long nrAnoCredito;
    private Long nrCreditoLancCredito;
    private Long nrAnoCreditoLancCredito;
    private LocalDate dtLancamentoCredito;
    private Long idTipoDeducaoCredito;
    private Long tipoDeducaoTribTipoDeducao;
    private Long cdControleLeiAto;
    private Long cdControleLeiAtoCgAto;
    private Long escopoLei;
    private LocalDate dtDeducao;
    private BigDecimal vlDeducao;
    private String dsMotivo;
    private Long nrRegistroDeducao;
    private Long nrRegistroCredito;
}
