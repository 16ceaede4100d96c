/*
 * Lists the kinds of manually generated notice, each paired with a display label that getDescricao
 * returns.
 */
package br.com.ralronex.tributos.enums.comunicado;

public enum TipoComunicadoGeracaoManual {
    CADASTRO_IMOBILIARIO("Cadastro Imobiliário"),
    CONTRIBUINTE("Contribuinte"),
    DEFAULT("Default");

    private final String descricao;

    TipoComunicadoGeracaoManual(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
