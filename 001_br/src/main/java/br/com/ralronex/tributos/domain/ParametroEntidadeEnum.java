package br.com.ralronex.tributos.domain;

/**
 * Parâmetros gerais da entidade. Cada constante liga a chave gravada do parâmetro a uma descrição;
 * as buscas usam getValue, não name().
 */
public enum ParametroEntidadeEnum {

    UTILIZA_SITUACAO_SEGMENTO("UTILIZASITUACAOSEGMENTO", "Utiliza situação no segmento do cadastro imobiliário"),

    INFORMA_CADASTRO_MANUAL("INFORMACADASTROMANUAL", "Informa manualmente o código do cadastro imobiliário"),

    INFORMA_CADASTRO_RURAL_MANUAL("INFORMACADASTRORURALMANUAL", "Informa manualmente o código do cadastro rural");

    private final String parametro;

    private final String descricao;

    ParametroEntidadeEnum(String parametro, String descricao) {
        this.parametro = parametro;
        this.descricao = descricao;
    }

    public String getValue() {
        return parametro;
    }

    public String getDescricao() {
        return descricao;
    }

}
