package br.com.ralronex.tributos.hibernatesearch.facet;

/**
 * Facetas comuns a todos os cadastros (CadastroGeral): o tipo do cadastro ("Imobiliário", "Mobiliário", ...) e a exclusão lógica ("true"/"false").
 */
public enum FacetCadastroGeral implements FacetField {

    TIPO_CADASTRO("tipoCadastroDescricao", Boolean.FALSE),
    EXCLUSAO_LOGICA("exclusaoLogicaDescricao", Boolean.FALSE);

    private final String name;
    private final Boolean isRangeType;

    FacetCadastroGeral(String name, Boolean isRangeType) {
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
