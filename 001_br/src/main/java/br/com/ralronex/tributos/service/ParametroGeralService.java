package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Lê os parâmetros gerais pela chave do parâmetro (ParametroGeralEnum.getValue) e pelo módulo.
 * Sem módulo informado vale o módulo tributário. Um parâmetro sem linha gravada é devolvido como
 * null nas leituras de texto e número e como falso na booleana; os valores são convertidos a partir
 * do texto gravado.
 */
@Service
public class ParametroGeralService extends CrudService<ParametroGeral, Long> {

    private final ParametroGeralRepository parametroGeralRepository;

    public ParametroGeralService(ParametroGeralRepository parametroGeralRepository) {
        this.parametroGeralRepository = parametroGeralRepository;
    }

    public ParametroGeral findByParametroAndModulo(ParametroGeralEnum parametro, String modulo) {
        return parametroGeralRepository.findByModuloAndParametro(modulo, parametro.getValue());
    }

    /**
     * O texto gravado, ou null quando o parâmetro não existe.
     */
    public String getParamValueAsString(ParametroGeralEnum parametro, String modulo) {
        ParametroGeral parametroGeral = findByParametroAndModulo(parametro, modulo);
        return Objects.isNull(parametroGeral) ? null : parametroGeral.getValor();
    }

    public String getParamValueAsString(ParametroGeralEnum parametro) {
        return getParamValueAsString(parametro, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * "S" (ou "true") é verdadeiro; qualquer outro valor, ou parâmetro não gravado, é falso (os
     * chamadores testam o resultado diretamente).
     */
    public Boolean getParamValueAsBoolean(ParametroGeralEnum parametro, String modulo) {
        ParametroGeral parametroGeral = findByParametroAndModulo(parametro, modulo);
        if (Objects.isNull(parametroGeral)) {
            return Boolean.FALSE;
        }
        String valor = StringUtils.trimToEmpty(parametroGeral.getValor());
        return SimNao.SIM.getSigla().equalsIgnoreCase(valor) || Boolean.TRUE.toString().equalsIgnoreCase(valor);
    }

    public Boolean getParamValueAsBoolean(ParametroGeralEnum parametro) {
        return getParamValueAsBoolean(parametro, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * null quando o parâmetro não existe ou não tem valor.
     */
    public Long getParamValueAsLong(ParametroGeralEnum parametro, String modulo) {
        String valor = StringUtils.trimToNull(getParamValueAsString(parametro, modulo));
        return Objects.isNull(valor) ? null : Long.valueOf(valor);
    }

    public Long getParamValueAsLong(ParametroGeralEnum parametro) {
        return getParamValueAsLong(parametro, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }

    /**
     * null quando o parâmetro não existe ou não tem valor.
     */
    public Integer getParamValueAsInteger(ParametroGeralEnum parametro, String modulo) {
        String valor = StringUtils.trimToNull(getParamValueAsString(parametro, modulo));
        return Objects.isNull(valor) ? null : Integer.valueOf(valor);
    }

    public Integer getParamValueAsInteger(ParametroGeralEnum parametro) {
        return getParamValueAsInteger(parametro, ModuloEnum.MODULO_TRIBUTARIO.getValue());
    }
}
