/*
 * Plain Lombok @Data holder with no logic; the three amounts are BigDecimal, and idDebito ties
 * each row to its debt.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Tributo lançado num débito na consulta.
 */
@Data
public class DebitoTributoConsultaDTO {

    private Long idDebito;
    private String tributo;
    private String descricaoTributo;
    private Long ordem;
    private BigDecimal valorTributo;
    private BigDecimal valorRenuncia;
    private BigDecimal valorBaseCalculo;

}
