package br.com.ralronex.tributos.calculo.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Context of real-estate calculations. The script names cadastro, segmento, testada and
 * testadagenerica; they are set before each evaluation.
 */
@Getter
@Setter
public class CalculoImobiliarioContext extends CalculoContext {
    protected ImobiliarioDTO cadastro;
    protected ImobiliarioSegmentoDTO segmento;
    protected ImobiliarioTestadaDTO testada;
    protected ImobiliarioTestadaGenericaDTO testadagenerica;
}
