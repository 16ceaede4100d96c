package br.com.ralronex.tributos.calculo.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Context of rural calculations. The script names cadastro.
 */
@Getter
@Setter
public class CalculoRuralContext extends CalculoContext {
    protected RuralDTO cadastro;
}
