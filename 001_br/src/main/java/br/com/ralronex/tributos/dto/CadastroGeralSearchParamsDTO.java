package br.com.ralronex.tributos.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;

/**
 * Texto digitado na busca de cadastros e as facetas selecionadas.
 */
@Data
public class CadastroGeralSearchParamsDTO {

    private String search = "";
    private List<SelectedFacetDTO> facets = new ArrayList<>();

    /**
     * Valor da primeira faceta selecionada com esse nome.
     */
    public Optional<String> getFacetValue(String facetName) {
        return facets.stream()
                .filter(facet -> facetName.equals(facet.getFacetName()))
                .map(SelectedFacetDTO::getFacetValue)
                .findFirst();
    }
}
