/*
 * Real-estate variant of the per-cadastro calculation DTO, adding property, segment and two
 * frontage DTOs to the inherited id and result maps.
 */
package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CadastroImobiliarioCalculoDTO extends CadastroCalculoDTO {
    private ImobiliarioDTO cadastro;
    private ImobiliarioSegmentoDTO segmento;
    private ImobiliarioTestadaDTO testada;
    private ImobiliarioTestadaGenericaDTO testadaGenerica;
}
