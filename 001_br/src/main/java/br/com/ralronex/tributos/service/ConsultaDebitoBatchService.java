/*
 * Supports débito queries run as Spring Batch jobs. A ConsultaDebito row links to a batch job
 * execution, its items and summary are read back by query id, and the filter the job ran with is
 * recovered from that execution's job parameters. calcularAcrescimos separately fills in the
 * charge values of débito items in place using the acréscimo calculator.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ConsultaDebito;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.dto.ConsultaDebitoItemDTO;
import br.com.ralronex.tributos.dto.ConsultaDebitoValoresDTO;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.repository.ConsultaDebitoRepository;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.batch.core.JobParameters;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ConsultaDebitoBatchService extends CrudService<ConsultaDebito, Long> {

    private final ConsultaDebitoRepository consultaDebitoRepository;
    private final CalculoAcrescimoService calculoAcrescimoService;
    private final BatchService batchService;
    private final ObjectMapper objectMapper;

    public ConsultaDebitoBatchService(
            ConsultaDebitoRepository consultaDebitoRepository,
            CalculoAcrescimoService calculoAcrescimoService,
            BatchService batchService,
            ObjectMapper objectMapper) {
        this.consultaDebitoRepository = consultaDebitoRepository;
        this.calculoAcrescimoService = calculoAcrescimoService;
        this.batchService = batchService;
        this.objectMapper = objectMapper;
    }

    /**
     * Changes each item in place and returns nothing. Each acréscimo is calculated from the
     * default forma de pagamento's id and the reference date, with no extra option, and
     * valorLiquido receives the calculated total. An empty list does nothing, and
     * formaPagamentoPadrao is read only when at least one item exists.
     */
    public void calcularAcrescimos(
            List<DebitoConstituidoItemDTO> debitoConstituidoItem,
            FormaPagamento formaPagamentoPadrao,
            LocalDate dataReferencia) {
        debitoConstituidoItem.forEach(debito -> {
            AcrescimoDTO acrescimo =
                    calculoAcrescimoService.calculaAcrescimos(
                            AcrescimoDTO.of(debito, formaPagamentoPadrao.getId(), dataReferencia), Optional.empty());
            debito.setValor(acrescimo.getValor());
            debito.setValorJuros(acrescimo.getValorJuros());
            debito.setValorMulta(acrescimo.getValorMulta());
            debito.setValorCorrecao(acrescimo.getValorCorrecao());
            debito.setValorLiquido(acrescimo.getValorTotal());
        });
    }

    public ConsultaDebito create(ConsultaDebito consultaDebito) {
        return consultaDebitoRepository.save(consultaDebito);
    }

    public Page<ConsultaDebitoItemDTO> getDebitos(Long idConsulta, String tipoAgrupamento, Pageable pageable) {
        return consultaDebitoRepository.findDebitos(idConsulta, tipoAgrupamento, pageable);
    }

    public ConsultaDebitoValoresDTO getResumo(Long idConsulta) {
        return consultaDebitoRepository.getResumo(idConsulta);
    }

    /**
     * The filter is stored as a JSON string under the "filtro" job parameter and is read into
     * FiltroConsultaDebitoDTO. Content that does not fit that type reaches the caller as
     * JsonProcessingException.
     */
    public FiltroConsultaDebitoDTO getFiltro(Long idConsulta) throws JsonProcessingException {
        JobParameters jobParameters = findJobParametersById(idConsulta);
        String filtro = jobParameters.getString("filtro");
        return objectMapper.readValue(filtro, FiltroConsultaDebitoDTO.class);
    }

    /**
     * An unknown query id fails with a validation error naming the id. Otherwise the parameters
     * are read from the batch job execution the ConsultaDebito points to.
     */
    private JobParameters findJobParametersById(Long idConsulta) {
        ConsultaDebito consultaDebito = consultaDebitoRepository.findById(idConsulta)
                .orElseThrow(() -> new EloValidationException(String.format("Não foi possível encontrar a consulta de débitos com id %d", idConsulta)));
        return batchService.getJobParametersById(consultaDebito.getBatchJobExecution().getId());
    }
}
