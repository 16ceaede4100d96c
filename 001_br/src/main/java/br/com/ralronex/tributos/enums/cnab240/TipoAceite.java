package br.com.ralronex.tributos.enums.cnab240;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * codigo matches id_2 of the CNAB 240 acceptance table.
 */
@Getter
@AllArgsConstructor
public enum TipoAceite {

    ACEITE(1L);

    private final Long codigo;
}
