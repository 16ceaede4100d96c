/*
 * Offers the logradouro table's code and description to auto-completion, each column with its own
 * display label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

@Data
@AutoCompleteDetail(table = "logradouro")
public class CampoLogradouroDTO {

    @AutoCompleteDetail(label = "Código do logradouro")
    private Long logradouro;

    @AutoCompleteDetail(label = "Descrição do logradouro")
    private String descricao;

}
