/*
 * Reads correction forms, either through an optional RSQL search or as the default for a new debt.
 * For the default, it first asks EntidadeCorrecaoService for the accrual configuration that
 * applies to the debt. Failing that, it reads the entity-year parameter that holds a correction
 * form id.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.EntidadeCorrecao;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Formas de correção monetária.
 */
@Service
public class FormaCorrecaoService extends CrudService<FormaCorrecao, Long> {

    private final EntidadeCorrecaoService entidadeCorrecaoService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;

    public FormaCorrecaoService(EntidadeCorrecaoService entidadeCorrecaoService,
                                ParametroEntidadeExercicioService parametroEntidadeExercicioService) {
        this.entidadeCorrecaoService = entidadeCorrecaoService;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
    }

    /**
     * Sem pesquisa, todas as formas de correção.
     */
    public List<FormaCorrecao> findByRsql(Optional<String> search) {
        // Without a search every row is returned, with no filter or ordering.
        if (search.isPresent()) {
            return getRepository().findAll(RsqlUtils.createSpecFrom(getEm(), FormaCorrecao.class, search.get()));
        }
        return getRepository().findAll();
    }

    /**
     * A forma de correção de um débito novo da dívida: a da configuração de acréscimos que vale
     * para a dívida no exercício ou, sem ela, a do parâmetro de forma de correção padrão da
     * entidade no exercício.
     */
    public FormaCorrecao getFormaCorrecaoPadrao(Long divida, Long entidade, Long exercicio) {
        // A null debt becomes an empty Optional, so only the year's principal configuration is
        // considered.
        EntidadeCorrecao entidadeCorrecao = entidadeCorrecaoService.getEntidadeCorrecao(entidade, exercicio, Optional.ofNullable(divida));
        // A configuration that exists but has no correction form falls through to the parameter.
        if (Objects.nonNull(entidadeCorrecao) && Objects.nonNull(entidadeCorrecao.getFormaCorrecao())) {
            return entidadeCorrecao.getFormaCorrecao();
        }
        // The parameter value is trimmed and read as an id, so " 7 " selects form 7. A missing
        // parameter, a blank value or an id with no form all end in the validation error, while a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        return Optional.ofNullable(parametroEntidadeExercicioService.findByKey(entidade, exercicio,
                        ModuloEnum.MODULO_TRIBUTARIO.getValue(), ParametroEntidadeExercicioEnum.FORMA_CORRECAO_PADRAO.getValue()))
                .map(ParametroEntidadeExercicio::getValor)
                .filter(StringUtils::isNotBlank)
                .map(valor -> Long.valueOf(valor.trim()))
                .flatMap(this::findById)
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Não foi encontrada forma de correção padrão para a dívida %d na entidade %d e exercício %d.",
                        divida, entidade, exercicio)));
    }
}
