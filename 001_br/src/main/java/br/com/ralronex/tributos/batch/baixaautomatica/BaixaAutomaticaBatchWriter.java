package br.com.ralronex.tributos.batch.baixaautomatica;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Pays each sequence read. baixarSequencia records a failed payment on the sequence itself
 * (ERRO_NAO_IDENTIFICADO) and closes the lote once every sequence is baixada.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class BaixaAutomaticaBatchWriter implements ItemWriter<BaixaAutomaticaDetalheId> {

    private final ProcessaPagamentoLoteService processaPagamentoLoteService;

    @Override
    public void write(List<? extends BaixaAutomaticaDetalheId> ids) {
        ids.forEach(id -> {
            BaixaAutomaticaDetalheDTO resultado = processaPagamentoLoteService.baixarSequencia(id);
            log.debug("Baixa automática do lote {}/{}/{} sequência {}: {}", id.getEntidade(), id.getExercicio(),
                    id.getLote(), id.getSequenciaArquivo(), resultado.getMensagem());
        });
    }
}
