/*
 * Holds one segment's built area and predial values for IPTU and ITBI; amounts default to zero,
 * while sequencia and tipoSegmento start null.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Valores venais calculados para um segmento (construção) do imóvel.
 */
@Data
public class ValoresImobiliarioSegmentoDTO {

    private Integer sequencia;
    private Integer tipoSegmento;
    private String descricaoTipoSegmento;
    private BigDecimal areaConstruida = BigDecimal.ZERO;
    private BigDecimal valorVenalPredial = BigDecimal.ZERO;
    private BigDecimal valorVenalPredialItbi = BigDecimal.ZERO;

}
