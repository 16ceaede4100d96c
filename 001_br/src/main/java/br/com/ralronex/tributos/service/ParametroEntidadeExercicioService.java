/*
 * Looks up per-entity, per-exercise parameters by a four-part key of entity, exercise, module and
 * parameter. Each overload ends in the same repository findByKey call, and the shorter ones fill
 * in the missing parts of the key. The entity comes from EntidadeService's principal entity. The
 * two-argument forms also take the exercise from ExercicioService. The enum overload turns a
 * missing row into an empty Optional, so callers need no null check.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.common.dto.EntidadeInfo;
import br.com.ralronex.core.common.service.EntidadeService;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.repository.ParametroEntidadeExercicioRepository;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ParametroEntidadeExercicioService extends CrudService<ParametroEntidadeExercicio, Long> {

    private final ParametroEntidadeExercicioRepository parametroEntidadeExercicioRepository;
    private final EntidadeService entidadeService;
    private final ExercicioService exercicioService;

    public ParametroEntidadeExercicioService(
            final ParametroEntidadeExercicioRepository parametroEntidadeExercicioRepository,
            final EntidadeService entidadeService,
            final ExercicioService exercicioService
    ) {
        this.parametroEntidadeExercicioRepository = parametroEntidadeExercicioRepository;
        this.entidadeService = entidadeService;
        this.exercicioService = exercicioService;
    }

    public ParametroEntidadeExercicio findByKey(final Long entidade, final Long exercicio, final String modulo, final String parametro) {
        return this.parametroEntidadeExercicioRepository.findByKey(entidade, exercicio, modulo, parametro);
    }

    /**
     * The caller supplies the exercise, so this form can read a parameter of an exercise other
     * than the current one, always for the principal entity.
     */
    public ParametroEntidadeExercicio findByExercicioAndModuloAndParametro(final Long exercicio, final String modulo, final String parametro) {
        EntidadeInfo entidade = entidadeService.findEntidadePrincipal();

        return parametroEntidadeExercicioRepository.findByKey(entidade.getId(), exercicio, modulo, parametro);
    }

    public ParametroEntidadeExercicio findByModuloAndParametro(final String modulo, final String parametro) {
        EntidadeInfo entidade = entidadeService.findEntidadePrincipal();
        // The current exercise is fetched again on every call rather than cached, so a change
        // there is picked up immediately.
        Long exercicio = exercicioService.getExercicio();

        return parametroEntidadeExercicioRepository.findByKey(entidade.getId(), exercicio, modulo, parametro);
    }

    /**
     * Resolves the same row as the String overload through the enums' getValue strings; a null
     * result becomes Optional.empty() instead of reaching the caller as null.
     */
    public Optional<ParametroEntidadeExercicio> findByModuloAndParametro(ModuloEnum modulo, ParametroEntidadeExercicioEnum parametro) {
        return Optional.ofNullable(findByModuloAndParametro(modulo.getValue(), parametro.getValue()));
    }
}
