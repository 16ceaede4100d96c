package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.tributos.domain.ParametroEntidadeEnum;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Parâmetros da entidade principal: lidos na tabela de parâmetros por entidade e exercício, no
 * exercício corrente (ver ParametroEntidadeExercicioService.findByModuloAndParametro).
 */
@Service
public class ParametroEntidadeService {

    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;

    public ParametroEntidadeService(ParametroEntidadeExercicioService parametroEntidadeExercicioService) {
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
    }

    /**
     * "S" (ou "true") é verdadeiro; qualquer outro valor, ou parâmetro não gravado para a entidade
     * no exercício corrente, é falso (os chamadores testam o resultado diretamente).
     */
    public Boolean getParamValueAsBoolean(ParametroEntidadeEnum parametro, String modulo) {
        ParametroEntidadeExercicio parametroEntidade =
                parametroEntidadeExercicioService.findByModuloAndParametro(modulo, parametro.getValue());
        if (Objects.isNull(parametroEntidade)) {
            return Boolean.FALSE;
        }
        String valor = StringUtils.trimToEmpty(parametroEntidade.getValor());
        return SimNao.SIM.getSigla().equalsIgnoreCase(valor) || Boolean.TRUE.toString().equalsIgnoreCase(valor);
    }
}
