package br.com.ralronex.tributos.batch.correcaocarnecalculo;

import br.com.ralronex.tributos.domain.Bloqueto;

import java.util.List;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

/**
 * The processor has already saved each carnê with its new cota única. The writer sends the chunk's
 * changes to the database inside the chunk, so a failing carnê fails its own chunk, and logs the
 * boletos generated. Carnês without a new cota were filtered out by the processor.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CorrecaoCarneCalculoBatchWriter implements ItemWriter<Bloqueto> {

    private final EntityManager entityManager;

    @Override
    public void write(List<? extends Bloqueto> items) {
        entityManager.flush();
        items.forEach(bloqueto -> log.info("Nova cota única gerada: boleto {}/{} (id {}).",
                bloqueto.getBloqueto(), bloqueto.getExercicioBloqueto(), bloqueto.getId()));
    }
}
