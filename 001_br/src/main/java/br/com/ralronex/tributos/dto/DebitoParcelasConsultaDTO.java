/*
 * Lombok @Data row whose one piece of logic is a label derived from situacaoLegal.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Parcela de um débito na consulta: vencimento, situações e valores.
 */
@Data
public class DebitoParcelasConsultaDTO {

    private Long idDebito;
    private Long parcela;
    private LocalDate dataVencimento;
    private Integer situacaoLegal;
    private Long situacaoDebito;
    private String situacaoDebitoDescricao;
    private String situacaoDebitoSigla;
    private LocalDate dataSituacao;
    private LocalDate dataPagamento;
    private BigDecimal valor;
    private BigDecimal valorPago;

    /**
     * Computed on each call rather than stored: a null situacaoLegal gives null; otherwise the
     * code is looked up through SituacaoLegal.fromValue and that value's description is returned.
     */
    public String getSituacaoLegalDescricao() {
        return situacaoLegal == null ? null : SituacaoLegal.fromValue(situacaoLegal).getDescricao();
    }
}
