/*
 * Lombok data holder for a year, month, instalment-plan id and note.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

@Data
public class AtualizacaoMonetariaDTO {
    private Long ano;
    private Long mes;
    private Long idparcelamento;
    private String observacao;

}
