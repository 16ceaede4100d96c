package br.com.ralronex.tributos.hibernatesearch.facet;

/**
 * Facetas da busca de cadastros imobiliários. As áreas são agrupadas em faixas de m²; loteamento, distrito e setor vêm das entidades embutidas no índice do imóvel.
 */
public enum FacetCadastroImobiliario implements FacetField {

    TIPO_IMOVEL("tipoImovelDescricao", Boolean.FALSE),
    TIPO_LOTE("tipoLoteDescricao", Boolean.FALSE),
    SITUACAO("situacaoDescricao", Boolean.FALSE),
    LOTEAMENTO("loteamento.loteamentoDescricao", Boolean.FALSE),
    DISTRITO("distritoLocalizacao.id", Boolean.FALSE),
    SETOR("setorLocalizacao.setor", Boolean.FALSE),
    AREA_LOTE("areaLote", Boolean.TRUE),
    AREA_TOTAL_CONSTRUIDA("areaTotalConstruida", Boolean.TRUE);

    private final String name;
    private final Boolean isRangeType;

    FacetCadastroImobiliario(String name, Boolean isRangeType) {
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
