/*
 * Offers the bairro table's code and description to auto-completion, each column with its own
 * display label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

@Data
@AutoCompleteDetail(table = "bairro")
public class CampoBairroDTO {

    @AutoCompleteDetail(label = "Código do bairro")
    private Long bairro;

    @AutoCompleteDetail(label = "Descrição do bairro")
    private String descricao;

}
