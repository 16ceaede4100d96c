package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Cancelamento que atingiu uma parcela do débito, com o motivo e o valor cancelado por tributo.
 */
@Data
public class DebitoConsultaCancelamentoPorParcelaDTO {

    private Long idCancelamento;
    private Long exercicioCancelamento;
    private LocalDate dataCancelamento;
    private Long parcela;
    private String tributo;
    private String motivo;
    private String descricaoMotivoDeducao;
    private String usuario;
    private BigDecimal valorCancelado;

}
