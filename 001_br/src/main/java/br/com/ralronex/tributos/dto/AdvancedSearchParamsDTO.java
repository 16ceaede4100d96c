package br.com.ralronex.tributos.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Busca avançada: cada campo informado precisa casar, além das facetas selecionadas.
 */
@Data
public class AdvancedSearchParamsDTO {

    private List<AdvancedSearchItemDTO> fields = new ArrayList<>();
    private List<SelectedFacetDTO> facets = new ArrayList<>();

}
