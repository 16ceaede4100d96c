/*
 * Turns an exercicio and competencia pair into the first and last day of that month and starts the
 * SIM-AM import-rule validation job over that date range, for the entidade the context reports as
 * principal.
 */
package br.com.ralronex.tributos.resource.simam;

import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.batch.ValidacaoRegrasImportacaoSimAmJobStarter;

import java.time.LocalDate;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validates the SIM-AM import rules of the principal entidade's files of one month (exercicio and
 * competencia, as the file maintenance lists them); answers the id of the job execution.
 */
@RestController
@RequestMapping("/api/manutencao-arquivo-sim-am")
@AllArgsConstructor
public class ValidacaoRegrasImportacaoSimAmResource {

    private final ContextService contextService;
    private final ValidacaoRegrasImportacaoSimAmJobStarter validacaoRegrasImportacaoSimAmJobStarter;

    @PostMapping("/validar-regras-importacao")
    public ResponseEntity<Long> validarRegrasImportacao(@RequestParam("exercicio") Integer exercicio,
                                                        @RequestParam("competencia") Integer competencia) throws Exception {
        // competencia is used as the month number, so only 1 to 12 are accepted; LocalDate.of
        // throws DateTimeException for any other month, and the job is never started.
        LocalDate dataInicial = LocalDate.of(exercicio, competencia, 1);
        // The end date is the month's own last day, so competencia 2 gives days 1 to 28, or 1 to
        // 29 when exercicio is a leap year; only the execution id goes back to the caller.
        return ResponseEntity.ok(validacaoRegrasImportacaoSimAmJobStarter.startJob(contextService.getEntidadePrincipal(), dataInicial,
                dataInicial.withDayOfMonth(dataInicial.lengthOfMonth())).getId());
    }
}
