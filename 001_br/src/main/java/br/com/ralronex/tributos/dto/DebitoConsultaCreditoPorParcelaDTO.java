/*
 * Plain holder for one taxpayer credit per parcel and tax, keyed by `entidade`, `exercicio` and
 * `creditoContribuinte`, with its dates and posted amount.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Crédito do contribuinte ligado a uma parcela do débito.
 */
@Data
public class DebitoConsultaCreditoPorParcelaDTO {

    private Long entidade;
    private Long exercicio;
    private Long creditoContribuinte;
    private Long parcela;
    private String tributo;
    private LocalDate dataMovimento;
    private LocalDate dataPagamento;
    private BigDecimal valorLancado;

}
