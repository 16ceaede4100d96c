package br.com.ralronex.tributos.batch.baixaautomatica;

import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.service.PagamentoLoteService;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Links the lote de pagamento of the job (parameters entidade, exercicio and lote) to the running
 * execution, so the lote shows that job and its status (PagamentoLoteDTO jobId/jobStatus). Used by
 * the baixa automática and by the desconto da baixa automática jobs.
 */
@Component
@RequiredArgsConstructor
public class PagamentoLoteJobListener extends JobExecutionListenerSupport {

    private final PagamentoLoteService pagamentoLoteService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);

        JobParameters parametros = jobExecution.getJobParameters();
        PagamentoLote pagamentoLote = pagamentoLoteService.findByPagamentoLote(
                parametros.getLong("entidade"), parametros.getLong("exercicio"), parametros.getLong("lote"));
        pagamentoLote.setBatchJobExecution(BatchJobExecution.of(jobExecution));
        pagamentoLoteService.save(pagamentoLote, null);
    }
}
