package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Situação do comunicado. Um comunicado sem situação está ativo; cancelado é definitivo.
 */
@Getter
@AllArgsConstructor
public enum SituacaoComunicado {
    CANCELADO("Cancelado");

    private final String descricao;
}
