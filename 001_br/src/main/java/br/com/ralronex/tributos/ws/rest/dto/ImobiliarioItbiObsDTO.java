package br.com.ralronex.tributos.ws.rest.dto;

import lombok.Data;

/**
 * A note added to an ITBI.
 */
@Data
public class ImobiliarioItbiObsDTO {
    private String observacao;
}
