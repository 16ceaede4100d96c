package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;

import org.codehaus.janino.ScriptEvaluator;

/**
 * A compiled calculation script with the context instance it runs on.
 */
@Data
public class CalculoBuildDTO {
    private CalculoContext context;
    private ScriptEvaluator evaluator;
}
