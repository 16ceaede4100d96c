package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da pesquisa de créditos do contribuinte; os nomes seguem os aliases da consulta.
 */
@Data
@NoArgsConstructor
public class CreditoContribuintePesquisaDTO {

    private Long entidade;
    private Long exercicio;
    private Long creditoContribuinte;
    private Long lote;
    private Long exercicioLote;
    private LocalDate dataMovimento;
    private LocalDate dataPagamento;
    private BigDecimal valorCredito;
    private Long sequenciaArquivo;

}
