/*
 * Configures the job that validates SIM-AM import rules for the estornos de lançamento de crédito.
 * The reader yields one DTO per row. A step-scoped processor lambda passes each DTO, together with
 * the current StepExecution, to the validation service and gets back that row's list of errors. An
 * inline writer stores every list. Unlike the other jobs here, this one has no incrementer, no
 * listeners and no allowStartIfComplete.
 */
package br.com.ralronex.tributos.batch.simam.validaregrasimportacao.estornolancamentocredito;

import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.simam.validacoes.ErrosImportacaoSIMAM;
import br.com.ralronex.tributos.dto.simam.validacaoimportacao.EstornoLancamentoCreditoValidacaoDTO;
import br.com.ralronex.tributos.repository.simam.ErrosImportacaoSIMAMRepository;
import br.com.ralronex.tributos.service.simam.validacaoregrasimportacao.EstornoLancamentoCreditoValidacaoService;

import java.util.List;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Validação das regras de importação do SIM-AM sobre os estornos de lançamento de crédito da
 * entidade entre dataInicial e dataFinal: each row read goes through the validation service and the
 * rules it breaks are saved as ErrosImportacaoSIMAM.
 */
@Configuration
public class EstornoLancamentoCreditoValidacaoBatchConfig {

    /**
     * Qualified by name among the application's several Job beans.
     */
    @Qualifier("validaRegrasImportacaoSimamBatchJob")
    @Bean
    public Job validaRegrasImportacaoSimamBatchJob(JobBuilderFactory jobBuilderFactory, Step estornoLancamentoCreditoValidacaoStep) {
        // Without an incrementer, the job instance is identified by entidade, dataInicial and
        // dataFinal alone. Launching again with the same three values after a completed run is
        // refused by the job repository.
        return jobBuilderFactory
                .get(JobType.VALIDA_REGRAS_IMPORTACAO_SIMAM.getTipo())
                .validator(new DefaultJobParametersValidator(new String[]{"entidade", "dataInicial", "dataFinal"}, new String[]{}))
                .start(estornoLancamentoCreditoValidacaoStep)
                .build();
    }

    /**
     * The processor parameter is the step-scoped proxy from the bean below. The real lambda is
     * built inside each step execution.
     */
    @Bean
    public Step estornoLancamentoCreditoValidacaoStep(StepBuilderFactory stepBuilderFactory,
                                                      EstornoLancamentoCreditoValidacaoBatchReader reader,
                                                      ItemProcessor<EstornoLancamentoCreditoValidacaoDTO, List<ErrosImportacaoSIMAM>> estornoLancamentoCreditoValidacaoProcessor,
                                                      ErrosImportacaoSIMAMRepository repository) {
        // Each output item is the error list of one DTO. A chunk of 500 DTOs therefore writes up
        // to 500 lists in one transaction. An empty list passes through to the writer and saves
        // nothing. A null list is filtered out before writing.
        return stepBuilderFactory
                .get("estornoLancamentoCreditoValidacaoStep")
                .<EstornoLancamentoCreditoValidacaoDTO, List<ErrosImportacaoSIMAM>>chunk(500)
                .reader(reader)
                .processor(estornoLancamentoCreditoValidacaoProcessor)
                .writer(errosPorRegistro -> errosPorRegistro.forEach(repository::saveAll))
                .build();
    }

    /**
     * The service reads the month of the validation (dataFinal) from the step execution.
     */
    @Bean
    @StepScope
    public ItemProcessor<EstornoLancamentoCreditoValidacaoDTO, List<ErrosImportacaoSIMAM>> estornoLancamentoCreditoValidacaoProcessor(
            EstornoLancamentoCreditoValidacaoService service, @Value("#{stepExecution}") StepExecution stepExecution) {
        // The lambda captures this execution's StepExecution, which only a step-scoped bean can
        // have injected.
        return dto -> service.validateEstornoLancamentoCredito(dto, stepExecution);
    }
}
