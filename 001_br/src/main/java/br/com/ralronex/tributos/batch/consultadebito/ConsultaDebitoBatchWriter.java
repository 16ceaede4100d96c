package br.com.ralronex.tributos.batch.consultadebito;

import br.com.ralronex.tributos.domain.ConsultaDebitoItem;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * Stores the items of the consulta made from each débito of the chunk. The flush sends them to the
 * database inside the chunk, so a failing insert fails this chunk.
 */
@Component
@RequiredArgsConstructor
public class ConsultaDebitoBatchWriter implements ItemWriter<List<ConsultaDebitoItem>> {

    private final EntityManager entityManager;

    @Override
    public void write(List<? extends List<ConsultaDebitoItem>> items) {
        items.forEach(consultaDebitoItems -> consultaDebitoItems.forEach(entityManager::persist));
        entityManager.flush();
    }
}
