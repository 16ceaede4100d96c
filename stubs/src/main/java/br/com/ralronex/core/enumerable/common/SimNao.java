// Stands in for the maker's framework (br.com.ralronex.core): yes/no with its one-letter code.
package br.com.ralronex.core.enumerable.common;

import br.com.ralronex.core.enumerable.EnumConverter;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SimNao implements EnumConverter<SimNao, String> {
    SIM("S", "Sim"),
    NAO("N", "Não");

    private final String sigla;
    private final String descricao;

    SimNao(String sigla, String descricao) {
        this.sigla = sigla;
        this.descricao = descricao;
    }

    public String getSigla() {
        return sigla;
    }

    public String getDescricao() {
        return descricao;
    }

    @JsonValue
    @Override
    public String getValue() {
        return sigla;
    }

    /**
     * The code for the flag: "S" for true, "N" for false or null.
     */
    public static String fromBoolean(Boolean valor) {
        return Boolean.TRUE.equals(valor) ? SIM.getSigla() : NAO.getSigla();
    }
}
