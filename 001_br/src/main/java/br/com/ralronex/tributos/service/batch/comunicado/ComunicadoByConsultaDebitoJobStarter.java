/*
 * Creates a notice record for a debt consultation and launches the debt-notice batch job for it.
 * startJob reads the consultation id and exercicio from the DTO's identificador map and rejects
 * the request if a running execution already has the same idConsultaDebito. It then saves a new
 * Comunicado keyed by the context's main entidade and current exercicio. The saved entity's
 * idComunicado goes into the job parameters with the filters, so the job can find the record it
 * fills.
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

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Objects;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ComunicadoByConsultaDebitoJobStarter {

    private final ObjectMapper objectMapper;
    private final ContextService contextService;
    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;
    @Qualifier("comunicadoDebitoBatchJob")
    private final Job comunicadoDebitoBatchJob;
    private final ComunicadoRepository comunicadoRepository;
    private final TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService;

    public ComunicadoByConsultaDebitoJobStarter(ObjectMapper objectMapper,
                                                ContextService contextService,
                                                JobLauncher jobLauncher,
                                                JobExplorer jobExplorer,
                                                @Qualifier("comunicadoDebitoBatchJob") Job comunicadoDebitoBatchJob,
                                                ComunicadoRepository comunicadoRepository,
                                                TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService) {
        this.objectMapper = objectMapper;
        this.contextService = contextService;
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
        this.comunicadoDebitoBatchJob = comunicadoDebitoBatchJob;
        this.comunicadoRepository = comunicadoRepository;
        this.tipoNotificacaoComunicadoService = tipoNotificacaoComunicadoService;
    }

    /**
     * identificador must hold "id" as a String of digits and "exercicio" as a Long. Any other type
     * fails the casts before anything is saved. getTipoNotificacao() must not be null.
     */
    public JobExecution startJob(final ComunicadoServiceDTO comunicadoServiceDTO) throws Exception {

        final Long idConsultaDebito = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get("id"));
        final Long exercicio = (Long) comunicadoServiceDTO.getIdentificador().get("exercicio");
        // Running executions are looked up by the name held in the COMUNICADO_DEBITO JobType, and
        // only idConsultaDebito is compared. A running execution for consultation 42 blocks a new
        // request for "42" even when the exercicio differs. A running execution without an
        // idConsultaDebito parameter makes requireNonNull throw, which also stops the launch.
        var existeJobNaoFinalizadoComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_DEBITO.getTipo())
                .stream()
                .anyMatch(job -> idConsultaDebito.equals(Objects.requireNonNull(job.getJobParameters().getLong("idConsultaDebito"))));

        // The exception is thrown before any Comunicado is saved, so a rejected request leaves
        // nothing behind.
        if (Boolean.TRUE.equals(existeJobNaoFinalizadoComMesmoFiltro)) {
            throw new EloValidationException("Já existe uma job com estes parâmetros.");
        }

        // An unknown notice type id gives null here. The Comunicado is then saved without a notice
        // type or relatorio, and the launch still goes ahead.
        final TipoNotificacaoComunicado tipoNotificacao =
                tipoNotificacaoComunicadoService.findById(comunicadoServiceDTO.getTipoNotificacao().getId()).orElse(null);

        final ComunicadoId id = new ComunicadoId();

        // The key's entidade and exercicio come from the request context, not from the DTO. The
        // exercicio filter passed to the job as "exercicio" can therefore differ from the key's
        // exercicio, which is passed as "exercicioComunicado".
        id.setEntidade(contextService.getEntidadePrincipal());
        id.setExercicio(contextService.getExercicioAtual());

        Comunicado comunicado = new Comunicado();
        comunicado.setId(id);
        if (Objects.nonNull(tipoNotificacao)) {
            comunicado.setTipoNotificacao(tipoNotificacao);
            comunicado.setRelatorio(tipoNotificacao.getRelatorio());
        }
        comunicado.setDescricao(comunicadoServiceDTO.getDescricao());
        comunicado.setDataValidade(comunicadoServiceDTO.getDataValidade());
        comunicado.setDataGeracao(comunicadoServiceDTO.getDataGeracao());
        comunicado.setUsuario(comunicadoServiceDTO.getUsuario());
        comunicado.setOrigem(OrigemComunicado.CONSULTA_DEBITO);
        // The entity returned by save is kept because idComunicado is read from it below. The
        // Comunicado built above never sets that part of the key.
        comunicado = comunicadoRepository.save(comunicado);

        final JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
        jobParametersBuilder.addLong("idConsultaDebito", idConsultaDebito);
        jobParametersBuilder.addLong("idComunicado", comunicado.getId().getIdComunicado());
        // The current time is an identifying parameter, so each launch gets parameters unlike any
        // earlier run. JobLauncher therefore starts a new job instance instead of matching a
        // finished one that had the same filters.
        jobParametersBuilder.addDate("dataReferencia", new Date());
        jobParametersBuilder.addLong("entidade", id.getEntidade());
        jobParametersBuilder.addLong("exercicio", exercicio);
        jobParametersBuilder.addLong("exercicioComunicado", id.getExercicio());
        return jobLauncher.run(comunicadoDebitoBatchJob, jobParametersBuilder.toJobParameters());
    }

}
