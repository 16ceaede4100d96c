/*
 * Expands one debit id into the items of a debt query. It reads the ConsultaDebito, the filter and
 * the default payment method from the job execution context, then loads that debit's constituted
 * entries through DebitoRepository. When the filter asks for it, ConsultaDebitoBatchService
 * computes surcharges on those entries. Each entry then becomes a ConsultaDebitoItem tied to the
 * shared ConsultaDebito. beforeStep must run before process, which reads stepExecution.
 */
package br.com.ralronex.tributos.batch.consultadebito;

import br.com.ralronex.tributos.domain.ConsultaDebito;
import br.com.ralronex.tributos.domain.ConsultaDebitoItem;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.service.ConsultaDebitoBatchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

@Component
@StepScope
public class ConsultaDebitoBatchProcessor implements ItemProcessor<Long, List<ConsultaDebitoItem>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsultaDebitoBatchProcessor.class);

    /**
     * Assigned in beforeStep; process reads both the read count and the job-level context through
     * it.
     */
    private StepExecution stepExecution;

    private final ConsultaDebitoBatchService consultaDebitoBatchService;
    private final DebitoRepository debitoRepository;

    public ConsultaDebitoBatchProcessor(ConsultaDebitoBatchService consultaDebitoBatchService,
                                        DebitoRepository debitoRepository) {
        this.consultaDebitoBatchService = consultaDebitoBatchService;
        this.debitoRepository = debitoRepository;
    }

    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        this.stepExecution = stepExecution;
    }

    @Override
    public List<ConsultaDebitoItem> process(Long idDebito) {

        // The read count logged here is the step's running total at the moment this item is
        // processed.
        LOGGER.info("Read Count: {}. idDebito: {}. Job ID {}.", stepExecution.getReadCount(), idDebito, stepExecution.getJobExecution().getId());

        // The job's context, not the step's, is used, so the values read below are expected there
        // under the keys "consultaDebito", "filtro" and "formaPagamentoPadrao".
        final ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        final ConsultaDebito consultaDebito = (ConsultaDebito) executionContext.get("consultaDebito");
        // requireNonNull makes a missing "consultaDebito" entry fail the item with
        // NullPointerException.
        LOGGER.info("Debito {}", Objects.requireNonNull(consultaDebito).getId());
        final FiltroConsultaDebitoDTO filtro = (FiltroConsultaDebitoDTO) executionContext.get("filtro");
        final FormaPagamento formaPagamento = (FormaPagamento) executionContext.get("formaPagamentoPadrao");

        final List<DebitoConstituidoItemDTO> debitosConstituidos = this.debitoRepository.findAllDebitoConstituidoById(filtro, idDebito);

        // Boolean.TRUE.equals treats a null flag the same as false, so surcharges are computed
        // only when the flag is explicitly true.
        if (Boolean.TRUE.equals(filtro.getCalcularAcrescimos())) {
            // Nothing is taken from this call, so the mapping below uses whatever state
            // debitosConstituidos holds once it returns.
            this.consultaDebitoBatchService.calcularAcrescimos(debitosConstituidos, formaPagamento, filtro.getDataReferencia());
            LOGGER.info("Read Count: {}. {} registros calculado acréscimo.", stepExecution.getReadCount(), debitosConstituidos.size());
        }

        final List<ConsultaDebitoItem> consultaDebitoItems = new ArrayList<>();
        // Produces one item per constituted entry, all pointing to the same ConsultaDebito; no
        // entries yield an empty list.
        debitosConstituidos.forEach(debito -> consultaDebitoItems.add(ConsultaDebitoItem.of(debito, consultaDebito)));
        return consultaDebitoItems;
    }
}
