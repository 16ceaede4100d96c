package br.com.ralronex.tributos.batch.cda.simulacao;

import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Saves the lote items the processor built or extended, with their details and pessoas. An item
 * shared by several débitos of the chunk comes more than once and is saved once per occurrence.
 * The flush sends the chunk to the database inside the chunk.
 */
@Component
@RequiredArgsConstructor
public class SimulacaoLoteCdaBatchWriter implements ItemWriter<LoteCdaItem> {

    private final LoteCdaItemRepository loteCdaItemRepository;

    @Override
    public void write(List<? extends LoteCdaItem> items) {
        loteCdaItemRepository.saveAll(items);
        loteCdaItemRepository.flush();
    }
}
