package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Valor escolhido pelo usuário num grupo de facetas da busca.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectedFacetDTO {

    private String facetName;
    private String facetValue;

}
