package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;

/**
 * One answer of a dynamic field, as read by the boletim queries of the calculation. referencia is
 * the id of the owner (cadastro, segmento or testada) the answer belongs to.
 */
@Data
public class RespostaDTO {
    private Long referencia;
    private Long idCampo;
    private String identificador;
    private String valor;
    private Double alternativaValor;
}
