/*
 * Enumerates the contexts a field group can belong to. Each context has a display label and the
 * name of the table that stores its answers, and Campo.getTabelaResposta reads that table name.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.stream.Stream;

public enum FuncionalidadeCampo implements EnumConverter<FuncionalidadeCampo, String> {

    AVULSO("Avulso", "respostaavulso"),
    TERRENO("Terreno", "respostaterreno"),
    SEGMENTO("Segmento", "respostasegmento"),
    MOBILIARIO("Mobiliário", "respostamobiliario"),
    LOGRADOURO("Logradouro", "respostalogradouro"),
    RURAL("Rural", "respostarural");

    private final String descricao;
    private final String tabelaResposta;

    FuncionalidadeCampo(String descricao, String tabelaResposta) {
        this.descricao = descricao;
        this.tabelaResposta = tabelaResposta;
    }

    /**
     * Compares against getValue, which is the constant name, so fromValue("RURAL") returns RURAL.
     * An unknown or null value returns null instead of throwing.
     */
    public static FuncionalidadeCampo fromValue(String value) {
        return Stream.of(values())
                .filter(t -> t.getValue().equals(value))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String getValue() {
        return name();
    }

    public String getDescricao() {
        return descricao;
    }

    public String getTabelaResposta() {
        return tabelaResposta;
    }
}
