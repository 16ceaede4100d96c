/*
 * Wraps an ITBI id that can be built from any Number.
 */
package br.com.ralronex.tributos.dto;

import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id (sequência) de um ITBI.
 */
@Data
@NoArgsConstructor
public class IdItbiDTO {

    private Long idItbi;

    public IdItbiDTO(Number idItbi) {
        // A null input stays null; otherwise longValue narrows it, e.g. BigInteger 15 becomes 15L.
        this.idItbi = Optional.ofNullable(idItbi).map(Number::longValue).orElse(null);
    }
}
