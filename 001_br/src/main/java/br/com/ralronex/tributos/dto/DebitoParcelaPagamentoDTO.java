/*
 * Plain Lombok @Data carrier with no logic: Lombok generates the accessors, equals, hashCode and
 * toString. Amounts are BigDecimal and dates LocalDate; estorno is a Boolean wrapper, so besides
 * true and false it is null when never set.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Pagamento que quitou (total ou parcialmente) uma parcela do débito.
 */
@Data
public class DebitoParcelaPagamentoDTO {

    private Long entidade;
    private Long exercicioPagamento;
    private Long pagamento;
    private Long parcela;
    private Long lote;
    private Long exercicioLote;
    private Long exercicioBloqueto;
    private Long bloqueto;
    private String banco;
    private LocalDate dataPagamento;
    private LocalDate dataCredito;
    private BigDecimal valorPrincipal;
    private BigDecimal valorJuros;
    private BigDecimal valorMulta;
    private BigDecimal valorCorrecao;
    private BigDecimal valorDesconto;
    private BigDecimal valorPago;
    private Boolean estorno;

}
