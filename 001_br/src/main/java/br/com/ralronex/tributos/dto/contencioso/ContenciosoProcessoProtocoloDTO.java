/*
 * Holds a protocol process's year and number as a Lombok data bean.
 */
package br.com.ralronex.tributos.dto.contencioso;

import lombok.Data;

@Data
public class ContenciosoProcessoProtocoloDTO {

    private Long ano;
    private Long numero;
}
