package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tributo (receita) do ITBI com o valor a cobrar e a base de cálculo.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceitaValorItbiDTO {

    private String receita;
    private BigDecimal valor;
    private BigDecimal baseCalculo;

}
