package br.com.ralronex.tributos.service;

import java.util.Objects;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.stereotype.Service;

/**
 * Procura execuções em andamento de um job de lote de pagamento, identificadas pelos parâmetros
 * entidade, exercicio e lote com que os jobs do lote são iniciados.
 */
@Service
public class VerificarExistenciaJobService {

    private final JobExplorer jobExplorer;

    public VerificarExistenciaJobService(JobExplorer jobExplorer) {
        this.jobExplorer = jobExplorer;
    }

    public boolean existeJobEmAndamento(Long entidade, Long exercicio, Long lote, String jobName) {
        return jobExplorer.findRunningJobExecutions(jobName)
                .stream()
                .map(JobExecution::getJobParameters)
                .anyMatch(parametros -> mesmoLote(parametros, entidade, exercicio, lote));
    }

    private static boolean mesmoLote(JobParameters parametros, Long entidade, Long exercicio, Long lote) {
        return Objects.equals(parametros.getLong("entidade"), entidade)
                && Objects.equals(parametros.getLong("exercicio"), exercicio)
                && Objects.equals(parametros.getLong("lote"), lote);
    }
}
