/*
 * Runs once for each consistent CalculoCadastro id. It loads the record, generates its debts for
 * the entidade given in the job parameters, saves its dynamic fields and returns the updated
 * record. Because the bean is step-scoped, a new instance serves each step execution. beforeStep
 * has to run first, since it stores the StepExecution that process uses for logging and for
 * reading job parameters. The values table is cached in a field, so it is loaded once per
 * instance.
 */
package br.com.ralronex.tributos.batch.geracaodebitocalculo;

import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.service.CalculoCadastroService;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.calculo.service.CalculoTabelaValores;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
@RequiredArgsConstructor
public class GeracaoDebitoCalculoBatchProcessor implements ItemProcessor<Long, CalculoCadastro> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeracaoDebitoCalculoBatchProcessor.class);

    private final CalculoService calculoService;
    private final CalculoCadastroService calculoCadastroService;

    /**
     * Set by beforeStep. process reads it without a null check, so it must be set before the first
     * item.
     */
    private StepExecution stepExecution;

    private CalculoTabelaValores calculoTabelaValores;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    /**
     * The entidade comes from the job parameters, so it is the same for every item. The value
     * returned is the record that gerarDebitoCadastroConsistente gives back, after its dynamic
     * fields are saved.
     */
    @Override
    public CalculoCadastro process(Long idCalculoCadastroConsistente) {
        LOGGER.info("ExecutionId: {}, StepId: {}, ReadCount: {}.", stepExecution.getJobExecution().getId(),
                stepExecution.getId(), stepExecution.getReadCount());

        LOGGER.info("Realizando a geração de débitos do calculoCadastro com ID: {}", idCalculoCadastroConsistente);

        Long entidade = stepExecution.getJobParameters().getLong("entidade");

        CalculoCadastro calculoCadastro = calculoCadastroService.findOne(idCalculoCadastroConsistente);

        loadCalculoTabelaValores(calculoCadastro.getCalculo().getExercicio());

        calculoCadastro = calculoService.gerarDebitoCadastroConsistente(calculoCadastro, entidade, calculoTabelaValores);

        calculoService.salvarCamposDinamicosCalculo(calculoCadastro);

        return calculoCadastro;
    }

    /**
     * The table is loaded from the exercício of the first item this instance processes. Every
     * later item reuses it, whatever its own calculo's exercício is.
     */
    private void loadCalculoTabelaValores(Long exercicio) {

        // Carrega a tabela de valores apenas uma vez por step
        if (Objects.nonNull(calculoTabelaValores)) {
            return;
        }

        calculoTabelaValores = calculoService.loadCalculoTabelaValores(exercicio);
    }

}
