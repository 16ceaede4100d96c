package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * System named in SISTEMA_ORIGEM of the bus header.
 */
@Getter
@AllArgsConstructor
public enum SistemaOrigem {

    SIGCB("SIGCB");

    private final String value;
}
