/*
 * Top-level calculation entry for one cadastro. It gathers child DTOs, tax and valuation results,
 * inconsistencies and exemptions in mutable collections that start empty. Results are filed by
 * config kind exactly as in CadastroCalculoDTO, and each config builds its own inconsistency entry
 * from a message.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.calculo.CalculoAvaliacao;
import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = {"tipoCadastro", "cadastroGeral"})
public class CadastroCalculoRoot {
    private Long id;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private List<CadastroCalculoDTO> children = new ArrayList<>();
    private Map<CalculoTributo, CalculoResultadoDTO> resultado = new HashMap<>();
    private Map<CalculoAvaliacao, CalculoResultadoDTO> resultadoAvaliacao = new HashMap<>();
    private List<InconsistenciaCalculoDTO> inconsistencias = new ArrayList<>();
    private List<CadastroIsencaoDTO> isencoes = new ArrayList<>();

    // Appends without de-duplication, so repeated calls with the same config and message add
    // repeated entries.
    public void addInconsistencia(CalculoConfigBase config, String mensagem){
        var inconsistencia = config.buildInconsistencia(mensagem);
        inconsistencias.add(inconsistencia);
    }

    public void addResultado(CalculoConfigBase config, CalculoContext context) {
        var resultadoDTO = CalculoResultadoDTO.from(config, context);

        if (config instanceof CalculoTributo) {
            resultado.put((CalculoTributo) config, resultadoDTO);
        } else if (config instanceof CalculoAvaliacao) {
            resultadoAvaliacao.put((CalculoAvaliacao) config, resultadoDTO);
        } else {
            throw new EloValidationException(
                "Tipo de configuração de cálculo não implementado ainda: " + config.getClass().getSimpleName());
        }

    }
}
