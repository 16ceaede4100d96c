package br.com.ralronex.tributos.domain.calculo;

import lombok.Getter;

/**
 * Whether a calculation setting runs once per cadastro (GERAL) or once per building segment of
 * the cadastro, the segment results being added up (SEGMENTO).
 */
@Getter
public enum TipoCalculoConfig {

    GERAL("Geral"),
    SEGMENTO("Por segmento");

    private final String descricao;

    TipoCalculoConfig(String descricao) {
        this.descricao = descricao;
    }
}
