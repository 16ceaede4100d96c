/*
 * Spring Batch listener that brackets a calculation-simulation job. Before the job it loads the
 * Calculo named by the idCalculo job parameter, sends a started notification and checks that the
 * calculation's situation allows simulation. It then marks the calculation as generating and
 * stores the compiled formulas and the minimum-value exemption parameter in the job execution
 * context. After the job it reads back the stored notification id and, by the final batch status,
 * either reports success or records a simulation error. The situacaoValidada flag links the two
 * phases, so afterJob sets ERRO_SIMULACAO only when beforeJob got past validation.
 */
package br.com.ralronex.tributos.batch.simulacaocalculo;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.lib.painel.dto.NotificationStatus;
import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.SituacaoCalculo;
import br.com.ralronex.tributos.calculo.domain.TipoCalculo;
import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.service.CalculoService;
import br.com.ralronex.tributos.calculo.service.CalculoTributoExecucaoService;
import br.com.ralronex.tributos.calculo.service.CalculoTributoService;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.calculo.CalculoTributo;
import br.com.ralronex.tributos.service.NotificacaoService;
import br.com.ralronex.tributos.service.ParametroEntidadeExercicioService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListenerSupport;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class SimulacaoCalculoJobListener extends JobExecutionListenerSupport {

  /**
   * Job parameter key for the calculation id, read in both beforeJob and afterJob.
   */
  private static final String ID_CALCULO = "idCalculo";

  /**
   * Execution-context key under which beforeJob stores the notification UUID as a string, or null,
   * so afterJob can send its follow-up notification against the same id.
   */
  private static final String ID_NOTIFICACAO = "idNotificacao";

  /**
   * Execution-context key that is set only once the situation check passes; afterJob checks for it
   * before marking a failed calculation as ERRO_SIMULACAO.
   */
  private static final String SITUACAO_VALIDADA = "situacaoValidada";

  private final NotificacaoService notificacaoService;

  private final CalculoService calculoService;

  private final CalculoTributoService calculoTributoService;

  private final CalculoTributoExecucaoService calculoTributoExecucaoService;

  private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;

  @Override
  public void beforeJob(JobExecution jobExecution) {
    super.beforeJob(jobExecution);
    Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);
    Calculo calculo = calculoService.findOne(idCalculo);
    // The start notification is sent before the situation check, so its id is already in the
    // context if that check then throws.
    Optional<UUID> notificacaoId = notificacaoService.send(
        String.format("Iniciada a simulação do cálculo %d.", idCalculo),
        null,
        jobExecution,
        Optional.empty(),
        NotificationStatus.STARTED
    );
    // An empty Optional stores null here, which afterJob's Optional.ofNullable turns back into an
    // empty id.
    jobExecution.getExecutionContext().put(
        ID_NOTIFICACAO, notificacaoId.map(UUID::toString).orElse(null)
    );
    // Only a simulation already in progress, one that failed or one already generated may be
    // simulated again.
    List<SituacaoCalculo> situacoesPassiveisSimulacao = Arrays.asList(
        SituacaoCalculo.GERANDO_SIMULACAO,
        SituacaoCalculo.ERRO_SIMULACAO,
        SituacaoCalculo.SIMULACAO_GERADA
    );
    // Any other situation aborts before anything is saved and before the flag is set, so a failed
    // job leaves that situation untouched.
    if (!situacoesPassiveisSimulacao.contains(calculo.getSituacao())) {
      throw new EloValidationException(
          String.format(
              "Não é possível processar a simulação de cálculo com a situação \"%s\".",
              calculo.getSituacao().getDescricao()
          )
      );
    }
    // The flag is set before the state change, so any later failure in this method makes afterJob
    // mark the calculation as ERRO_SIMULACAO.
    jobExecution.getExecutionContext().put(SITUACAO_VALIDADA, Boolean.TRUE);
    calculo.setSituacao(SituacaoCalculo.GERANDO_SIMULACAO);
    calculo.setBatchJobExecutionSimulacao(BatchJobExecution.of(jobExecution));
    // Saving before formulas are looked up means a missing-formula error still leaves a
    // GERANDO_SIMULACAO calculation, which afterJob then switches to the error situation.
    calculoService.save(calculo, null);
    List<CalculoTributo> tributos = getFormulasCompiladas(calculo);
    // Each CalculoTributo in this list already carries its compiled build.
    jobExecution.getExecutionContext().put("tributos", tributos);
    // Stored as null when no such parameter is configured for the year.
    jobExecution.getExecutionContext().put(
        "parametroIsencaoValorMinimo",
        findParametroIsencaoValorMinimo(calculo.getExercicio())
    );
  }

  @Override
  public void afterJob(JobExecution jobExecution) {
    super.afterJob(jobExecution);
    Long idCalculo = jobExecution.getJobParameters().getLong(ID_CALCULO);
    Optional<UUID> notificacaoId = Optional.ofNullable(
        jobExecution.getExecutionContext().get(ID_NOTIFICACAO)
    ).map(Object::toString).map(UUID::fromString);
    // Any final status other than COMPLETED is handled as a failure.
    if (BatchStatus.COMPLETED.equals(jobExecution.getStatus())) {
      // The success path passes only the id and leaves the final situation update to the service.
      calculoService.updateSituacaoSimulacaoGeradaSeTodosCadastrosCalculados(idCalculo);
      notificacaoService.send(
          String.format("Finalizada a simulação do cálculo %d com sucesso.", idCalculo),
          null,
          jobExecution,
          notificacaoId,
          NotificationStatus.COMPLETED
      );
    } else {
      // Without the flag, validation failed in beforeJob, so the calculation keeps the situation
      // it already had.
      if (jobExecution.getExecutionContext().containsKey(SITUACAO_VALIDADA)) {
        calculoService.updateSituacaoCalculo(idCalculo, SituacaoCalculo.ERRO_SIMULACAO);
      }
      notificacaoService.send(
          String.format("Ocorreu um erro na simulação do cálculo %d.", idCalculo),
          null,
          jobExecution,
          notificacaoId,
          NotificationStatus.FAILED
      );
    }
  }

  /**
   * Mutates each loaded tributo in place with its compiled build; tracing is on only for SIMPLES
   * calculations, so any other type compiles without trace.
   */
  private List<CalculoTributo> getFormulasCompiladas(Calculo calculo) {
    Boolean traceAtivo = TipoCalculo.SIMPLES.equals(calculo.getTipo());
    List<CalculoTributo> tributos = findFormulas(calculo);
    for (CalculoTributo tributo : tributos) {
      CalculoBuildDTO calculoBuildDTO =
          calculoTributoExecucaoService.getFormulaCompilada(tributo, traceAtivo);
      tributo.setCalculoBuildDTO(calculoBuildDTO);
    }
    return tributos;
  }

  /**
   * Fails when no formula exists for the debts and year. For example, debts 10 and 12 in 2024 give
   * "...dívida(s) 10, 12 no exercício de 2024.", listed in the calculation's own debt order.
   */
  private List<CalculoTributo> findFormulas(Calculo calculo) {
    List<Divida> dividas = calculo.getDividas();
    List<CalculoTributo> tributos = calculoTributoService
        .findByDividasAndExercicioJoinFetchScript(dividas, calculo.getExercicio());
    if (tributos.isEmpty()) {
      String ids = dividas.stream()
          .map(divida -> divida.getDivida().toString())
          .collect(Collectors.joining(", "));
      throw new EloValidationException(
          String.format(
              "Não foram encontradas fórmulas para calcular os tributos da(s) dívida(s) %s no exercício de %d.",
              ids,
              calculo.getExercicio()
          )
      );
    }
    return tributos;
  }

  /**
   * Looks the parameter up by year within the tax module and returns its raw string value, or null
   * when none is found.
   */
  private String findParametroIsencaoValorMinimo(Long exercicio) {
    ParametroEntidadeExercicio parametroIsencaoValorMinimo =
        parametroEntidadeExercicioService.findByExercicioAndModuloAndParametro(
            exercicio,
            ModuloEnum.MODULO_TRIBUTARIO.getValue(),
            ParametroEntidadeExercicioEnum.ISENCAO_VALORMINIMO_DEBITO.getValue()
        );
    if (Objects.isNull(parametroIsencaoValorMinimo)) {
      return null;
    }
    return parametroIsencaoValorMinimo.getValor();
  }

}
