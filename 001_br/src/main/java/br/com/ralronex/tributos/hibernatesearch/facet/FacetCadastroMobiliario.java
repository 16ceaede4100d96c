/*
 * Fixed facet fields for the mobiliário search. Each constant pairs an index field name with false
 * for the range flag, so every facet here counts its values one by one instead of grouping them
 * into ranges.
 */
package br.com.ralronex.tributos.hibernatesearch.facet;

/**
 * Facetas da busca de cadastros mobiliários: enquadramentos ("true"/"false") e as descrições de pessoa, categoria e classificação.
 */
public enum FacetCadastroMobiliario implements FacetField {

    /**
     * Each name must match a field actually indexed as a facet, or the facet request cannot be
     * answered.
     */
    MICRO_EMPRESA("microEmpresa", Boolean.FALSE),
    SUPER_SIMPLES("superSimples", Boolean.FALSE),
    PESSOA_MOBILIARIO("pessoaMobiliarioDescricao", Boolean.FALSE),
    CATEGORIA_MOBILIARIO("categoriaMobiliarioDescricao", Boolean.FALSE),
    CLASSIFICACAO_MOBILIARIO("classificacaoMobiliarioDescricao", Boolean.FALSE);

    private final String name;
    private final Boolean isRangeType;

    FacetCadastroMobiliario(String name, Boolean isRangeType) {
        this.name = name;
        this.isRangeType = isRangeType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Boolean getIsRangeType() {
        return isRangeType;
    }
}
