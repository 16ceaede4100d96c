/*
 * Maps the integer codes 1 to 5 to tax classifications, each with a description. fromValue turns a
 * code back into a constant, and the is* methods test which group a constant belongs to.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.Arrays;
import java.util.Objects;

/**
 * Classificação do tipo de tributo (tribclassificacaoreceitatipo), que também é o tipo de crédito
 * informado ao SIM-AM.
 */
public enum ClassificacaoTipoTributo implements EnumConverter<ClassificacaoTipoTributo, Integer> {
    IMPOSTOS(1, "Impostos"),
    TAXAS(2, "Taxas"),
    CONTRIBUICAO_MELHORIA(3, "Contribuição de Melhoria"),
    COSIP(4, "Contribuição para o Custeio da Iluminação Pública"),
    RECEITAS_NAO_TRIBUTAVEIS(5, "Receitas Não Tributáveis");

    private final Integer codigo;
    private final String descricao;

    ClassificacaoTipoTributo(final Integer codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Null, or a code no constant has, gives null.
     */
    public static ClassificacaoTipoTributo fromValue(final Integer codigo) {
        // Scans the five constants in order. Objects.equals compares the Integer codes by value,
        // so fromValue(2) gives TAXAS even for an uncached Integer, and fromValue(null) matches
        // nothing and gives null.
        return Arrays.stream(values())
                .filter(classificacao -> Objects.equals(classificacao.codigo, codigo))
                .findFirst()
                .orElse(null);
    }

    /**
     * The integer code is the value exposed through EnumConverter, for example 4 for COSIP.
     */
    @Override
    public Integer getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public boolean isImposto() {
        return IMPOSTOS.equals(this);
    }

    public boolean isTaxa() {
        return TAXAS.equals(this);
    }

    /**
     * Contribuição de melhoria e COSIP.
     */
    public boolean isContribuicao() {
        return CONTRIBUICAO_MELHORIA.equals(this) || COSIP.equals(this);
    }

    public boolean isReceitaNaoTributavel() {
        return RECEITAS_NAO_TRIBUTAVEIS.equals(this);
    }
}
