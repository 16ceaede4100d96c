/*
 * Grants the discount to each sequence id read for the lote. beforeStep runs once per step
 * execution, resolves the motivo de dedução from the tributário parameters and stores it in a
 * field. write then copies each id's entidade, exercicio, lote and sequência into a DTO with that
 * motivo and calls concederDesconto on it. The bean is step-scoped, so the field belongs to one
 * step execution and write depends on beforeStep having run first.
 */
package br.com.ralronex.tributos.batch.descontobaixaautomatica;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicio;
import br.com.ralronex.tributos.domain.ParametroEntidadeExercicioEnum;
import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.dto.AtualizaMotivoDeducaoDTO;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.service.ParametroEntidadeExercicioService;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Grants the discount to each sequence read through ProcessaPagamentoLoteService.concederDesconto,
 * with the motivo de dedução parametrized for pagamentos a menor (MOTIVO_DEDUCAO_PAGO_MENOR), the
 * same one the verification uses for the automatic discount. Without that parameter the step
 * fails before any sequence is changed.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class DescontoBaixaAutomaticaBatchWriter implements ItemWriter<BaixaAutomaticaDetalheId> {

    /**
     * Service that applies the discount to one sequence and returns its resulting detail.
     */
    private final ProcessaPagamentoLoteService processaPagamentoLoteService;

    /**
     * Source of the MOTIVO_DEDUCAO_PAGO_MENOR parameter read in beforeStep.
     */
    private final ParametroEntidadeExercicioService parametroEntidadeExercicioService;

    /**
     * Null until beforeStep sets it; every DTO built in write carries this same value.
     */
    private Long motivoDeducao;

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        // An absent parameter and a blank value both end in EloValidationException; a value such
        // as "12" becomes 12L, while a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        motivoDeducao = parametroEntidadeExercicioService
                .findByModuloAndParametro(ModuloEnum.MODULO_TRIBUTARIO, ParametroEntidadeExercicioEnum.MOTIVO_DEDUCAO_PAGO_MENOR)
                .map(ParametroEntidadeExercicio::getValor)
                .filter(StringUtils::isNotBlank)
                .map(Long::valueOf)
                .orElseThrow(() -> new EloValidationException(
                        "Não há motivo de dedução parametrizado para pagamentos a menor (MOTIVO_DEDUCAO_PAGO_MENOR)."));
        // The optional "observacao" is only logged here; when absent, getString returns null and
        // the log shows "null".
        log.info("Concedendo desconto da baixa automática do lote {}/{}/{} com o motivo de dedução {}. Observação: {}",
                stepExecution.getJobParameters().getLong("entidade"), stepExecution.getJobParameters().getLong("exercicio"),
                stepExecution.getJobParameters().getLong("lote"), motivoDeducao,
                stepExecution.getJobParameters().getString("observacao"));
    }

    @Override
    public void write(List<? extends BaixaAutomaticaDetalheId> ids) {
        // Ids are granted one by one in chunk order; an exception from concederDesconto stops the
        // remaining ids of the chunk and fails it.
        ids.forEach(id -> {
            AtualizaMotivoDeducaoDTO dto = new AtualizaMotivoDeducaoDTO();
            dto.setEntidade(id.getEntidade());
            dto.setExercicio(id.getExercicio());
            dto.setLote(id.getLote());
            // The id's sequenciaArquivo is what the DTO carries as its sequencia.
            dto.setSequencia(id.getSequenciaArquivo());
            dto.setMotivoDeducao(motivoDeducao);
            // The returned detail is used only for its message in the debug log.
            BaixaAutomaticaDetalheDTO resultado = processaPagamentoLoteService.concederDesconto(dto);
            log.debug("Desconto da baixa automática do lote {}/{}/{} sequência {}: {}", id.getEntidade(), id.getExercicio(),
                    id.getLote(), id.getSequenciaArquivo(), resultado.getMensagem());
        });
    }
}
