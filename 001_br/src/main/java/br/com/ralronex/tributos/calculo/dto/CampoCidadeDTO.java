/*
 * Offers the cidade table's code and name to auto-completion, each column with its own display
 * label.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;

@Data
@AutoCompleteDetail(table = "cidade")
public class CampoCidadeDTO {

    @AutoCompleteDetail(label = "Código da cidade")
    private Long cidade;

    @AutoCompleteDetail(label = "Nome da cidade")
    private String descricao;

}
