/*
 * Rejects a movement date whose month is closed for tax processing or whose day has already moved
 * past the TRIBUTACAO stage. validaMesEDia builds a month key and a day key from the entity and
 * the date, then runs the month check before the day check. Each check throws
 * EloValidationException, so the first failure stops the rest.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ExercicioMesId;
import br.com.ralronex.tributos.domain.MovimentacaoDiariaId;
import br.com.ralronex.tributos.domain.movimentacaodiaria.SituacaoMovimentacaoDiaria;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Confere se uma data ainda aceita movimento: o mês não pode estar fechado para a tributação e o
 * dia não pode ter sido enviado à contabilidade.
 */
@Service
public class ValidaDataMovimentacaoService {

    /**
     * Formats the day in error messages with a two-digit day and month and a four-digit year.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final ExercicioMesService exercicioMesService;
    private final MovimentacaoDiariaService movimentacaoDiariaService;

    public ValidaDataMovimentacaoService(ExercicioMesService exercicioMesService,
                                         MovimentacaoDiariaService movimentacaoDiariaService) {
        this.exercicioMesService = exercicioMesService;
        this.movimentacaoDiariaService = movimentacaoDiariaService;
    }

    /**
     * O mês (no exercício do ano da data) e o dia da data na entidade.
     */
    public void validaMesEDia(Long entidade, LocalDate data) {
        // Checked first because getYear and getMonthValue below would fail on a null date.
        if (Objects.isNull(data)) {
            throw new EloValidationException("Data da movimentação não informada.");
        }
        // The exercise is the calendar year of the date and the month runs from 1 to 12, so a date
        // in March maps to mes 3 of that year.
        ExercicioMesId exercicioMesId = new ExercicioMesId();
        exercicioMesId.setEntidade(entidade);
        exercicioMesId.setExercicio((long) data.getYear());
        exercicioMesId.setMes((long) data.getMonthValue());
        verificaMesFechadoTributacao(exercicioMesId);

        // Reached only when the month is open; the day key uses the full date.
        MovimentacaoDiariaId movimentacaoDiariaId = new MovimentacaoDiariaId();
        movimentacaoDiariaId.setEntidade(entidade);
        movimentacaoDiariaId.setData(data);
        verificaMovimentacaoDiaria(movimentacaoDiariaId);
    }

    public void verificaMesFechadoTributacao(ExercicioMesId exercicioMesId) {
        if (exercicioMesService.isMesFechadoTributacao(exercicioMesId)) {
            // %02d pads the month, so mes 3 prints as 03 followed by a slash and the exercise.
            throw new EloValidationException(String.format("O mês %02d/%d está fechado para a tributação.",
                    exercicioMesId.getMes(), exercicioMesId.getExercicio()));
        }
    }

    /**
     * Um dia sem registro de movimentação está na tributação.
     */
    public void verificaMovimentacaoDiaria(MovimentacaoDiariaId movimentacaoDiariaId) {
        // Only an existing record whose situation differs from TRIBUTACAO is rejected.
        movimentacaoDiariaService.findById(movimentacaoDiariaId)
                .filter(movimentacao -> !SituacaoMovimentacaoDiaria.TRIBUTACAO.equals(movimentacao.getSituacao()))
                .ifPresent(movimentacao -> {
                    // Throwing from inside ifPresent compiles because EloValidationException is
                    // unchecked, and it leaves the method directly.
                    throw new EloValidationException(String.format(
                            "A movimentação do dia %s está na situação \"%s\" e não aceita alterações.",
                            movimentacaoDiariaId.getData().format(FORMATO_DATA), movimentacao.getSituacao().getDescricao()));
                });
    }
}
