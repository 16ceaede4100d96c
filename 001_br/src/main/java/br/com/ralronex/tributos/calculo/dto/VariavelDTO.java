package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;

/**
 * One value read while a script line was evaluated, kept for the calculation trace.
 */
@Data
public class VariavelDTO {
    private String variavel;
    private Object valor;
}
