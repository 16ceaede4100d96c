package br.com.ralronex.tributos.batch.cda.simulacao;

import br.com.ralronex.tributos.dto.documento.cda.DebitoGeracaoCdaDTO;
import br.com.ralronex.tributos.repository.DebitoRepository;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaRepository;

import java.util.Map;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.support.ListItemReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the débitos that the lote's filter selects for the entidade: the same query
 * LoteCdaService ran when it created the lote, over the filter stored in the lote. Step-scoped, so
 * the débitos are loaded when the step starts.
 */
@Component
@StepScope
public class SimulacaoLoteCdaBatchReader extends ListItemReader<DebitoGeracaoCdaDTO> {

    public SimulacaoLoteCdaBatchReader(@Value("#{jobParameters}") Map<String, Object> jobParameters,
                                       LoteCdaRepository loteCdaRepository,
                                       DebitoRepository debitoRepository) {
        super(debitoRepository.findDebitosGeracaoCDA(
                loteCdaRepository.findOne((Long) jobParameters.get("idLote")).getFiltro(),
                (Long) jobParameters.get("entidade")));
    }
}
