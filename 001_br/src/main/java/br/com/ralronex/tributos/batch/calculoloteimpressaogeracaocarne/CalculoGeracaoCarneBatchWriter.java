package br.com.ralronex.tributos.batch.calculoloteimpressaogeracaocarne;

import br.com.ralronex.tributos.calculo.dto.CalculoLoteImpressaoItemDTO;
import br.com.ralronex.tributos.enums.SituacaoGeracaoCarne;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * The processor has already saved each carnê with its cadastro. The writer sends the chunk's
 * changes to the database, so a failing item fails its own chunk, and logs the outcome of every
 * item; items whose generation ended in error are logged with the stored message.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CalculoGeracaoCarneBatchWriter implements ItemWriter<CalculoLoteImpressaoItemDTO> {

    private final EntityManager entityManager;

    @Override
    public void write(List<? extends CalculoLoteImpressaoItemDTO> items) {
        entityManager.flush();
        items.forEach(item -> {
            if (SituacaoGeracaoCarne.ERRO.name().equals(item.getSituacaoCarne())) {
                log.warn("Erro na geração do carnê do item {} do lote de impressão {}: {}", item.getId(),
                        item.getIdLoteImpressao(), item.getErroEmissaoBoleto());
            } else {
                log.info("Carnê {}/{} gerado para o item {} do lote de impressão {}.", item.getCarne(),
                        item.getExercicioCarne(), item.getId(), item.getIdLoteImpressao());
            }
        });
    }
}
