/*
 * Each hook makes one LoteCdaService call with the lote id taken from the idLote job parameter.
 */
package br.com.ralronex.tributos.batch.cda.protesto;

import br.com.ralronex.tributos.domain.documento.cda.SituacaoLoteCda;
import br.com.ralronex.tributos.service.documento.cda.LoteCdaService;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

/**
 * Keeps the situação of the lote de CDA ("idLote") in step with the generation of its protestos:
 * GERANDO_PROTESTO while the job runs, then PROTESTO_GERADO or ERRO_PROTESTO.
 */
@Component
@RequiredArgsConstructor
public class GeracaoProtestoLoteCdaJobListener extends JobExecutionListenerSupport {

    private static final String ID_LOTE = "idLote";

    private final LoteCdaService loteCdaService;

    @Override
    public void beforeJob(JobExecution jobExecution) {
        super.beforeJob(jobExecution);
        // This runs before the step reads any item.
        loteCdaService.updateSituacaoLoteProtesto(SituacaoLoteCda.GERANDO_PROTESTO,
                jobExecution.getJobParameters().getLong(ID_LOTE));
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        super.afterJob(jobExecution);
        Long idLote = jobExecution.getJobParameters().getLong(ID_LOTE);
        // Only COMPLETED gives PROTESTO_GERADO. CDAs the processor drops as already protested or
        // as failed do not stop completion. Any other status, such as FAILED or STOPPED, gives
        // ERRO_PROTESTO.
        if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
            loteCdaService.updateSituacaoLoteProtesto(SituacaoLoteCda.PROTESTO_GERADO, idLote);
        } else {
            loteCdaService.updateSituacaoLoteProtesto(SituacaoLoteCda.ERRO_PROTESTO, idLote);
        }
    }
}
