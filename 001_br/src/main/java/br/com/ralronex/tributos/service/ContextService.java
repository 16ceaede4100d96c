/*
 * Gathers the current context values a service often needs: the current exercício, the principal
 * entidade as an id or as full info, and today's date. Each getter delegates to the injected
 * services on every call, so no value is cached here.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.common.dto.EntidadeInfo;
import br.com.ralronex.tributos.service.impl.EntidadeServiceImpl;

import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Serviço utilizado como uma conveniência, simplificando a injeção
 * de múltiplas dependências do contexto (exercício, entidade principal
 * e data atual).
 */
@Service
public class ContextService {
    private final ExercicioService exercicioService;

    private final EntidadeServiceImpl entidadeServiceImpl;

    public ContextService(ExercicioService exercicioService, EntidadeServiceImpl entidadeServiceImpl) {
        this.exercicioService = exercicioService;
        this.entidadeServiceImpl = entidadeServiceImpl;
    }

    public Long getExercicioAtual() {
        return exercicioService.getExercicio();
    }

    public Long getEntidadePrincipal() {
        // Looks up the principal entidade again on each call and returns only its id.
        return entidadeServiceImpl.findEntidadePrincipal().getId();
    }

    public EntidadeInfo getEntidadePrincipalInfo() {
        return entidadeServiceImpl.findEntidadePrincipal();
    }

    public LocalDate getDataAtual() {
        // Uses the system clock in the default time zone.
        return LocalDate.now();
    }
}
