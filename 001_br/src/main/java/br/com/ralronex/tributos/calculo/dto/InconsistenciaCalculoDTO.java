package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;

/**
 * Error found while calculating a cadastro. Tax calculations carry the tax code and the debt id;
 * assessments carry only the message.
 */
@Data
public class InconsistenciaCalculoDTO {
    private String tributo;
    private Long idDivida;
    private String message;
}
