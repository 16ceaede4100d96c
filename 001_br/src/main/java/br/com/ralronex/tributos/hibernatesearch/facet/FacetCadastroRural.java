package br.com.ralronex.tributos.hibernatesearch.facet;

/**
 * Facetas da busca de cadastros rurais: logradouro e bairro da propriedade, distrito e setor.
 */
public enum FacetCadastroRural implements FacetField {

    LOGRADOURO("logradouroDescricaoFacet", Boolean.FALSE),
    BAIRRO("bairroDescricaoFacet", Boolean.FALSE),
    DISTRITO("distrito.id", Boolean.FALSE),
    SETOR("setor.setor", Boolean.FALSE);

    private final String name;
    private final Boolean isRangeType;

    FacetCadastroRural(String name, Boolean isRangeType) {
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
