package br.com.ralronex.tributos.batch.simulacaocalculo;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.calculo.service.CalculoTabelaValores;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

/**
 * Calculates one cadastro geral with the formulas SimulacaoCalculoJobListener compiled and put in
 * the job's execution context ("tributos", "parametroIsencaoValorMinimo"). Each cadastro gives one
 * CalculoCadastro per dívida of the cálculo that it calculated. Step-scoped, so the value table
 * loaded for the first item serves the rest of this step only.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class SimulacaoCalculoBatchProcessor implements ItemProcessor<Long, List<CalculoCadastro>> {

    private final CalculoService calculoService;

    private StepExecution stepExecution;

    private List<CalculoTributo> tributos;

    private String parametroIsencaoValorMinimo;

    private CalculoTabelaValores calculoTabelaValores;

    @BeforeStep
    @SuppressWarnings("unchecked")
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        this.tributos = (List<CalculoTributo>) executionContext.get("tributos");
        // Absent when the exercício has no minimum-value exemption parameter.
        this.parametroIsencaoValorMinimo = (String) executionContext.get("parametroIsencaoValorMinimo");
    }

    @Override
    public List<CalculoCadastro> process(Long idCadastroGeral) {
        log.info("ExecutionId: {}, StepId: {}, ReadCount: {}. Calculando o cadastro geral com ID: {}",
                stepExecution.getJobExecution().getId(), stepExecution.getId(), stepExecution.getReadCount(),
                idCadastroGeral);

        // Loaded inside the chunk's transaction, so the cálculo's dívidas are attached while the
        // results are parsed.
        Calculo calculo = calculoService.findCalculoById(stepExecution.getJobParameters().getLong("idCalculo"));

        if (Objects.isNull(calculoTabelaValores)) {
            calculoTabelaValores = calculoService.loadCalculoTabelaValores(calculo.getExercicio());
        }

        return calculoService.calcularByCadastroSemCompilarFormulas(calculo, tributos, idCadastroGeral,
                parametroIsencaoValorMinimo, calculoTabelaValores);
    }
}
