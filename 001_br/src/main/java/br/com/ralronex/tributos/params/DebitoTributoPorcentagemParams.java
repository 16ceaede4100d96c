package br.com.ralronex.tributos.params;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A revenue (tributo) and the percentage of it to cancel.
 */
@Data
public class DebitoTributoPorcentagemParams {
    private String tributo;
    private BigDecimal porcentagem;
}
