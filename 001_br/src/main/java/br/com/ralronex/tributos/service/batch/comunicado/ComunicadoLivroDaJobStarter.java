/*
 * Creates a notice record for an active-debt book and launches the book notice job for it.
 * startJob parses livro, entidade and exercicio from the DTO's identificador map and refuses to
 * start while a running execution matches all three. It then saves a Comunicado and launches the
 * job with the three filters, the saved key and a timestamp. Unlike the other notice starters, the
 * key's entidade comes from the request and not from the context.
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

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ComunicadoLivroDaJobStarter {

    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;
    /**
     * These names are used both as identificador keys in the DTO and as job parameter names. The
     * duplicate check reads running executions by the same names, so renaming one use without the
     * others breaks the check.
     */
    private static final String LIVRO = "livro";
    private static final String ENTIDADE = "entidade";
    private static final String EXERCICIO = "exercicio";
    @Qualifier("comunicadoLivroDaBatchJob")
    private final Job comunicadoLivroDaBatchJob;
    private final ComunicadoRepository comunicadoRepository;
    private final TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService;
    private final ContextService contextService;

    public ComunicadoLivroDaJobStarter(final JobLauncher jobLauncher,
                                       final JobExplorer jobExplorer,
                                       @Qualifier("comunicadoLivroDaBatchJob") final Job comunicadoLivroDaBatchJob,
                                       final ComunicadoRepository comunicadoRepository,
                                       final TipoNotificacaoComunicadoService tipoNotificacaoComunicadoService,
                                       final ContextService contextService) {
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
        this.comunicadoLivroDaBatchJob = comunicadoLivroDaBatchJob;
        this.comunicadoRepository = comunicadoRepository;
        this.tipoNotificacaoComunicadoService = tipoNotificacaoComunicadoService;
        this.contextService = contextService;
    }

    public JobExecution startJob(ComunicadoServiceDTO comunicadoServiceDTO) throws Exception {

        // A launch is blocked only when a running execution matches livro, entidade and exercicio
        // all at once. The same livro for another entidade or exercicio may run in parallel. Each
        // running execution must carry all three parameters, or requireNonNull throws.
        // All three are parsed before anything is saved.
        final Long livro = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get(LIVRO));
        final Long entidade = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get(ENTIDADE));
        final Long exercicio = Long.valueOf((String) comunicadoServiceDTO.getIdentificador().get(EXERCICIO));
        final var existeJobNaoFinalizadoComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType.COMUNICADO_LIVRO_DIVIDA_ATIVA.getTipo())
                .stream()
                .anyMatch(job -> livro.equals(Objects.requireNonNull(job.getJobParameters().getLong(LIVRO)))
                        &&
                        entidade.equals(Objects.requireNonNull(job.getJobParameters().getLong(ENTIDADE)))
                        &&
                        exercicio.equals(Objects.requireNonNull(job.getJobParameters().getLong(EXERCICIO))));

        if (Boolean.TRUE.equals(existeJobNaoFinalizadoComMesmoFiltro)) {
            throw new EloValidationException("Já existe um job com estes parâmetros.");
        }

        ComunicadoId idComunicado = new ComunicadoId();
        // The entidade is taken from the request filter rather than from contextService. A book
        // for entidade 2 is therefore recorded under entidade 2 even when the user's main entidade
        // is 1.
        idComunicado.setEntidade(entidade);
        // Only the key's exercicio comes from the context. The filter exercicio passed at the
        // parameter step can differ from the key's exercicio, which goes to the job as
        // "exercicioComunicado".
        idComunicado.setExercicio(contextService.getExercicioAtual());

        // A notice type that cannot be found gives null. The record is still saved, without a type
        // or relatorio.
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
        comunicado.setOrigem(OrigemComunicado.LIVRO_DA);
        // The entity returned by save is kept because its key holds the idComunicado that the job
        // parameters need.
        comunicado = comunicadoRepository.save(comunicado);

        JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
        jobParametersBuilder.addLong(LIVRO, livro);
        jobParametersBuilder.addLong(ENTIDADE, entidade);
        // The filter exercicio is sent under the same name the duplicate check reads, so later
        // requests can compare against this run while it is running.
        jobParametersBuilder.addLong(EXERCICIO, exercicio);
        jobParametersBuilder.addLong("idComunicado", comunicado.getId().getIdComunicado());
        jobParametersBuilder.addLong("exercicioComunicado", idComunicado.getExercicio());
        // The timestamp makes the parameters differ on every call. JobLauncher therefore always
        // creates a new job instance, even for a livro, entidade and exercicio that already
        // completed.
        jobParametersBuilder.addDate("dataReferencia", new Date());

        return jobLauncher.run(comunicadoLivroDaBatchJob, jobParametersBuilder.toJobParameters());
    }
}
