package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Minimum down payment computed by the AISE web service and the largest number of instalments that
 * keeps the minimum instalment value.
 */
@Data
public class ValorEntradaDTO {
    @JsonProperty("valorentrada")
    private BigDecimal valorEntrada;
    @JsonProperty("numeroparcela")
    private Integer numeroParcela;
}
