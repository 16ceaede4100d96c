package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * codigo is the CNAB 240 fine code: 0 no fine, 1 fixed value, 2 percentage.
 */
@Getter
@AllArgsConstructor
public enum TipoMulta {

    SEM_MULTA(0L),
    VALOR_FIXO(1L),
    PERCENTUAL(2L);

    private final Long codigo;
}
