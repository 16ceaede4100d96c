/*
 * Combines a FacetField's name and range flag with the Hibernate Search facets returned for it
 * into one category, keeping the facets in the order of the given list.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.hibernatesearch.facet.FacetField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.query.facet.Facet;

/**
 * Um grupo de facetas da busca com os valores disponíveis e quantos resultados tem cada um.
 */
@Data
@NoArgsConstructor
public class FacetCategoriaDTO {

    private String name;
    private Boolean rangeType;
    private List<FacetItemDTO> facets = new ArrayList<>();

    public static FacetCategoriaDTO of(FacetField facetField, List<Facet> facets) {
        FacetCategoriaDTO dto = new FacetCategoriaDTO();
        dto.setName(facetField.getName());
        dto.setRangeType(facetField.getIsRangeType());
        dto.setFacets(facets.stream()
                .map(facet -> new FacetItemDTO(facet.getValue(), facet.getCount()))
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * Static nested class, so it is created without a FacetCategoriaDTO instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FacetItemDTO {
        private String value;
        private Integer count;
    }
}
