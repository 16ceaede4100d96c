package br.com.ralronex.tributos.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How the ISS of a construction project is paid; codigo is the value sent to the ISS integration.
 */
@Getter
@AllArgsConstructor
public enum OpcaoPagamento {

    A_VISTA(1L, "À vista"),
    PARCELADO(2L, "Parcelado");

    private final Long codigo;
    private final String descricao;
}
