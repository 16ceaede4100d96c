/*
 * Starts the Spring Batch job that builds a livro of dívida ativa from a filter. startJob
 * serialises the filter to JSON and uses that text both to spot a running execution with an
 * identical filter and as the job's filtro parameter. It then reads two module parameters and
 * creates the Livro through GeraLivroDividaAtivaBatchService. Finally it launches the job with the
 * livro id, the inscription setting, the principal entity and two dates. The Livro is created
 * before the launch call, so the job receives an existing record and only needs its id.
 */
package br.com.ralronex.tributos.service.batch;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.Livro;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.dto.dividaativa.FiltroGeraLivroDTO;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.GeraLivroDividaAtivaBatchService;
import br.com.ralronex.tributos.service.ParametroEntidadeExercicioService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.util.DateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LivroDividaAtivaJobStarter {

    private final ObjectMapper objectMapper;
    private final JobLauncher jobLauncher;
    private final JobExplorer jobExplorer;
    private final Job livroDividaAtivaBatchJob;
    private final ParametroGeralService parametroGeralService;
    private final ContextService contextService;
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;
    private final GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService;

    public LivroDividaAtivaJobStarter(ObjectMapper objectMapper, JobLauncher jobLauncher, JobExplorer jobExplorer,
                                      @Qualifier("livroDividaAtivaBatchJob") Job livroDividaAtivaBatchJob,
                                      ParametroGeralService parametroGeralService, ContextService contextService,
                                      ParametroEntidadeExercicioService parametroEntidadeExercicioService,
                                      GeraLivroDividaAtivaBatchService geraLivroDividaAtivaBatchService) {
		this.objectMapper = objectMapper;
        this.jobLauncher = jobLauncher;
        this.jobExplorer = jobExplorer;
        this.livroDividaAtivaBatchJob = livroDividaAtivaBatchJob;
        this.parametroGeralService = parametroGeralService;
        this.contextService = contextService;
        this.parametroEntidadeExercicioService = parametroEntidadeExercicioService;
        this.geraLivroDividaAtivaBatchService = geraLivroDividaAtivaBatchService;
    }

	public JobExecution startJob(FiltroGeraLivroDTO filtro) throws JobParametersInvalidException, JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JsonProcessingException {
		// Duplicate detection compares JSON text, so two filters count as equal only if the
		// ObjectMapper writes them to exactly the same string.
		String filtroString = objectMapper.writeValueAsString(filtro);
		Boolean existeJobNaoFinalizadoComMesmoFiltro = jobExplorer.findRunningJobExecutions(JobType
				.CREATE_LIVRO_DIVIDA_ATIVA.getTipo()).stream()
				.anyMatch(job -> filtroString.equals(job.getJobParameters().getString("filtro")));
		if (existeJobNaoFinalizadoComMesmoFiltro) {
			throw new EloValidationException("Já existe uma job com estes parâmetros.");
		}

		// True only when the parameter exists and its value is exactly "S"; a missing parameter, a
		// null value or anything else, including lowercase "s", gives false.
		Boolean englobaDebitos = parametroEntidadeExercicioService.findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO,
                ParametroEntidadeExercicioEnum.ENGLOBA_DEBITO_DIVIDA_ATIVA)
                .map(ParametroEntidadeExercicio::getValor)
                .map("S"::equals)
                .orElse(Boolean.FALSE);
        // Read from the general parameters of the tax module and passed to the job as
        // inscricaoPorParcela without being interpreted here.
        String parametroInscricaoPorParcela = parametroGeralService
                .getParamValueAsString(ParametroGeralEnum.TIPO_INSCRICAO_DIVIDA_ATIVA, ModuloEnum.MODULO_TRIBUTARIO.getValue());

        // The englobaDebitos flag is used only to create the livro and is not passed on as a job
        // parameter.
        final Livro livroCriado = geraLivroDividaAtivaBatchService.createLivroFromFiltro(filtro, englobaDebitos);
        // The id is written as JSON rather than with toString; a numeric id 42 becomes the text
        // "42".
        final String livroId = objectMapper.writeValueAsString(livroCriado.getId());

		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
		jobParametersBuilder.addString("filtro", filtroString);
		jobParametersBuilder.addString("inscricaoPorParcela", parametroInscricaoPorParcela);
        jobParametersBuilder.addString("livroId", livroId);
		// The entity comes from the current context, not from the filter, so the filter JSON alone
		// does not say which entity the job runs for.
		jobParametersBuilder.addLong("entidade", contextService.getEntidadePrincipal());
		// This launch timestamp makes every parameter set distinct, so an identical filter can run
		// again once an earlier execution is no longer running.
		jobParametersBuilder.addDate("date", new Date());
		// The inscription date comes from the filter, converted from LocalDate to Date through
		// DateUtils so the job can store it as a date parameter.
		jobParametersBuilder.addDate("dataInscricao", DateUtils.localDateToDate(filtro.getDataInscricao()));

		return jobLauncher.run(livroDividaAtivaBatchJob, jobParametersBuilder.toJobParameters());
	}
}
