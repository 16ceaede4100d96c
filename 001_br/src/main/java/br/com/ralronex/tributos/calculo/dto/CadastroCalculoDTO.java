/*
 * Abstract per-cadastro holder for calculation results. addResultado builds a CalculoResultadoDTO
 * from a config and its context, then files it in the tax map or the valuation map according to
 * the config's kind.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;
import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "id")
public abstract class CadastroCalculoDTO {
    private Long id;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Map<CalculoTributo, CalculoResultadoDTO> resultado = new HashMap<>();
    private Map<CalculoAvaliacao, CalculoResultadoDTO> resultadoAvaliacao = new HashMap<>();

    public void addResultado(CalculoConfigBase config, CalculoContext context) {
        var resultadoDTO = CalculoResultadoDTO.from(config, context);

        // Map.put means a later result for an equal config key replaces the earlier one. Any other
        // config kind is rejected with EloValidationException, but only after the DTO has already
        // been built.
        if (config instanceof CalculoTributo){
            resultado.put((CalculoTributo) config, resultadoDTO);
        }else if (config instanceof CalculoAvaliacao){
            resultadoAvaliacao.put((CalculoAvaliacao) config, resultadoDTO);
        }else{
            throw new EloValidationException("Tipo de configuração de cálculo não implementado ainda: " + config.getClass().getSimpleName());
        }

    }
}
