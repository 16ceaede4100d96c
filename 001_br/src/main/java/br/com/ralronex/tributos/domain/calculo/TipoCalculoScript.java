package br.com.ralronex.tributos.domain.calculo;

import lombok.Getter;

/**
 * A script line is either an expression, or a condition (expressao) with the expression taken
 * when it holds (expressaoVerdadeira) and when it does not (expressaoFalsa).
 */
@Getter
public enum TipoCalculoScript {

    EXPRESSAO("Expressão"),
    CONDICIONAL("Condicional");

    private final String descricao;

    TipoCalculoScript(String descricao) {
        this.descricao = descricao;
    }
}
