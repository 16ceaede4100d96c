package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.Arrays;
import java.util.Objects;

/**
 * Parte do valor de um tributo na integração contábil. O código de uma letra é o gravado em
 * classificacaotributo.
 */
public enum ClassificacaoTributo implements EnumConverter<ClassificacaoTributo, String> {
    PRINCIPAL("P", "Principal"),
    JUROS("J", "Juros"),
    MULTA("M", "Multa"),
    CORRECAO("C", "Correção"),
    JUROS_FINANCIAMENTO("F", "Juros de Financiamento");

    private final String codigo;
    private final String descricao;

    ClassificacaoTributo(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static ClassificacaoTributo fromValue(final String codigo) {
        return Arrays.stream(values())
                .filter(classificacao -> Objects.equals(classificacao.codigo, codigo))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
