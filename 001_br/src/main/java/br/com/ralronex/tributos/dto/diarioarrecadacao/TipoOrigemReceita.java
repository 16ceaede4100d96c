package br.com.ralronex.tributos.dto.diarioarrecadacao;

import java.util.Arrays;
import java.util.Objects;

/**
 * Origin of a collected revenue for the collection journal and the SIM-AM files: debt of the
 * exercise not registered in the active debt, active debt, or other revenues.
 */
public enum TipoOrigemReceita {

    NAO_INSCRITO_DIVIDA_ATIVA(1L, "Receita do exercício não inscrita em dívida ativa"),
    DIVIDA_ATIVA(2L, "Dívida ativa"),
    OUTRAS_RECEITAS(3L, "Outras receitas");

    private final Long codigo;
    private final String descricao;

    TipoOrigemReceita(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static TipoOrigemReceita fromValue(final Long codigo) {
        return Arrays.stream(values())
                .filter(tipo -> Objects.equals(tipo.codigo, codigo))
                .findFirst()
                .orElse(null);
    }

    public Long getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
