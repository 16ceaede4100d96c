package br.com.ralronex.tributos.calculo.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A boleto of a print-lot item, as written in the print-shop file (segment O).
 */
@Data
public class ArquivoGraficaBoletoDTO {
    private Long idItemLoteImpressao;
    private Long parcela;
    private Boolean cotaUnica;
    private LocalDate dataVencimento;
    private BigDecimal valor;
    private BigDecimal valorDesconto;
    private String nossoNumero;
    private String codigoBarras;
    private String linhaDigitavel;
    private String textoQrCode;
}
