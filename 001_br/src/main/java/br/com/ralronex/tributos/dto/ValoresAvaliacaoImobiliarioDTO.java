package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Valores venais de um imóvel pela avaliação configurada (para IPTU e para ITBI), somando os dos
 * segmentos, que também vêm um a um. Sem avaliação, todos ficam zerados.
 */
@Data
public class ValoresAvaliacaoImobiliarioDTO {

    private BigDecimal valorVenalPredial = BigDecimal.ZERO;
    private BigDecimal valorVenalTerritorial = BigDecimal.ZERO;
    private BigDecimal valorVenalPredialITBI = BigDecimal.ZERO;
    private BigDecimal valorVenalTerritorialITBI = BigDecimal.ZERO;
    private List<ValoresImobiliarioSegmentoDTO> segmentos = new ArrayList<>();

    public BigDecimal getValorVenalTotal() {
        return valorVenalPredial.add(valorVenalTerritorial);
    }

    public BigDecimal getValorVenalTotalITBI() {
        return valorVenalPredialITBI.add(valorVenalTerritorialITBI);
    }
}
