package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ExercicioMes;
import br.com.ralronex.tributos.domain.ExercicioMesId;

import org.springframework.stereotype.Service;

/**
 * Meses dos exercícios e o seu fechamento para a tributação.
 */
@Service
public class ExercicioMesService extends CrudService<ExercicioMes, ExercicioMesId> {

    private final ContextService contextService;

    public ExercicioMesService(ContextService contextService) {
        this.contextService = contextService;
    }

    /**
     * Um mês sem registro está aberto.
     */
    public boolean isMesFechadoTributacao(ExercicioMesId id) {
        return findById(id).map(ExercicioMes::getFechadoTributacao).map(Boolean.TRUE::equals).orElse(Boolean.FALSE);
    }

    /**
     * Recusa o mês do exercício da entidade principal quando ele está fechado para a tributação.
     */
    public void validaMesAberto(Long mes, Long exercicio) {
        ExercicioMesId id = new ExercicioMesId();
        id.setEntidade(contextService.getEntidadePrincipal());
        id.setExercicio(exercicio);
        id.setMes(mes);
        if (isMesFechadoTributacao(id)) {
            throw new EloValidationException(String.format("O mês %02d/%d está fechado para a tributação.", mes, exercicio));
        }
    }
}
