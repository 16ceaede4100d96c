/*
 * Creates a notice record for a CDA simulation batch and launches the CDA-generation notice job
 * for it. startJob parses idLoteSimulacao from the DTO's identificador map and refuses to start
 * while a running execution has the same value. It then saves a Comunicado keyed by the context's
 * main entidade and current exercicio. Finally it launches the job with the lot id, the key parts
 * and a timestamp.
 */
package br.com.ralronex.tributos.service.batch.comunicado;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Comunicado;
import br.com.ralronex.tributos.domain.ComunicadoId;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;
import br.com.ralronex.tributos.dto.ComunicadoServiceDTO;
import br.com.ralronex.tributos.enums.OrigemComunicado;
import br.com.ralronex.tributos.repository.ComunicadoRepository;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.TipoNotificacaoComunicadoService;

import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ComunicadoGeracaoCdaJobStarter {

    /**
     * The same name is used to read the DTO's identificador map, to write the job parameter and to
     * read running executions in the duplicate check. All three uses must stay in step.
     */
    private static final String ID_SIMULACAO = "idLoteSimulacao";
    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;
    private final ContextService contextService;
    @Qualifier("comunicadoGeracaoCdaBatchJob")
    private final Job comunicadoGeracaoCdaBatchJob;
    private final ComunicadoRepository comunicadoRepository;
    private final TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService;

    public JobExecution startJob(final ComunicadoServiceDTO comunicadoServiceDTO) throws Exception {

        // idLoteSimulacao must be a String of digits. It is parsed before anything is saved.
        final Long idLoteSimulacao = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get(ID_SIMULACAO));
        // Only the lot id is compared. A running execution that lacks this parameter makes
        // requireNonNull throw, which stops the launch as well.
        var existeJobNaoFinalizadoComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_GERACAO_CDA.getTipo())
                .stream()
                .anyMatch(job -> idLoteSimulacao.equals(Objects.requireNonNull(job.getJobParameters().getLong(ID_SIMULACAO))));

        if (Boolean.TRUE.equals(existeJobNaoFinalizadoComMesmoFiltro)) {
            throw new EloValidationException("Já existe um job com estes parâmetros.");
        }

        // Both key parts come from the context. The idComunicado part is filled by the save and
        // read back from the returned entity at the parameter step.
        ComunicadoId idComunicado = new ComunicadoId();
        idComunicado.setEntidade(contextService.getEntidadePrincipal());
        idComunicado.setExercicio(contextService.getExercicioAtual());

        // A notice type id that is not found gives null. The record is then saved without a type
        // or relatorio, and the launch is not stopped.
        final TipoNotificacaoComunicado tipoNotificacao = tipoNotificacaoComunicadoService.findById(comunicadoServiceDTO.getTipoNotificacao().getId()).orElse(null);
        Comunicado comunicado = new Comunicado();
        comunicado.setId(idComunicado);
        comunicado.setDescricao(comunicadoServiceDTO.getDescricao());
        if (Objects.nonNull(tipoNotificacao)) {
            comunicado.setTipoNotificacao(tipoNotificacao);
            comunicado.setRelatorio(tipoNotificacao.getRelatorio());
        }
        comunicado.setDataValidade(comunicadoServiceDTO.getDataValidade());
        comunicado.setDataGeracao(comunicadoServiceDTO.getDataGeracao());
        comunicado.setUsuario(comunicadoServiceDTO.getUsuario());
        comunicado.setOrigem(OrigemComunicado.GERACAO_CDA);
        // Reassigning keeps the saved entity, whose key carries the idComunicado sent to the job.
        comunicado = comunicadoRepository.save(comunicado);

        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
        jobParametersBuilder.addLong(ID_SIMULACAO, idLoteSimulacao);
        jobParametersBuilder.addLong("entidade", idComunicado.getEntidade());
        jobParametersBuilder.addLong("idComunicado", comunicado.getId().getIdComunicado());
        jobParametersBuilder.addLong("exercicioComunicado", idComunicado.getExercicio());
        // The current time makes each launch's identifying parameters unique, so a finished run
        // for the same lot does not block a new job instance.
        jobParametersBuilder.addDate("dataReferencia", new Date());

        return jobLauncher.run(comunicadoGeracaoCdaBatchJob, jobParametersBuilder.toJobParameters());
    }
}
