package br.com.ralronex.tributos.hibernatesearch.facet;

/**
 * Um grupo de facetas da busca de cadastros: o campo do índice (marcado com @Facet) e se os valores
 * são agrupados em faixas (campos numéricos) ou contados um a um.
 */
public interface FacetField {

    /**
     * O nome do campo de faceta no índice, que é também o nome do grupo.
     */
    String getName();

    Boolean getIsRangeType();
}
