/*
 * Records a notice for a tax calculation simulation and starts the Spring Batch job that processes
 * it. startJob reads the calculation id from the request and refuses to run if a running job
 * already has that id. Otherwise it saves a new Comunicado for the current entity and fiscal year,
 * then launches the job. The job parameters carry the calculation id and the key of the saved
 * notice.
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
public class ComunicadoSimulacaoCalculoJobStarter {

    /**
     * Used three ways: as the key read from the request's identifier map, as the job parameter
     * name written for the launch, and as the name checked on running executions, so all three
     * must stay the same.
     */
    private static final String ID_CALCULO = "idCalculo";

    private final JobLauncher jobLauncher;

    private final JobExplorer jobExplorer;

    private final ContextService contextService;

    @Qualifier("comunicadoSimulacaoCalculoBatchJob")
    private final Job comunicadoSimulacaoCalculoBatchJob;

    private final ComunicadoRepository comunicadoRepository;

    private final TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService;

    public JobExecution startJob(final ComunicadoServiceDTO comunicadoServiceDTO) throws Exception {

        // The identifier map must hold this value as a numeric String. Any other type fails the
        // cast, and a missing or non-numeric value makes Long.valueOf throw before anything is
        // saved.
        final Long idCalculo = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get(ID_CALCULO));
        // Looks only at running executions of the job named by
        // JobType.COMUNICADO_SIMULACAO_CALCULO.getTipo(). A running execution without an idCalculo
        // parameter makes requireNonNull throw instead of being skipped.
        final Boolean existeJobNaoFinalizadoComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_SIMULACAO_CALCULO.getTipo()).stream()
                .anyMatch(job -> idCalculo.equals(Objects.requireNonNull(job.getJobParameters().getLong(ID_CALCULO))));

        if (Boolean.TRUE.equals(existeJobNaoFinalizadoComMesmoFiltro)) {
            throw new EloValidationException("Já existe um job com estes parâmetros.");
        }

        ComunicadoId idComunicado = new ComunicadoId();
        idComunicado.setEntidade(contextService.getEntidadePrincipal());
        idComunicado.setExercicio(contextService.getExercicioAtual());

        // An unknown notification type id is not an error. The notice is then saved with no type
        // and no report.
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
        comunicado.setOrigem(OrigemComunicado.SIMULACAO_CALCULO);
        // The entity returned by save is kept because the idComunicado job parameter is read from
        // it, not from the local key object.
        comunicado = comunicadoRepository.save(comunicado);

        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
        jobParametersBuilder.addLong(ID_CALCULO, idCalculo);
        jobParametersBuilder.addLong("entidade", idComunicado.getEntidade());
        jobParametersBuilder.addLong("idComunicado", comunicado.getId().getIdComunicado());
        jobParametersBuilder.addLong("exercicioComunicado", idComunicado.getExercicio());
        // The current time makes each parameter set distinct. Spring Batch therefore creates a new
        // job instance on every call rather than rejecting a repeat of a completed one.
        jobParametersBuilder.addDate("dataReferencia", new Date());

        return jobLauncher.run(comunicadoSimulacaoCalculoBatchJob, jobParametersBuilder.toJobParameters());
    }

}
